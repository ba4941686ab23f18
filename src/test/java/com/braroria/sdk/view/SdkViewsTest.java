package com.braroria.sdk.view;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        for (int corner = 1; corner <= 4; corner++) {
            OfferIconView icon = new OfferIconView(context);
            icon.setPosition(corner, 5, 10);
            frame.addView(icon, new ViewGroup.LayoutParams(40, 40));
        }
        frame.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        frame.layout(0, 0, 400, 300);

        int[][] expected = {{0, 0}, {5, 10}, {355, 10}, {5, 250}, {355, 250}};
        for (int i = 0; i < expected.length; i++) {
            View child = frame.getChildAt(i);
            assertEquals("left of child " + i, expected[i][0], child.getLeft());
            assertEquals("top of child " + i, expected[i][1], child.getTop());
            assertEquals(i == 0 ? 10 : 40, child.getWidth());
        }
    }
}
