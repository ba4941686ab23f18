/*
 * Shows an offer page in a WebView inside a centered box with a close button, and turns page
 * events and special URLs into calls on one OfferViewListener. init builds the view tree once.
 * onLayout resizes the box for the screen and recomputes scale. setViewportScale pushes scale into
 * the page through a JavaScript call, after the first non-API resource loads and after each page
 * finishes. The nested clients forward title, navigation, load and error events to the listener,
 * and each call is skipped while the listener is null.
 */
package com.braroria.sdk.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.braroria.sdk.Api;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.resource.ImageFactory;
import com.braroria.sdk.util.DensityUtil;
import com.braroria.sdk.util.IntentUtil;
import com.braroria.sdk.util.MiscUtil;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

public class OfferView extends RelativeLayout {
	private static final String TAG = OfferView.class.getSimpleName();
	/**
	 * Receives every page and button event; stays null until setListener is called, and while null
	 * those events are dropped.
	 */
	private OfferViewListener listener;
	private WebView webView;
	/**
	 * Box that holds webView and closeBtn; onLayout rewrites its layout params on each size
	 * change.
	 */
	private View contentView;
	private ImageButton closeBtn;
	/**
	 * Viewport scale written into the page; it stays 0.5 until onLayout first changes the box
	 * size.
	 */
	private float scale = 0.5f;
	/**
	 * Set once the first qualifying resource has triggered setViewportScale, and never reset, so
	 * onLoadResource does that only once per view.
	 */
	private boolean viewportModified = false;
	
	public OfferView(Context context) {
		super(context);
		
		init(context);
	}
	
