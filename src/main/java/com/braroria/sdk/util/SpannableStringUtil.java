package com.braroria.sdk.util;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

public class SpannableStringUtil {
    private SpannableStringUtil() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }

    /**
     * Colours the first occurrence of part in str; nothing when part is not in it.
     */
    public static void setColorSpan(SpannableString str, String part, int color) {
        // Only the first occurrence is coloured; the match is case-sensitive.
        int start = str.toString().indexOf(part);
        if (start >= 0) {
            // EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge uncoloured.
            str.setSpan(new ForegroundColorSpan(color), start, start + part.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
