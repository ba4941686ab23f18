/*
 * Loads a flat JSON object of text pairs from an asset chosen by the device language, once per
 * process, and answers lookups from a static map. loadLocalString must run before getString, which
 * returns null until then. The map is created before parsing, so a failed load leaves it empty and
 * later calls do not retry.
 */
package com.braroria.sdk.localization;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.braroria.sdk.log.SmartLog;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static holder of key-to-text pairs read from one JSON asset under braroria/localization/.
 */
public class LocalizationString {
	@SuppressWarnings("unused")
	private static final String TAG = LocalizationString.class.getSimpleName();

	private static final String LOCALIZATION_PATH = "braroria/localization/";
	/**
	 * Null means no load has been tried yet; any non-null map, even an empty one, makes later
	 * loadLocalString calls do nothing.
	 */
	private static HashMap<String, String> localeString = null;

	private LocalizationString() {
		throw new UnsupportedOperationException("This class is non-instantiable");
	}
	
	public static void loadLocalString(Context ctx) {
		if (localeString == null) {
			localeString = new HashMap<String, String>();

			String lang = Locale.getDefault().getLanguage();
			String filename = "en.string";
			
			// Only a Korean locale picks ko.string; any other language, for example "fr", falls
			// back to en.string.
			if(lang.equalsIgnoreCase("ko")) {
				filename = "ko.string";
			}
			
			AssetManager am = ctx.getAssets();
			InputStream is = null;
			try {
				SmartLog.i(TAG, "Load String : " + filename);
				is = am.open(LOCALIZATION_PATH + filename);
				JsonParser parser = new JsonParser();
				
				JsonElement elem = parser.parse(new InputStreamReader(is));
				JsonObject obj = elem.getAsJsonObject();

				Set<Map.Entry<String, JsonElement>> set = obj.entrySet();
				Iterator<Map.Entry<String, JsonElement>> iterator = set.iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, JsonElement> entry = iterator.next();
					// getAsString throws on an object or array value, which ends the loop; pairs
					// already put stay in the map.
					localeString.put(entry.getKey(), entry.getValue().getAsString());
				}

			} catch (Exception e) {
				// Failures are only logged, so callers keep running with whatever pairs were
				// loaded.
				SmartLog.e(TAG, "Failure to load localization string", e);
			} finally {
				try {
					if (is != null) is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static String getString(String key) {
		return localeString != null ? localeString.get(key) : null;
	}
}
