/*
 * Builds a modal-looking dialog as a view overlay: a full-size translucent layer is added to the
 * hosting Activity's window content, with a centered image panel holding the title, message,
 * buttons and an optional close icon. Instances come from createDialog, which runs initView
 * through the constructor and then initMessage; initMessage creates the button row that the button
 * setters add into. show attaches the overlay and takes focus so the back key reaches onKeyDown,
 * and remove detaches it and fires the closed listener. OK, cancel, close and back all end in
 * remove, while buttons from addButton leave closing to their own listener.
 */
package com.braroria.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.braroria.sdk.resource.ImageFactory;
import com.braroria.sdk.util.DensityUtil;

public class AlertDialog extends RelativeLayout {
	private static final String TAG = AlertDialog.class.getSimpleName();
	/**
	 * View ids let the message's BELOW and ABOVE rules fit it between the title and the button
	 * row.
	 */
	private static final int TITLE_ID = 1001;
	private static final int BUTTONS_ID = 1002;
	
	public static AlertDialog createDialog(Activity ctx, CharSequence title, CharSequence message) {
		AlertDialog dialog = new AlertDialog(ctx);
		dialog.initMessage(title, message);
		
		return dialog;
	}
	
	public interface OnCancelListener {
		void onCancelled(AlertDialog dialog);
	}
	
	public interface OnClosedListener {
		void onClosed(AlertDialog dialog);
	}
	private RelativeLayout background;
	private LinearLayout buttons;
	private OnCancelListener cancelListener;
	private OnClosedListener closeListener;
	private Button okBtn, cancelBtn;
	private View.OnClickListener okBtnListener, cancelBtnListener;
	private ImageButton closeBtn;
	
	private AlertDialog(Context context) {
		super(context);
		initView(context);
	}
	
	@SuppressWarnings("deprecation")
    private void initView(Context ctx) {
		// A clickable overlay consumes touches, so views under the dimmed layer do not receive
		// them.
		setClickable(true);
		setBackgroundColor(0x66000000);
		RelativeLayout bg = new RelativeLayout(ctx);
		bg.setBackgroundDrawable(ImageFactory.getImageDrawable(ctx.getResources(), "alert_bg_big.png"));
		// Sizes are hdpi pixels scaled to the screen: at density 2.0, 450 becomes 450 / 1.5 * 2 +
		// 0.5 = 600.5, truncated to 600.
		LayoutParams params = new LayoutParams(
				DensityUtil.hdpiPxToPixel(ctx.getResources(), 450), DensityUtil.hdpiPxToPixel(ctx.getResources(), 405));
		params.addRule(CENTER_IN_PARENT);
		addView(bg, params);
		background = bg;
	}
	
    @SuppressWarnings("deprecation")
    private void initMessage(CharSequence title, CharSequence message) {
		int padding = DensityUtil.hdpiPxToPixel(getResources(), 20);
		TextView t = new TextView(getContext());
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = params.rightMargin = params.topMargin = padding;
		t.setId(TITLE_ID);
		t.setGravity(Gravity.CENTER);
		t.setTextSize(TypedValue.COMPLEX_UNIT_PX,DensityUtil.hdpiPxToPixel(getResources(), 30));
		t.setText(title);
		t.setTextColor(Color.WHITE);
		background.addView(t, params);
		
		buttons = new LinearLayout(getContext());
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(ALIGN_PARENT_BOTTOM);
		params.leftMargin = params.rightMargin = padding;
		params.bottomMargin = DensityUtil.hdpiPxToPixel(getResources(), 25);
		buttons.setGravity(Gravity.CENTER);
		buttons.setId(BUTTONS_ID);
		background.addView(buttons, params);
		
		TextView msg = new TextView(getContext());
		// The MATCH_PARENT height is bounded by the two rules, so the message fills the space
		// between title and buttons and is centered within it.
		params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(BELOW, TITLE_ID);
		params.addRule(ABOVE, BUTTONS_ID);
		params.leftMargin = params.rightMargin = padding;
		msg.setGravity(Gravity.CENTER);
		msg.setTextSize(TypedValue.COMPLEX_UNIT_PX,DensityUtil.hdpiPxToPixel(getResources(), 23));
		msg.setText(message);
		msg.setTextColor(Color.WHITE);
		background.addView(msg, params);
	}
	
    public void show() {
		// Attaching only when detached keeps repeated calls from adding the view twice; the cast
		// to Activity holds because createDialog takes an Activity.
		if (getParent() == null) {
			Activity activity = (Activity) getContext();
			Window w = activity.getWindow();
			w.addContentView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// Focus is needed for onKeyDown to receive the back key.
			this.setFocusableInTouchMode(true);
			this.requestFocus();
		}
	}
	
	public void remove() {
		// A detached dialog is left alone, so the closed listener fires once per show even if
		// remove is called again.
		if (getParent() != null) {
			ViewGroup vg = (ViewGroup) getParent();
			vg.removeView(this);
			if (closeListener != null) {
				closeListener.onClosed(this);
			}
		}
	}
	
