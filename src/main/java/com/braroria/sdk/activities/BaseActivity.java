/*
 * Gives the SDK's screens a shared base. Each instance finishes itself when it gets the close
 * broadcast, tracks whether it is resumed and how many times it has started, and can lay a
 * spinning indicator over its content. Subclasses call showIndicator and hideIndicator around slow
 * work. They also use the helpers to load drawables, scale hdpi pixel sizes and fetch localized
 * strings by key. The receiver is registered in onCreate and unregistered in onDestroy, so it
 * lives as long as the activity.
 */
package com.braroria.sdk.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.braroria.sdk.Constants;
import com.braroria.sdk.localization.LocalizationString;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.resource.ImageFactory;
import com.braroria.sdk.util.DensityUtil;

public class BaseActivity extends Activity {
    private static final String TAG = BaseActivity.class.getSimpleName();

    private boolean _resumed = false;
    /**
     * Counts onStart calls, so isFirstResume stays true until the second start, for example after
     * the user comes back from another app.
     */
    private int _resumeCount = 0;
    private ViewGroup indicator;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(Constants.ACTION_BRARORIA_CLOSE)) {
                finish();
            }
        }

    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A restored instance finishes at once instead of rebuilding. Its receiver is not
        // registered in that case, so the unregister in onDestroy throws and the exception is
        // swallowed.
        if (savedInstanceState != null) {
            finish();
        } else {
            getWindow().setBackgroundDrawable(null);

            IntentFilter filter = new IntentFilter(Constants.ACTION_BRARORIA_CLOSE);
            // Only senders that hold the permission named by the package name plus the suffix can
            // deliver the close broadcast.
            registerReceiver(receiver, filter, getPackageName() + Constants.BROADCAST_PERMISSION_SUFFIX, null);
        }
    }

    @Override
    protected void onResume()
    {
        _resumed = true;
        
        System.gc();

        super.onResume();
    }

    @Override
    protected void onPause()
    {
        _resumed = false;

        super.onPause();
    }

    protected boolean isForeground()
    {
        return _resumed;
    }
    
    @Override
    protected void onStart()
    {
        _resumeCount++;

        super.onStart();
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
    }

    protected boolean isFirstResume()
    {
        // Example: after the first onStart the count is 1 and this returns true; after the second
        // it is 2 and this returns false.
        if (_resumeCount <= 1) {
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy()
    {
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }
    
    protected void showIndicator(boolean blockTouch)
    {
        // A second call while the indicator is shown does nothing, even if it passes a different
        // blockTouch value.
        if (indicator == null) {

            Window w = getWindow();

            indicator = new RelativeLayout(this);

            ImageView spinner = new ImageView(this);
            spinner.setImageDrawable(getDrawable("apple_touch_icon_72_precomposed.png"));

            // Pivots at the image center and turns once every 1000 ms. With 1,000,000 repeats it
            // spins for roughly 11.5 days, so in practice until it is hidden.
            RotateAnimation ani = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            ani.setRepeatMode(Animation.RESTART);
            ani.setRepeatCount(1000000);
            ani.setDuration(1000);
            ani.setInterpolator(new LinearInterpolator());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            indicator.addView(spinner, params);

            spinner.startAnimation(ani);

            // A clickable full-screen layout consumes taps, so the views beneath it get none while
            // the indicator shows.
            if (blockTouch) {
                indicator.setClickable(true);
            }

            w.addContentView(indicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }
    }

    protected void hideIndicator()
    {
        if (indicator != null) {

            ((ViewGroup)indicator.getParent()).removeView(indicator);
            // Clearing the field lets the next showIndicator build a fresh overlay.
            indicator = null;

        }
    }
    
    protected boolean isShowIndicator()
    {
        return indicator != null;
    }
    
    @Override
    public boolean onSearchRequested()
    {
        return false;
    }
    
    @Override
    public void onLowMemory()
    {
        SmartLog.i(TAG, "onLowMemory");
        super.onLowMemory();
    }
    
    protected Drawable getDrawable(String filename)
    {
        return ImageFactory.getImageDrawable(getResources(), filename);
    }
    
    protected int convertHdpiPxToDevicePx(int px)
    {
        return DensityUtil.hdpiPxToPixel(getResources(), px);
    }
    
    /**
     * Overloads Activity.getString(int) with a lookup by key in the SDK's localization table.
     */
    protected String getString(String key)
    {
        return LocalizationString.getString(key);
    }
}
