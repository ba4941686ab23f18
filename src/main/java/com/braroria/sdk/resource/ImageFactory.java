package com.braroria.sdk.resource;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.DisplayMetrics;

import java.io.InputStream;

/**
 *  Loads image drawables from the assets
 */
public class ImageFactory {
    private static final String TAG = ImageFactory.class.getSimpleName();

    private static String MOCO_IMAGE_PATH = "braroria/image/";

    private static BitmapFactory.Options getDecodingOption(Resources resources) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // RGB_565 halves memory against ARGB_8888 but drops alpha, so transparent pixels in asset
        // images are not kept.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // Assets are taken as high density (240 dpi), so the decoder rescales them to the device
        // density. On a 480 dpi screen a 100 px image becomes 200 px.
        options.inDensity = DisplayMetrics.DENSITY_HIGH;
        return options;
    }

    /**
     * Get Drawable from an image file, as nine-patch if it has a nine-patch chunk
     * @param resources Resources instance
     * @param filename Image file path
     * @return Drawable drawable image
     */
    public static Drawable getImageDrawable(Resources resources, String filename) {
        Drawable drawable = null;
        AssetManager assets = resources.getAssets();
        try {
            // The path is relative to the assets folder under "braroria/image/".
            InputStream is = assets.open(MOCO_IMAGE_PATH + filename);
            BitmapFactory.Options options = getDecodingOption(resources);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            // If decoding throws, the stream is left unclosed and null is returned.
            is.close();
            boolean ninepatch = false;
            // A missing or undecodable file gives a null bitmap, which throws here and is caught,
            // so the caller gets null rather than an exception.
            byte[] chunk = bitmap.getNinePatchChunk();
            if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
                ninepatch = true;
            }

            if (!ninepatch) {
                drawable = new BitmapDrawable(resources, bitmap);
            } else {
                // The padding Rect is empty, so the nine-patch adds no padding to the view.
                drawable = new NinePatchDrawable(resources, bitmap, chunk, new Rect(), null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return drawable;
    }

    /**
     * Get StateListDrawable is provided by MCGStateListDrawable implementation class
     * @param resources Resources instance
     * @param normalFile Normal image file path
     * @param pressedFile Pressed image file path
     * @return Drawable state list drawable
     */
    public static Drawable getStateDrawable(Resources resources, String normalFile, String pressedFile) {
        Drawable drawable = null;
        try {
            MCGStateListDrawable sListDrawable = new MCGStateListDrawable();
            // State lists match the first entry that fits, so pressed must be added before the
            // not-pressed fallback.
            sListDrawable.addState(new int[] { android.R.attr.state_pressed }, getImageDrawable(resources, pressedFile));
            // Any image that fails to load gives a null drawable for its state.
            sListDrawable.addState(new int[] { -android.R.attr.state_pressed }, getImageDrawable(resources, normalFile));
            drawable = sListDrawable;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return drawable;
    }

    /**
     * Get StateListDrawable is provided by MCGStateListDrawable implementation class
     * @param resources Resources instance
     * @param normalFile Normal image file path
     * @param pressedFile Pressed image file path
     * @param selectedFile Selected image file path
     * @return Drawable state list drawable
     */
    public static Drawable getStateDrawable(Resources resources, String normalFile, String pressedFile, String selectedFile) {
        Drawable drawable = null;
        try {
            MCGStateListDrawable sListDrawable = new MCGStateListDrawable();
            sListDrawable.addState(new int[] { android.R.attr.state_pressed }, getImageDrawable(resources, pressedFile));
            // Pressed comes before selected, so a view that is both selected and pressed shows the
            // pressed image.
            sListDrawable.addState(new int[] { android.R.attr.state_selected }, getImageDrawable(resources, selectedFile));
            sListDrawable.addState(new int[] { -android.R.attr.state_pressed }, getImageDrawable(resources, normalFile));
            drawable = sListDrawable;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return drawable;
    }

    /**
     * Get StateListDrawable is provided by MCGStateListDrawable implementation class
     * @param resources Resources instance
     * @param normalFile Normal image file path
     * @param pressedFile Pressed image file path
     * @param selectedFile Selected image file path
     * @param selectedPressedFile Selected and pressed image file path
     * @return Drawable state list drawable
     */
    public static Drawable getStateDrawable(Resources resources, String normalFile, String pressedFile, String selectedFile, String selectedPressedFile) {
        Drawable drawable = null;
        try {
            MCGStateListDrawable sListDrawable = new MCGStateListDrawable();
            // The combined pressed-and-selected entry must be first, or the single-state entries
            // would match before it.
            sListDrawable.addState(new int[] { android.R.attr.state_pressed, android.R.attr.state_selected }, getImageDrawable(resources, selectedPressedFile));
            sListDrawable.addState(new int[] { android.R.attr.state_selected }, getImageDrawable(resources, selectedFile));
            sListDrawable.addState(new int[] { android.R.attr.state_pressed }, getImageDrawable(resources, pressedFile));
            sListDrawable.addState(new int[] { -android.R.attr.state_pressed }, getImageDrawable(resources, normalFile));
            drawable = sListDrawable;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return drawable;
    }
}
