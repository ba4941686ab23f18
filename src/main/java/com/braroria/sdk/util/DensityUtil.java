package com.braroria.sdk.util;

import android.content.res.Resources;

/**
 * @description
 * This class provide using static methods of pixel density.
 */
public class DensityUtil {
    private DensityUtil() {
        throw new UnsupportedOperationException("This class is non-instantiable");
    }
    
    /**
     * convert dip to pixel.
     * @param r
     * @param dip the dip counts of pixels 
     * @return pixel
     */
    public static int dipToPixel(Resources r, float dip) {
        // Adding 0.5 before the cast rounds to nearest, e.g. 10dip at density 1.5 gives 15.5 ->
        // 15, at 2.0 gives 20.5 -> 20.
        return (int) (r.getDisplayMetrics().density * dip + 0.5f);
    }

    /**
     * convert pixel to dip.
     * @param r
     * @param pixel
     * @return dip the dip counts of pixels
     */
    public static float pixelToDip(Resources r, int pixel){
        // Returns a float with no rounding, e.g. 15px at density 1.5 gives 10.0.
        return pixel / r.getDisplayMetrics().density;
    }

    /**
     * convert hdpi pixels to pixels of the current density.
     * @param r
     * @param hdpi pixels at hdpi density
     * @return int
     */
    public static int hdpiPxToPixel(Resources r,int hdpi){
         // Scales values authored for hdpi to the current density, e.g. 450 at density 2.0 gives
         // 450/1.5*2 = 600, plus 0.5 rounding.
         return (int)((hdpi/1.5f)*r.getDisplayMetrics().density+0.5f);// 1.5 is the hdpi density base
    }
}
