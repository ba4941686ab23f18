/*
 * Opens other apps through Intents for a browser, a store page, an installed app, the phone dialer
 * or an email app. Each path ends in start, which adds FLAG_ACTIVITY_NEW_TASK and reports success
 * as a boolean instead of throwing when no activity can handle the intent.
 */
package com.braroria.sdk.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.braroria.sdk.log.SmartLog;

/**
 * Starts other apps; callers pass the application context, so each intent starts a new task.
 */
public class IntentUtil {
    private static final String TAG = IntentUtil.class.getSimpleName();

    private IntentUtil() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    public static boolean openBrowser(Context ctx, String url) {
        return start(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * @return true when an activity was started for the store URL
     */
    public static boolean launchMarketApp(Context ctx, String url) {
        // A null store URL returns false without trying to start anything.
        return url != null && start(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static boolean launchApp(Context ctx, String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and then the result is false.
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(packageName);
        return intent != null && start(ctx, intent);
    }

    public static boolean callPhone(Context ctx, String telUrl) {
        // ACTION_DIAL only fills in the number in the dialer; the user still places the call.
        return start(ctx, new Intent(Intent.ACTION_DIAL, Uri.parse(telUrl)));
    }

    public static boolean sendEmail(Context ctx, String mailtoUrl) {
        return start(ctx, new Intent(Intent.ACTION_SENDTO, Uri.parse(mailtoUrl)));
    }

    private static boolean start(Context ctx, Intent intent) {
        // Starting an activity from a Context that is not an Activity requires this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            SmartLog.e(TAG, "No activity for " + intent);
            return false;
        }
    }
}
