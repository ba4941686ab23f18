/*
 * Tests ImageDownloadView's loading in a started game activity. The default resource shows with a
 * visible loading indicator until the download is decoded. The decoded bitmap is scaled into the
 * maximum size and cached under the MD5 hash of the URL, and a second view reads that cache. A
 * failed download keeps the default, and detaching a view recycles its bitmap.
 */
package com.braroria.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.braroria.adserver.AdServer;
import com.braroria.pororo.MainActivity;
import com.braroria.sdk.Jobs;
import com.braroria.sdk.util.Base64Coder;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageDownloadViewTest {
    private static final int DEFAULT_IMAGE = android.R.drawable.ic_menu_gallery;

    private static ImageDownloadView show(Activity activity, String url) {
        ImageDownloadView view = new ImageDownloadView(activity);
        // The 40x40 maximum is set before the URL, so it governs the decode even though the view
        // is laid out at 100x100.
        view.setMaxImageSize(40, 40);
        activity.addContentView(view, new ViewGroup.LayoutParams(100, 100));
        view.setImageUrl(url, DEFAULT_IMAGE);
        return view;
    }

    private static ImageView image(ImageDownloadView view) {
        // Child 0 is treated as the image and child 1 as the loading indicator.
        return (ImageView) view.getChildAt(0);
    }

    private static boolean loading(ImageDownloadView view) {
        return view.getChildAt(1).getVisibility() == View.VISIBLE;
    }

    @Test
    public void imageUrlShowsTheDefaultUntilTheCachedImageIsDecoded() throws Exception {
        AdServer server = Jobs.server("{\"offers\": []}");
        MainActivity game = Jobs.startGame();
        String url = server.getUrl() + "/image/icon.png";

        ImageDownloadView first = show(game, url);
        assertEquals(DEFAULT_IMAGE, shadowOf(image(first).getDrawable()).getCreatedFromResId());
        assertTrue(loading(first));
        Jobs.await(() -> !loading(first));
        Bitmap shown = ((BitmapDrawable) image(first).getDrawable()).getBitmap();
        // The served icon is 80x320. Fitting it into 40x40 divides by 320 / 40 = 8, giving 10 wide
        // by 40 high.
        assertEquals(10, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertTrue(new File(game.getCacheDir(), Base64Coder.getMD5HashString(url)).exists());

        ImageDownloadView second = show(game, url);
        assertEquals(40, ((BitmapDrawable) image(second).getDrawable()).getBitmap().getHeight());
        // Only one request for the icon means the second view was served from the cached file.
        assertEquals(1, server.calls("/image/icon.png").size());

        // The server has no handler for this path and answers 404, so the download fails.
        ImageDownloadView missing = show(game, server.getUrl() + "/image/missing.png");
        Jobs.await(() -> !loading(missing));
        assertEquals(DEFAULT_IMAGE, shadowOf(image(missing).getDrawable()).getCreatedFromResId());

        ((ViewGroup) first.getParent()).removeView(first);
        // Taking the first view out of its parent is expected to recycle the bitmap it showed.
        assertTrue(shown.isRecycled());
    }
}
