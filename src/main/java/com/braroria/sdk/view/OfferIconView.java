/*
 * Plays a vertical strip of square frames, decoded from a local file, as a looping animation. The
 * view's width is taken as the frame size, and the strip is shifted up one frame at a time through
 * the image matrix. A Timer thread advances the frame index and posts the new matrix to the UI
 * thread; setting a new file or detaching stops the timer. It also stores an alignment and offset
 * so a parent can place it from either edge.
 */
package com.braroria.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.braroria.sdk.imagedownloader.ImageDownloadManager;
import com.braroria.sdk.log.SmartLog;

import java.util.Timer;
import java.util.TimerTask;

public class OfferIconView extends ImageView implements PositionViewInterface{
    private static final String TAG = OfferIconView.class.getSimpleName();

    private int frameIndex = 0;
    private int frameCount = 0;
    private int framePeriod = 0;

    private String imagePath;
    private Timer aniTimer;
    private int alignment = LEFT_TOP;
    private int x,y;

    public OfferIconView(Context context) {
        super(context);
        // MATRIX scale type lets the image matrix, not the ImageView, choose which part of the
        // strip is visible.
        setScaleType(ScaleType.MATRIX);
    }

    public OfferIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    private void stopAnimation() {
        if (aniTimer != null) {
            SmartLog.i(TAG, "Stop animation timer");
            aniTimer.cancel();
            aniTimer = null;
        }
    }

    /**
     * Does nothing while a timer exists. The index advances on the timer thread, and only
     * setImageMatrix is posted to the UI thread.
     */
    private void startAnimation() {
        if (aniTimer == null) {
            aniTimer = new Timer();
            aniTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    frameIndex++;
                    if (frameIndex >= frameCount) {
                        frameIndex = 0;
                    }
                    final Matrix m = new Matrix();
                    // Frame i is shown by moving the strip up width*i pixels; at width 48, frame 2
                    // shifts it up 96.
                    m.preTranslate(0, -getWidth() * frameIndex);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            setImageMatrix(m);
                        }
                    });
                }
            }, framePeriod, framePeriod);
        }
    }

    /**
     * The old animation is stopped and the current bitmap recycled first; before the first layout
     * the width is 0, so initImage is retried once after 100 ms.
     */
    public void setImageFile(String filepath) {
        stopAnimation();
        this.imagePath = filepath;

        BitmapDrawable d = (BitmapDrawable) getDrawable();
        if (d != null && d.getBitmap() != null) {
            Bitmap b = d.getBitmap();
            setImageBitmap(null);
            b.recycle();
        }
        if (getWidth() == 0) {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    initImage();
                }
            }, 100);
        } else {
            initImage();
        }
    }

    private void initImage() {
        if (imagePath != null) {
            frameIndex = 0;
            frameCount = 0;

            final int w = getWidth();
            final int h = getHeight();
            // A non-square view is only logged; frames are still sized by width.
            if (w != h){
                SmartLog.e(TAG, "Offer image view must be square!! - "+ w + "x" + h);
            }

            Bitmap b = ImageDownloadManager.decodingImage(imagePath, w, w*12, true);
            setImageBitmap(b);

            if (b == null) {
                SmartLog.e(TAG, "Image doesn't exist");
            } else {
                int imageWidth = b.getWidth();
                int imageHeight = b.getHeight();
                // Frame count is the image height divided by its width; a strip shorter than one
                // frame counts as one. The full cycle takes about 1 s, so 4 frames give 250 ms
                // each.
                frameCount = Math.max(1, imageHeight / imageWidth);
                framePeriod = 1000 / frameCount;

                startAnimation();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The offsets are only stored here and are read by the two getters below.
     */
    @Override
    public void setPosition(int alignment, int x, int y) {
        this.alignment = alignment;
        this.x = x;
        this.y = y;
    }

    /**
     * LEFT_TOP and LEFT_BOTTOM are measured from the left edge; any other value counts x back
     * from the right edge.
     */
    @Override
    public int getXPosition(int parentWidth) {
        return alignment != LEFT_TOP && alignment != LEFT_BOTTOM ? parentWidth - x : x;
    }

    @Override
    public int getYPosition(int parentHeight) {
        // LEFT_TOP and RIGHT_TOP are measured from the top edge; any other value counts y back
        // from the bottom edge.
        return alignment != LEFT_TOP && alignment != RIGHT_TOP ? parentHeight - y : y;
    }
}
