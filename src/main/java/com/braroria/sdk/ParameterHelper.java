/*
 * Builds the common parameter list sent with each server request, from app settings kept in static
 * fields and from device, locale and network details read through the Android Context. setAppInfo
 * and setUserId fill the shared fields; getDefaultParams reads them on every call, so they must be
 * set first. checkAvailableDevice tells whether app id and secret key are both present. A signed
 * check code ties the app id and secret key to the request time.
 */
package com.braroria.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.util.Base64Coder;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * App and device information that every server request carries
 */
public class ParameterHelper {
    /**
     * Static fields are shared by every caller in the process; a later setAppInfo or setUserId
     * call replaces the earlier values for all later requests.
     */
    private static String appId;
    private static String secretKey;
    private static String userId;

    private ParameterHelper() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    public static void setAppInfo(String appId, String secretKey) {
        ParameterHelper.appId = appId;
        ParameterHelper.secretKey = secretKey;
    }

    public static void setUserId(String userId) {
        ParameterHelper.userId = userId;
    }

    /**
     * @return false when the app id or the secret key is missing
     */
    public static boolean checkAvailableDevice(Context ctx) {
        // The Context is not used; the result depends only on what setAppInfo stored, so it is
        // false until both values were given as non-empty strings.
        return appId != null && appId.length() != 0 && secretKey != null && secretKey.length() != 0;
    }

    /**
     * @return a new list of the default parameters; the check code is the MD5 of app id, secret
     *         key and request time
     */
    public static List<RequestParam> getDefaultParams(Context ctx) {
        List<RequestParam> params = new ArrayList<RequestParam>();
        // Seconds since the epoch, read once so the request-time parameter and the check code use
        // the same value; for example 1700000000123 ms gives "1700000000".
        String reqTime = String.valueOf(System.currentTimeMillis() / 1000);
        Locale locale = Locale.getDefault();

        params.add(new RequestParam(Api.P_APP_ID, appId));
        params.add(new RequestParam(Api.P_APP_VERSION, getAppVersion(ctx)));
        params.add(new RequestParam(Api.P_MODEL, Build.MODEL));
        params.add(new RequestParam(Api.P_OUDID, getDeviceRawId(ctx)));
        params.add(new RequestParam(Api.P_COUNTRY, locale.getCountry()));
        params.add(new RequestParam(Api.P_LANGUAGE, locale.getLanguage()));
        params.add(new RequestParam(Api.P_OS, "android"));
        params.add(new RequestParam(Api.P_OS_VER, Build.VERSION.RELEASE));
        params.add(new RequestParam(Api.P_SDK_VER, Constants.SDK_VERSION));

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // The carrier is added only when the operator name is non-empty, so a device without a SIM
        // or network sends no carrier parameter.
        if (tm != null && tm.getNetworkOperatorName() != null && tm.getNetworkOperatorName().length() != 0) {
            params.add(new RequestParam(Api.P_T_CARRIER, tm.getNetworkOperatorName()));
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no active network, and then no network
        // type is sent.
        NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
        if (network != null && network.getTypeName() != null) {
            params.add(new RequestParam(Api.P_NETWORK, network.getTypeName()));
        }

        // Only a null user id is left out; an empty string is still sent.
        if (userId != null) {
            params.add(new RequestParam(Api.P_USER_ID, userId));
        }
        params.add(new RequestParam(Api.P_REQ_TIME, reqTime));
        // For app id "app", secret key "key" and time "1700000000", the string hashed is
        // "appkey1700000000".
        params.add(new RequestParam(Api.P_CHECK_CODE, Base64Coder.getMD5HashString(appId + secretKey + reqTime)));
        return params;
    }

    private static String getAppVersion(Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The version parameter is then sent with a null value.
            return null;
        }
    }

    public static String getDeviceRawId(Context ctx) {
        // The ANDROID_ID secure setting, read fresh on each call.
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * @return the line-1 number Base64-encoded, null when there is none or it may not be read
     */
    public static String getTelephonyBase64MDN(Context ctx) {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm.getLine1Number();
            if (number == null || number.length() == 0) {
                return null;
            }
            // NO_WRAP keeps the result on one line; for example "123" becomes "MTIz".
            return Base64.encodeToString(number.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        } catch (SecurityException e) {
            // Reading the line-1 number needs a phone permission; without it Android throws
            // SecurityException, and this method returns null.
            return null;
        }
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }
}