    public void setOKButton(String title, View.OnClickListener listener) {
        // The first call creates the button; later calls only replace its text and listener, which
        // the click handler reads from the field at click time.
        if (okBtn == null) {
			okBtn = new Button(getContext());
			okBtnListener = listener;
			okBtn.setTextColor(Color.WHITE);
			okBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,DensityUtil.hdpiPxToPixel(getResources(), 26));
			okBtn.setBackgroundDrawable(ImageFactory.getStateDrawable(getResources(),
							"alert_btn_blue_small_normal.png", "alert_btn_blue_small_highlight.png"));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					DensityUtil.hdpiPxToPixel(getResources(), 180), DensityUtil.hdpiPxToPixel(getResources(), 60));
			buttons.addView(okBtn, params);
			okBtn.setText(title);
			okBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (okBtnListener != null) {
						// The listener receives the dialog, not the button, and the dialog closes
						// after the listener returns.
						okBtnListener.onClick(AlertDialog.this);
					}
					remove();
				}
			});
		} else {
			okBtn.setText(title);
			okBtnListener = listener;
		}
	}
	
    public void setCancelButton(String title, View.OnClickListener listener) {
        if (cancelBtn == null) {
			cancelBtn = new Button(getContext());
			cancelBtnListener = listener;
			cancelBtn.setTextColor(Color.WHITE);
			cancelBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX,DensityUtil.hdpiPxToPixel(getResources(), 26));
			cancelBtn.setBackgroundDrawable(ImageFactory.getStateDrawable(getResources(),
				"alert_btn_gray_small_normal.png", "alert_btn_gray_small_highlight.png"));
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					DensityUtil.hdpiPxToPixel(getResources(), 180), DensityUtil.hdpiPxToPixel(getResources(), 60));
			params.rightMargin = DensityUtil.hdpiPxToPixel(getResources(), 10);
			// Index 0 places cancel to the left of OK whichever setter runs first; its right
			// margin spaces the pair.
			buttons.addView(cancelBtn, 0, params);
			cancelBtn.setText(title);
			cancelBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (cancelBtnListener != null) {
						cancelBtnListener.onClick(AlertDialog.this);
					}
					remove();
				}
			});
		} else {
			cancelBtn.setText(title);
			cancelBtnListener = listener;
		}
	}
	
    public void addButton(String title, int id, String normal, String pressed, View.OnClickListener listener) {
		if (buttons != null) {
			// Switches the row to vertical, so any buttons already in it, such as OK or cancel,
			// stack as well.
			buttons.setOrientation(LinearLayout.VERTICAL);
			Button btn = new Button(getContext());
			btn.setId(id);
			btn.setTextColor(Color.WHITE);
			btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.hdpiPxToPixel(getResources(), 26));
			// A null normal selects the default blue images, and pressed is then ignored.
			if (normal == null) {
				btn.setBackgroundDrawable(ImageFactory.getStateDrawable(getResources(),
								"alert_btn_blue_normal.png", "alert_btn_blue_highlight.png"));
			} else {
				btn.setBackgroundDrawable(ImageFactory.getStateDrawable(getResources(), normal, pressed));
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					DensityUtil.hdpiPxToPixel(getResources(), 375), DensityUtil.hdpiPxToPixel(getResources(), 60));
			params.topMargin = DensityUtil.dipToPixel(getResources(), 5);
			buttons.addView(btn, params);
			btn.setText(title);
			// The listener is attached directly, so unlike OK and cancel, this button does not
			// close the dialog.
			btn.setOnClickListener(listener);
		}
	}
	
    public void enabledCloseButton(boolean enable) {
        // Passing false has no effect; a button already shown stays.
        if (enable && closeBtn == null) {
			closeBtn = new ImageButton(getContext());
			closeBtn.setBackgroundDrawable(null);
			closeBtn.setImageDrawable(ImageFactory.getImageDrawable(getResources(), "alert_btn_close.png"));
			closeBtn.setPadding(0, 0, 0, 0);
			closeBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Closes without calling the cancel listener; only the closed listener fires.
					remove();
				}
			});
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(ALIGN_PARENT_RIGHT);
			params.rightMargin = DensityUtil.hdpiPxToPixel(getResources(), 10);
			params.topMargin = DensityUtil.hdpiPxToPixel(getResources(), 10);
			background.addView(closeBtn, params);
		}
	}
	
	public void setOnClosedListener(OnClosedListener listener) {
		closeListener = listener;
	}
	
	public void setOnCancelListener(OnCancelListener listener) {
		cancelListener = listener;
	}
	
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
		// Back calls the cancel listener first, then remove fires the closed listener; returning
		// true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (cancelListener != null) {
				cancelListener.onCancelled(this);
			}
			remove();
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;
	}
}
