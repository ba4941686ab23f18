/*
 * A ViewGroup that gives each child its own measured size and places it at an offset: children
 * implementing PositionViewInterface choose it from the free space left in each direction, and
 * other children sit at the top-left corner.
 */
package com.braroria.sdk.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays a PositionViewInterface child at the corner offset it asks for; other children at 0,0.
 */
public class AbsolutePositionView extends ViewGroup {

    public AbsolutePositionView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured with this view's own specs, so each may ask for any size up to the
        // size given to this view.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // getDefaultSize with 0 takes the spec's size under EXACTLY or AT_MOST and 0 under
        // UNSPECIFIED, so this view fills what its parent offers.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            int x = 0;
            int y = 0;
            if (child instanceof PositionViewInterface) {
                // The argument is the free space left beside the child: 1080 wide with a 200-wide
                // child passes 880. It is negative when the child is wider than this view.
                x = ((PositionViewInterface) child).getXPosition(width - childWidth);
                y = ((PositionViewInterface) child).getYPosition(height - childHeight);
            }
            // The child keeps its measured size; only its position comes from the interface.
            child.layout(x, y, x + childWidth, y + childHeight);
        }
    }
}
