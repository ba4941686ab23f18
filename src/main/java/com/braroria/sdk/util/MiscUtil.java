/*
 * Reads the query part of a URL into a map of URL-decoded names and values.
 */
package com.braroria.sdk.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class MiscUtil {
    private MiscUtil() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * @return the decoded query parameters of the url, empty when it has none
     */
    public static Map<String, String> parseParameter(String url) {
        Map<String, String> params = new HashMap<String, String>();
        int start = url.indexOf('?');
        if (start < 0) {
            return params;
        }
        String query = url.substring(start + 1);
        int fragment = query.indexOf('#');
        if (fragment >= 0) {
            query = query.substring(0, fragment);
        }
        for (String pair : query.split("&")) {
            // Empty pieces, as from "a=1&&b=2" or a trailing "&", are skipped.
            if (pair.length() == 0) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            // A name without "=" maps to an empty value, and only the first "=" splits, so "a=b=c"
            // gives a as "b=c".
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                // URLDecoder also turns "+" into a space; with a repeated name the later pair
                // wins, since put replaces the value.
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                // A malformed escape such as "%zz" makes decode throw, and the raw undecoded name
                // and value are kept instead.
                params.put(name, value);
            }
        }
        return params;
    }
}
