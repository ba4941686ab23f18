/*
 * Runs half-second alpha fades on a view, hiding it after fade-out and showing it before fade-in.
 */
package com.braroria.sdk.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * @description
 * <p>
 * This class provide using static methods of animations.
 */
public class AnimationUtil {
	/**
	 * Static-only helper; the constructor throws to block instances.
	 */
	private AnimationUtil() {
		throw new UnsupportedOperationException("This class is non-instantiable");
	}
	
	/**
	 * fade out animation.
	 * @param view 
	 */
	public static void fadeOutAnimation(final View view) {
		 Animation ani = new AlphaAnimation(1.0f, 0.0f);
		 ani.setDuration(500);
		 ani.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Without this, the view would return to full opacity once the animation ends;
				// INVISIBLE still keeps its layout space.
				view.setVisibility(View.INVISIBLE);
			}
		});
		 view.startAnimation(ani);
	}
	
	/**
	 * fade in animation.
	 * @param view
	 */
	public static void fadeInAnimation(View view) {
        Animation ani = new AlphaAnimation(0.0f, 1.0f);
        // Shown first, since a hidden view draws none of the fade.
        view.setVisibility(View.VISIBLE);
        ani.setDuration(500);
        view.startAnimation(ani);
	}
}