	public OfferView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init(context);
	}

	@Override
	protected void onDetachedFromWindow() {
	    // Always call super.onDetachedFromWindow() when that method is overridden 
		super.onDetachedFromWindow();
	}

	/**
	 * Detaches the children, then releases the WebView; webView is never recreated, so the view
	 * cannot load pages afterwards.
	 */
	public void destroyWebView() {
		removeAllViews();
		
		webView.freeMemory();
		webView.clearCache(true);
		webView.destroyDrawingCache();
		webView.destroy();
		
		try {
			// onPause is looked up reflectively
			Method m = Class.forName("android.webkit.WebView").getMethod("onPause");
			m.invoke(webView, new Object[0]);
		} catch (Exception e) {}
	}

	/**
	 * Calls setViewportContent, which the loaded page must define. Initial, minimum and maximum
	 * scale get the same value. Locale.US keeps a dot as the decimal mark, so 0.5625 is written as
	 * 0.563.
	 */
	private void setViewportScale() {
		webView.loadUrl(String.format(Locale.US, "javascript:setViewportContent('width=device-width, initial-scale=%.3f, "
				+ "maximum-scale=%.3f, minimum-scale=%.3f, user-scalable=yes, target-densitydpi=medium-dpi')", 
				scale, scale, scale));
		SmartLog.i(TAG, "Scale : " + scale);
	}
	
	private void init(Context context) {
		// Starts as a 320x480 dp box centered in this layout; onLayout replaces this size on the
		// first pass.
		contentView = new RelativeLayout(context);
		LayoutParams contentParams = new LayoutParams(
				DensityUtil.dipToPixel(getResources(), 320),
				DensityUtil.dipToPixel(getResources(), 480));
		contentParams.addRule(CENTER_IN_PARENT);
		addView(contentView, contentParams);
		
		webView = new WebView(context);
		webView.setBackgroundColor(Color.BLACK);
		webView.setWebViewClient(new MocoWebViewClient());
		webView.setWebChromeClient(new MocoWebChromeClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);
		webView.getSettings().setSupportZoom(false);
		webView.setFocusable(false);
		webView.setFocusableInTouchMode(false);
		webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				switch(event.getAction()) {
				case MotionEvent.ACTION_MOVE:
						return false;
				}
				return false;
			}
		});
		
		closeBtn = new ImageButton(context);
		
		closeBtn.setBackgroundDrawable(null);
		Drawable drawable = ImageFactory.getImageDrawable(context.getResources(), "android_close.png");
		closeBtn.setImageDrawable(drawable);
		
		closeBtn.setPadding(0, 0, 0, 0);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(listener != null) {
					listener.onClickClose(OfferView.this);
				}
			}
		});
		
		// Hidden until onPageFinished makes it visible.
		closeBtn.setVisibility(View.INVISIBLE);
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_RIGHT);
		// Places the button 15 hdpi pixels in from the box's right edge, aligned to the top.
		params.rightMargin = DensityUtil.hdpiPxToPixel(context.getResources(), 15);
		((ViewGroup) contentView).addView(webView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		((ViewGroup) contentView).addView(closeBtn, params);
	}

	/**
	 * Recomputes the content size on every layout pass.
	 * If the content size changed, the layout params and the viewport scale are updated.
	 */
	@Override
	@SuppressLint("DrawAllocation") 
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int w = getWidth();
		int h = getHeight();
		
		boolean fullsize = false;
		
		// Only small and normal screen layouts can fill the screen; larger layouts keep the fixed
		// dp box.
		if( (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL
		|| (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL) {
			
			if(h > w) {
				// Ratio of the long side to the short side, e.g. 1920x1080 gives 1.78, which
				// passes the 1.5 threshold.
				if(((float)h/w) >= 1.5f) {
					fullsize = true;
				}
			} else {
				if(((float)w/h) >= 1.5f) {
					fullsize = true;
				}
			}
		}
		
		int contentViewWidth;
		int contentViewHeight;

		// Keeps a 2:3 box on the short side: a 1080x1920 portrait screen gives 1080x1620, and
		// 1920x1080 landscape gives 1620x1080.
		if (fullsize) {
			if (h > w) {
				// portrait
				contentViewWidth = w;
				contentViewHeight = (int) (w * 1.5f);
			} else {
				// landscape
				contentViewHeight = h;
				contentViewWidth = (int) (h * 1.5f);
			}
		} else {
			if(h > w) {
				// portrait
				contentViewWidth = DensityUtil.dipToPixel(getResources(), 320);
				contentViewHeight = DensityUtil.dipToPixel(getResources(), 480);
			} else {
				// landscape
				contentViewWidth = DensityUtil.dipToPixel(getResources(), 480);
				contentViewHeight = DensityUtil.dipToPixel(getResources(), 320);
			}
		}

		// Changes only on a real size change, because the posted requestLayout triggers another
		// layout pass, and repeating it each pass would loop.
		if (contentView.getLayoutParams().width != contentViewWidth
				|| contentView.getLayoutParams().height != contentViewHeight) {
			contentView.getLayoutParams().width = contentViewWidth;
			contentView.getLayoutParams().height = contentViewHeight;

			// Short side in dp over 640, e.g. a box whose width pixelToDip turns into 360 gives
			// 0.5625.
			if (h > w) {
				scale = DensityUtil.pixelToDip(getResources(), contentViewWidth) / 640f;
			} else {
				scale = DensityUtil.pixelToDip(getResources(), contentViewHeight) / 640f;
			}

			// Deferred so that the child relayout and the JavaScript call run after this layout
			// pass ends.
			post(new Runnable() {

				@Override
				public void run() {
					contentView.requestLayout();
					setViewportScale();
				}
			});
		}
		
		super.onLayout(changed, l, t, r, b);
	}

	public void setUrl(String url) {
		SmartLog.i(TAG, url);
		webView.loadUrl(url);
	}
	
	public void setListener(OfferViewListener listener) {
		this.listener = listener;
	}
	
	public WebView getWebView() {
		return webView;
	}
	
	private class MocoWebChromeClient extends WebChromeClient {
		@Override
		public void onReceivedTitle(WebView view, String title) {
			if(listener != null) {
				listener.closeMessage(OfferView.this, title);
			}
			super.onReceivedTitle(view, title);
		}
	}
	
	private class MocoWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			SmartLog.i(TAG, "shouldOverrideUrlLoading : " + url);
			
			boolean b;
			// URLs containing the mcgapp marker are commands for the listener and are never
			// loaded; the other keywords are checked in order, and anything unrecognised counts as
			// an offer click.
			if(url.contains("mcgapp:///")) {
				if (url.contains("close_offerview")) {
					if(listener != null) {
						listener.closeOfferView(OfferView.this);
					}
				} else if (url.contains("hide_offer")) {
					// hide_offer with a duration calls hideOffer; a non-numeric duration makes no
					// call, and no duration at all closes the view.
					Map<String, String> parameter = MiscUtil.parseParameter(url);
					if(parameter.containsKey("duration")) {
						try {
							int duration = Integer.parseInt(parameter.get("duration"));

							if(listener != null) {
								listener.hideOffer(OfferView.this, duration);
							}
						} catch (Exception e) {  }
					} else {
						if(listener != null) {
							listener.closeOfferView(OfferView.this);
						}
					}
				} else if (url.contains("show_offer")) {
					if(listener != null) {
						listener.showOffer(OfferView.this);
					}
				} else {
					if(listener != null) {
						listener.onClickOffer(OfferView.this, url);
					}
				}
				b = true;
			} else if (url.startsWith("mailto:")) {
				// The decoded mailto URL goes to IntentUtil.sendEmail instead of the WebView.
				IntentUtil.sendEmail(getContext(), URLDecoder.decode(url));
				b = true;
			} else {
				Map<String, String> params = MiscUtil.parseParameter(url);
				
				// An __open_browser=1 parameter hands the URL to openBrowser, but only when a
				// listener exists; otherwise the default handling applies.
				if(params.containsKey("__open_browser") && params.get("__open_browser").equalsIgnoreCase("1")
						&& listener != null) {
					listener.openBrowser(OfferView.this, url);
					b = true;
				} else {
					b = super.shouldOverrideUrlLoading(view, url);
				}
			}
			return b;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			SmartLog.i(TAG, "onPageStarted");
			if(listener != null) {
				listener.onPageStarted(OfferView.this);
			}
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			SmartLog.i(TAG, "onPageFinished");
			if(listener != null) {
				listener.onPageFinished(OfferView.this);
			}
			
			// The close button appears only after a page finishes, so it never shows over an empty
			// box.
			closeBtn.setVisibility(VISIBLE);
			
			setViewportScale();
			
			super.onPageFinished(view, url);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			if(!viewportModified) {
				// Skips the offer API request itself, so the scale is pushed after the first other
				// resource loads.
				if(!url.contains(Api.API_GET_OFFER_VIEW)) {
					setViewportScale();
					viewportModified = true;
				}
			}
			super.onLoadResource(view, url);
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			SmartLog.e(TAG, "WebView Error : " + description);
			
			if(listener != null) {
				listener.onError(OfferView.this, errorCode, description, failingUrl);
			}
			
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	/**
	 * Callbacks from the view; the WebView clients and the close button call them.
	 */
	public interface OfferViewListener {
		public void onPageStarted(OfferView offerView);
		public void onPageFinished(OfferView offerView);
		public void onError(OfferView offerView, int errNo, String message, String url);
		public void closeMessage(OfferView offerView, String message);
		public void closeOfferView(OfferView offerView);
		public void onClickOffer(OfferView offerView, String url);
		public void onClickClose(OfferView offerView);
		public void openBrowser(OfferView offerView, String url);
		public void showOffer(OfferView offerView);
		public void hideOffer(OfferView offerView, int duration);
	}
}
