/*
 * Tests three SDK views on their own. AbsolutePositionView places OfferIconView children at a
 * corner plus an offset and leaves other children at the origin. AlertDialog's back key fires the
 * cancel listener, then the close listener, and detaches the dialog. OfferIconView splits an image
 * that is taller than wide into square animation frames.
 */
package com.braroria.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SdkViewsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void absolutePositionViewPutsEachCornerAtItsOffset() {
        AbsolutePositionView frame = new AbsolutePositionView(context);
        View plain = new View(context);
        frame.addView(plain, new ViewGroup.LayoutParams(10, 10));
        // Corners 1 to 4 each get a horizontal offset of 5 and a vertical offset of 10.
        for (int corner = 1; corner <= 4; corner++) {
            OfferIconView icon = new OfferIconView(context);
            icon.setPosition(corner, 5, 10);
            frame.addView(icon, new ViewGroup.LayoutParams(40, 40));
        }
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 400, 300);

        // In a 400x300 frame, a 40x40 icon on a right corner sits at 400 - 40 - 5 = 355, and on a
        // bottom corner at 300 - 40 - 10 = 250. The corner order is top-left, top-right,
        // bottom-left, bottom-right, and the plain view stays at 0,0.
        int[][] expected = {{0, 0}, {5, 10}, {355, 10}, {5, 250}, {355, 250}};
        for (int i = 0; i < expected.length; i++) {
            View child = frame.getChildAt(i);
            assertEquals("left of child " + i, expected[i][0], child.getLeft());
            assertEquals("top of child " + i, expected[i][1], child.getTop());
            assertEquals(i == 0 ? 10 : 40, child.getWidth());
        }
    }

    @Test
    public void alertDialogBackKeyCancelsThenCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AlertDialog dialog = AlertDialog.createDialog(activity, "Notice", "Leave?");
        List<String> calls = new ArrayList<String>();
        dialog.setOnCancelListener(d -> calls.add("cancelled"));
        dialog.setOnClosedListener(d -> calls.add("closed"));
        dialog.show();

        // The back key is expected to be consumed, to fire both listeners in that order and to
        // remove the dialog from its parent.
        assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Arrays.asList("cancelled", "closed"), calls);
        assertNull(dialog.getParent());
    }

    @Test
    public void offerIconAnimatesOneFramePerSquareOfTheStrip() throws Exception {
        OfferIconView icon = new OfferIconView(context);
        // The icon is given its 40x40 bounds before an image is set.
        icon.layout(0, 0, 40, 40);
        // stubs/adserver/icon.png: 80x320, four square frames
        icon.setImageFile(new File("stubs/adserver/icon.png").getAbsolutePath());

        // An 80x320 strip holds 320 / 80 = 4 square frames.
        assertEquals(4, field(icon, "frameCount"));
        assertEquals(250, field(icon, "framePeriod"));

        // an image wider than high is one still frame
        icon.setImageFile(new File("src/main/assets/braroria/image/android_close.png").getAbsolutePath());
        assertEquals(1, field(icon, "frameCount"));
    }

    /**
     * Reads a private int field by reflection. A missing or non-int field throws, failing the
     * test.
     */
    private static int field(Object object, String name) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(object);
    }
}
