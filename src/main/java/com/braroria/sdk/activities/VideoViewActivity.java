/*
 * Plays one video ad full screen and reports a finished playback to the server to claim a reward.
 * onCreate reads a ClickResponse and campaign id from the launching intent, builds the views and
 * sets the video URI. onPrepared starts playback, and a 100 ms Timer then refreshes the progress
 * bar and the elapsed and remaining times. On completion, a did-complete request goes out once per
 * URL, and the network listener shows a result dialog whose buttons open links or apps and report
 * the click. The static playList, shared by all instances, remembers reported URLs so that a
 * replay skips both the reward request and the exit confirmation.
 */
package com.braroria.sdk.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.VideoView;

import com.braroria.sdk.Api;
import com.braroria.sdk.Constants;
import com.braroria.sdk.Braroria;
import com.braroria.sdk.ParameterHelper;
import com.braroria.sdk.datatype.LinkAction;
import com.braroria.sdk.log.SmartLog;
import com.braroria.sdk.network.NetworkEventListener;
import com.braroria.sdk.network.NetworkManager;
import com.braroria.sdk.network.NetworkRequest;
import com.braroria.sdk.network.RequestParam;
import com.braroria.sdk.resource.ImageFactory;
import com.braroria.sdk.response.ClickResponse;
import com.braroria.sdk.response.DidCompleteVideoResponse;
import com.braroria.sdk.response.Response;
import com.braroria.sdk.response.handler.DefaultResponseHandler;
import com.braroria.sdk.util.AnimationUtil;
import com.braroria.sdk.util.AppChecker;
import com.braroria.sdk.util.DensityUtil;
import com.braroria.sdk.util.IntentUtil;
import com.braroria.sdk.util.SpannableStringUtil;
import com.braroria.sdk.view.AlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VideoViewActivity extends BaseActivity {
	private static final String TAG = VideoViewActivity.class.getSimpleName();

	/**
	 * View ids let the RIGHT_OF and LEFT_OF layout rules place the time labels and the progress
	 * bar between the two buttons.
	 */
	private static final int PLAY_BTN_ID = 1001;
	private static final int CLOSE_BTN_ID = 1002;
	private static final int PLAY_TIME_ID = 1003;
	private static final int REMAIN_TIME_ID = 1004;

	/**
	 * Event names given to NetworkRequest; networkListener compares the incoming event against
	 * these two to choose the success or failure branch.
	 */
	private static final String API_DID_COMPLETE_VIDEO_SUCCESS = "ApiDidCompleteVideoSuccess";
	private static final String API_DID_COMPLETE_VIDEO_FAILURE = "ApiDidCompleteVideoFailure";

	/**
	 * Events for the click report; sendDownloadInfo passes a null listener, so nothing here reacts
	 * to them.
	 */
	private static final String API_DID_CLICK_DOWNLOAD_SUCCESS = "ApiDidClickDownloadSuccess";
	private static final String API_DID_CLICK_DOWNLOAD_FAILURE = "ApiDidClickDownloadFailure";

	/**
	 * Static, so it outlives each activity instance. onCompletion adds a URL when it sends the
	 * completion report, and only clearPlayHistory empties the list.
	 */
	private static final ArrayList<String> playList = new ArrayList<String>();

	/**
	 * Read from the launching intent; supplies the video URL, the reward amount and the currency
	 * name used in dialog texts.
	 */
	private ClickResponse videoInfo;

	/**
	 * Set on a successful completion response; actionsListener later reads its package name.
	 */
	private DidCompleteVideoResponse completeResult;
	/**
	 * Holds the actions in the same order as the dialog buttons were tagged; actionsListener
	 * indexes it by the clicked view's id after a size check.
	 */
	private ArrayList<LinkAction> actionsList;

	/**
	 * Captured in onResume so onConfigurationChanged reacts only to a real orientation change.
	 */
	private int orientation;

	private String videoUrl;
	private String adCampaignId;

	/**
	 * Stays false until onPrepared runs; while false the play button does nothing and closing
	 * skips the confirmation dialog.
	 */
	private boolean playable = false;
	/**
	 * True from sending the completion report until any network event arrives; meanwhile the exit
	 * dialog warns that the reward is still pending.
	 */
	private boolean reqReward = false;
	/**
	 * Duration in milliseconds; remainSec is derived from it in updatePlayTime and shown in the
	 * exit confirmation.
	 */
	private int totalPlayTime = 0;
	private int remainSec = 0;
	/**
	 * Playback position saved by pauseVideo; onPrepared starts playback automatically only while
	 * this is still 0.
	 */
	private int currentOffset = 0;

	/**
	 * Set once the reward dialog is shown, so that a later onPause consumes the offer with
	 * RESULT_OK.
	 */
	private boolean complete = false;
	/**
	 * Makes the completion handling run at most once per activity instance.
	 */
	private boolean videoComplete = false;
	/**
	 * Set when a launchable download action's package is installed; the button label and its click
	 * action then switch to launching the app.
	 */
	private boolean alreadyInstalled = false;

	private TextView playTime;
	private TextView remainTime;
	private ProgressBar progressView;

	private ImageButton playBtn;
	private ImageButton closeBtn;
	private VideoView videoView;
	private Timer progressTimer;
	private View naviBar;

	/**
	 * Kept so actionsListener can remove the dialog after handling a tap.
	 */
	private AlertDialog completeDialog;

	/**
	 * Play toggles pause and resume once the video is prepared. Close leaves at once for an
	 * already reported URL, otherwise it goes through the exit confirmation.
	 */
	private OnClickListener btnListener = new OnClickListener() {
		public void onClick(View v) {
			if (v == playBtn) {
				if (playable) {
					if (videoView.isPlaying()) {
						pauseVideo();					
					} else {
						playVideo();
					}
				}
			} else if (v == closeBtn) {
				if (playList.contains(videoUrl)) {
					pauseVideo();
					finish();	
				} else {
					showExitConfirmDialog();
				}			
			}
		}
	};

	private OnPreparedListener onPreparedListener = new MediaPlayer.OnPreparedListener() {
		public void onPrepared(MediaPlayer mp) {
			// Skips setup if the activity is already closing.
			if (!isFinishing()) {
				SmartLog.i(TAG, "Video Duration : " + videoView.getDuration());
				// The progress maximum is the duration in milliseconds, so setProgress with the
				// current position in the timer fills the bar proportionally.
				progressView.setMax(videoView.getDuration());

				if (currentOffset == 0) {
					playVideo();
				}

				hideIndicator();

				totalPlayTime = videoView.getDuration();
				playable = true;
			} 
		}
	};

	private OnCompletionListener onCompleteListener = new OnCompletionListener() {
		public void onCompletion(MediaPlayer mp) {
			stopTimer();

			if (!videoComplete) {
				videoComplete = true;

				// First completion of this URL in the process: record it and ask the server for
				// the reward. The indicator stays up until networkListener hides it.
				if (!playList.contains(videoUrl)) {
					playList.add(videoUrl);

					NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, 
							Api.API_DID_COMPLETE_VIDEO, 
							API_DID_COMPLETE_VIDEO_SUCCESS, 
							API_DID_COMPLETE_VIDEO_FAILURE, 
							NetworkRequest.REQ_METHOD_GET);

					List<RequestParam> parameters = ParameterHelper.getDefaultParams(getApplicationContext());
					req.addParams(parameters);
					req.addParam(new RequestParam(Api.P_AD_CAMPAIGN_ID, adCampaignId));
					req.setResponseHandler(new DefaultResponseHandler<DidCompleteVideoResponse>(DidCompleteVideoResponse.class));
					req.showResultLog(true);

					NetworkManager.getInstance().request(req, networkListener);
					reqReward = true;
					VideoViewActivity.this.showIndicator(true);
				} else {
					// URL already reported earlier: no new request; the offer is consumed and the
					// activity closes with RESULT_OK.
					removeOffer();
					setResult(Activity.RESULT_OK);
					finish();
				}			
			}
		}
	};

	private OnErrorListener onErrorListener = new OnErrorListener() {
		// Returning true marks the error as handled, so MediaPlayer does not go on to call the
		// completion listener and no reward request is sent.
		public boolean onError(MediaPlayer mp, int what, int extra) {
			stopTimer();		
			hideIndicator();

			AlertDialog dialog = AlertDialog.createDialog(VideoViewActivity.this, 
					getString("common_notice"), getString("video_error"));

			dialog.setOKButton(getString("common_ok"), new OnClickListener() {
				@Override
				public void onClick(View v) {
					setResult(Activity.RESULT_CANCELED);
					finish();				
				}
			});

			dialog.show();
			return true;
		}
	};

	private NetworkEventListener networkListener = new NetworkEventListener() {
		public void onNetworkEvent(String event, int eventid, NetworkRequest request) {
			// Cleared on every event, success or failure, so the exit dialog stops warning about a
			// pending reward.
			reqReward = false;
			if (event == API_DID_COMPLETE_VIDEO_SUCCESS) {
				VideoViewActivity.this.hideIndicator();				
				completeResult = (DidCompleteVideoResponse) request.getResultData();

				if (completeResult.getError() == Api.S_ERROR_SUCCESS) {
					// A nonzero update time is broadcast so a receiver can refresh the user's
					// points.
					if (completeResult.getUpdatePointTime() != 0) {
						Intent intent = new Intent(Constants.ACTION_REQ_UPDATE_USER_POINT);
						intent.putExtra(Constants.EXTRA_UPDATE_TIME, completeResult.getUpdatePointTime());
						sendBroadcast(intent);
					} 

					// Rewards are broadcast only when the list is non-null and non-empty.
					if (completeResult.getRewards() != null && 
							completeResult.getRewards().size() != 0) {
						Intent intent = new Intent(
								Constants.ACTION_GIVE_REWARD_TO_USER);
						intent.putParcelableArrayListExtra(Constants.EXTRA_REWARDS, 
								completeResult.getRewards());
						sendBroadcast(intent);
					}

					SpannableString str;
					String msg;

					// With a nonzero amount the rewarded text is formatted with the amount and
					// currency name; otherwise the plain completion text is used. A non-empty app
					// name is appended after a blank line and colored blue.
					try {
						if (completeResult.getAppName() == null || completeResult.getAppName().length() == 0) {
							if (videoInfo.getAmount() != 0) {
								msg = String.format(getString("video_rewarded_msg"), 
										videoInfo.getAmount(), videoInfo.getCurrencyName());
							} else {
								msg = getString("video_complete_msg");
							}
							str = new SpannableString(msg);
						} else {
							if (videoInfo.getAmount() != 0) {
								msg = String.format(getString("video_rewarded_msg") + "\n\n" +
										completeResult.getAppName(), videoInfo.getAmount(), videoInfo.getCurrencyName());
							} else {
								msg = getString("video_complete_msg") + "\n\n" +
										completeResult.getAppName();
							}
							str = new SpannableString(msg);
							SpannableStringUtil.setColorSpan(str, completeResult.getAppName(), Color.BLUE);
						}	
					} catch (Exception e) {
						// On any exception the same text is rebuilt without the color span.
						if (videoInfo.getAmount() != 0) {
							msg = String.format(getString("video_rewarded_msg") + "\n\n" +
									completeResult.getAppName(), videoInfo.getAmount(), videoInfo.getCurrencyName());
						} else {
							msg = getString("video_complete_msg") + "\n\n" +
									completeResult.getAppName();
						}
						str = new SpannableString(msg);
						e.printStackTrace();
					}

					AlertDialog dialog = AlertDialog.createDialog(VideoViewActivity.this, 
							getString("video_rewarded_title"),
							str);

					ArrayList<LinkAction> actions = completeResult.getActions();
					// Incremented for every action, whatever its type, so each button tag equals
					// that action's index in actionsList.
					int tag = 0;

					if (actions != null && actions.size() != 0) {
						actionsList = actions;			

						for (LinkAction action : actions) {
							if (action.getType() == Api.ACTION_DOWNLOAD) {
								// A launchable download whose package is installed gets a
								// launch-app button; otherwise the action's own title is used.
								if (action.getLaunch()) {
									String packageName = completeResult.getPackageName();
									if (packageName != null && packageName.length() != 0) {
										if (AppChecker.appInstalledOrNot(getApplicationContext(), packageName)) {
											alreadyInstalled = true;

											dialog.addButton(getString("common_launch_app"), tag, null, null, actionsListener);
										}
									}
								}

								if (!alreadyInstalled) {
									dialog.addButton(action.getTitle(), tag, null, null, actionsListener);
								}							
							} else {
								// Facebook and Twitter links get their image buttons; other link
								// types pass null image names.
								String normalResName = null;
								String pressedResName = null;

								if (action.getLinkType() == Api.LINK_TYPE_FACEBOOK) {
									normalResName = "button_facebook_normal.png";
									pressedResName = "button_facebook_highlight.png";
								} else if (action.getLinkType() == Api.LINK_TYPE_TWITTER) {
									normalResName = "button_twitter_normal.png";
									pressedResName = "button_twitter_highlight.png";
								}

								dialog.addButton(action.getTitle(), tag, 
										normalResName, pressedResName, actionsListener);
							}

							tag++;
						}
					} else {
						// Without actions only a close-labelled button is added, and its handler
						// does nothing itself.
						dialog.setOKButton(getString("common_close"), new OnClickListener() {
							@Override
							public void onClick(View v) {

							}
						});
					}

					dialog.enabledCloseButton(true);
					// Closing the reward dialog consumes the offer and returns RESULT_OK.
					dialog.setOnClosedListener(new AlertDialog.OnClosedListener() {
						public void onClosed(AlertDialog alertDialog) {
							removeOffer();
							setResult(Activity.RESULT_OK);
							finish();
						}
					});
					dialog.show();
					complete = true;
					completeDialog = dialog;
				} else {
					showRewardErrorDialog();
				}				
			} else if (event == API_DID_COMPLETE_VIDEO_FAILURE) {
				// The report never arrived, so a replay of this URL reports it again.
				playList.remove(videoUrl);
				// The indicator is hidden and an error dialog ends the activity with
				// RESULT_CANCELED.
				VideoViewActivity.this.hideIndicator();
				showRewardErrorDialog();
			}
		}
	};

	private OnClickListener actionsListener = new OnClickListener() {
		// The view id is the button tag; only an id below the list size triggers an action.
		// Browser, download and phone actions get their own intents, and the link type is reported
		// for any matched action. The dialog is removed even when no action matched.
		public void onClick(View v) {
			int id = v.getId();
			if (actionsList.size() > id) {
				LinkAction action = actionsList.get(id);

				if (action.getType() == Api.ACTION_OPEN_BROWSER) {
					IntentUtil.openBrowser(getApplicationContext(), action.getUrl());
				} else if (action.getType() == Api.ACTION_DOWNLOAD) {
					if (alreadyInstalled) {
						IntentUtil.launchApp(getApplicationContext(), completeResult.getPackageName());
					} else {
						IntentUtil.launchMarketApp(getApplicationContext(), action.getUrl());
					}
				} else if (action.getType() == Api.ACTION_CALL_PHONE) {
					IntentUtil.callPhone(getApplicationContext(), action.getUrl());
				}

				sendDownloadInfo(action.getLinkType());
			}

			completeDialog.remove();
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for the full-screen style to apply.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);
		super.onCreate(savedInstanceState);

		// Finishes without a result if the SDK is not initialized or no video URL was passed.
		if (!Braroria.getInstance().isInitialized()) {
			finish();	
		} else {
			Intent intent = getIntent();
			videoInfo = intent.getParcelableExtra(Constants.EXTRA_VIDEO);
			adCampaignId = intent.getStringExtra(Constants.EXTRA_AD_CAMPAIGN_ID);

			if (videoInfo == null || videoInfo.getVideoUrl() == null) {
				SmartLog.e(TAG, "Needs video url!!");
				finish();
			} else {
				videoUrl = videoInfo.getVideoUrl();

				initView();
				// Preparation runs asynchronously; the indicator shown here is hidden by
				// onPrepared or onErrorListener.
				videoView.setVideoURI(Uri.parse(videoUrl));
				showIndicator(true);		
			}		
		}
	}

	protected void onDestroy() {
		// Cancelling stops networkListener from touching this destroyed activity, and stopping the
		// timer stops updates posted to the UI thread.
		NetworkManager.getInstance().cancelRequest(networkListener);
		stopTimer();		
		super.onDestroy();
	}

	/**
	 * Builds the whole hierarchy in code: a full-size VideoView with a 65 hdpi-pixel navigation
	 * bar over it. The bar holds the play button, the elapsed time, the progress bar, the
	 * remaining time and the close button, from left to right.
	 */
	private void initView() {
		RelativeLayout mainView = new RelativeLayout(this);
		videoView = new VideoView(this);
		LayoutParams videoParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);

		videoView.setOnPreparedListener(onPreparedListener);
		videoView.setOnCompletionListener(onCompleteListener);
		videoView.setOnErrorListener(onErrorListener);
		mainView.addView(videoView, videoParams);

		videoView.setOnTouchListener(new OnTouchListener() {
			// Consumes every touch and toggles the bar only on ACTION_UP, so a single tap fades it
			// in or out once.
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					toggleUI();
				}
				return true;
			}			
		});

		RelativeLayout navigator = new RelativeLayout(this);
		RelativeLayout.LayoutParams naviParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, DensityUtil.hdpiPxToPixel(getResources(), 65));	

		navigator.setBackgroundDrawable(getDrawable("movie_player_navbar_bg.png"));
		mainView.addView(navigator, naviParams);
		naviBar = navigator;

		playBtn = new ImageButton(this);		
		playBtn.setPadding(0, 0, 0, 0);
		playBtn.setBackgroundDrawable(null);
		LayoutParams playParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		playParams.addRule(RelativeLayout.CENTER_VERTICAL);
		playParams.leftMargin = convertHdpiPxToDevicePx(10);

		// playVideo marks this button selected and pauseVideo clears it, switching between the
		// play and pause images.
		playBtn.setImageDrawable(ImageFactory.getStateDrawable(getResources(),
				"movie_player_btn_play.png", "movie_player_btn_play.png", 
				"movie_player_btn_pause.png", "movie_player_btn_pause.png"));
		playBtn.setOnClickListener(btnListener);
		playBtn.setId(PLAY_BTN_ID);
		navigator.addView(playBtn, playParams);		

		closeBtn = new ImageButton(this);		
		closeBtn.setPadding(0, 0, 0, 0);
		closeBtn.setBackgroundDrawable(null);
		LayoutParams closeParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		closeParams.addRule(RelativeLayout.CENTER_VERTICAL);
		closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		closeParams.rightMargin = convertHdpiPxToDevicePx(10);

		closeBtn.setImageDrawable(getDrawable("movie_player_btn_close.png"));
		closeBtn.setOnClickListener(btnListener);
		closeBtn.setId(CLOSE_BTN_ID);
		navigator.addView(closeBtn, closeParams);		

		playTime = new TextView(this);
		playTime.setText("0:00");
		LayoutParams playTimeParams = new RelativeLayout.LayoutParams(
				convertHdpiPxToDevicePx(80), LayoutParams.WRAP_CONTENT);
		playTimeParams.addRule(RelativeLayout.RIGHT_OF, PLAY_BTN_ID);
		playTimeParams.addRule(RelativeLayout.CENTER_VERTICAL);

		playTime.setTextColor(Color.WHITE);
		playTime.setGravity(Gravity.CENTER);
		playTime.setId(PLAY_TIME_ID);
		navigator.addView(playTime, playTimeParams);

		remainTime = new TextView(this);
		remainTime.setText("-0:00");
		LayoutParams remainTimeParams = new RelativeLayout.LayoutParams(
				convertHdpiPxToDevicePx(80), LayoutParams.WRAP_CONTENT);
		remainTimeParams.addRule(RelativeLayout.LEFT_OF, CLOSE_BTN_ID);
		remainTimeParams.addRule(RelativeLayout.CENTER_VERTICAL);

		remainTime.setTextColor(Color.WHITE);
		remainTime.setGravity(Gravity.CENTER);
		remainTime.setId(REMAIN_TIME_ID);
		navigator.addView(remainTime, remainTimeParams);

		ProgressBar progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);		

		LayoutParams progressParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, DensityUtil.hdpiPxToPixel(getResources(), 11));
		progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
		progressParams.addRule(RelativeLayout.RIGHT_OF, PLAY_TIME_ID);
		progressParams.addRule(RelativeLayout.LEFT_OF, REMAIN_TIME_ID);

		Drawable right = getDrawable("movie_player_progress_right.9.png");
		// ClipDrawables with LEFT gravity reveal the left image from the left edge in proportion
		// to their level.
		Drawable left1 = new ClipDrawable(getDrawable("movie_player_progress_left.9.png"), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		Drawable left2 = new ClipDrawable(getDrawable("movie_player_progress_left.9.png"), Gravity.LEFT, ClipDrawable.HORIZONTAL);
		Drawable[] list = {right, left1, left2};
		LayerDrawable progress = new LayerDrawable(list);

		progressBar.setProgressDrawable(progress);
		progressBar.setIndeterminate(false);
		progressView = progressBar;
		navigator.addView(progressBar, progressParams);

		setContentView(mainView);
	}

	protected void onResume() {
		// Runs before onPrepared on first start; onPrepared later hides the indicator.
		showIndicator(true);
		orientation = getResources().getConfiguration().orientation;
		super.onResume();
	}

	protected void onPause() {
		// Any pause that is not already a finish ends the activity, consuming the offer first if
		// the reward dialog was shown.
		pauseVideo();
		super.onPause();

		if (!isFinishing()) {
			if (complete) {
				removeOffer();
				setResult(Activity.RESULT_OK);
			}

			finish();
		}		
	}

	public void onConfigurationChanged(Configuration newConfig) {
		// On a real rotation the navigation bar is forced visible.
		if (newConfig.orientation != orientation) {
			orientation = newConfig.orientation;
			naviBar.setVisibility(View.VISIBLE);
		}

		super.onConfigurationChanged(newConfig);		
	}

	/**
	 * Broadcasts that the current offer has been used up; callers pair it with RESULT_OK.
	 */
	private void removeOffer() {
		Intent intent = new Intent(Constants.ACTION_REMOVE_CURRENT_OFFER);
		sendBroadcast(intent);
	}

	/**
	 * After this, every URL plays as new again and its completion is reported again.
	 */
	public static void clearPlayHistory() {
		playList.clear();
	}

	private void playVideo() {
		// Starts the progress timer alongside playback so the bar only updates while playing.
		videoView.start();
		playBtn.setSelected(true);
		startTimer();
	}

	private void pauseVideo() {
		// The position must be read before pausing so it can be restored.
		currentOffset = videoView.getCurrentPosition();
		videoView.pause();
		playBtn.setSelected(false);
		stopTimer();
	}

	private void toggleUI() {
		if (naviBar.getVisibility() == View.VISIBLE) {
			AnimationUtil.fadeOutAnimation(naviBar);
		} else {
			AnimationUtil.fadeInAnimation(naviBar);
		}
	}

	/**
	 * Worked example: current 75400 ms gives 75 s, shown as 1:15. With a 200000 ms total the
	 * remainder is 124600 ms, shown as -2:04, and remainSec is 124. A negative remainder is
	 * clamped to 0.
	 */
	private void updatePlayTime() {
		int current = videoView.getCurrentPosition();
		int min = ((current / 1000) / 60);
		int sec = ((current / 1000) % 60);
		playTime.setText(min + ":" + String.format("%02d", sec));

		int remain = totalPlayTime - current;
		if (remain < 0) {
			remain = 0;
		}
		min = ((remain / 1000) / 60);
		sec = ((remain / 1000) % 60);
		remainSec = remain / 1000;
		remainTime.setText("-" + min + ":" + String.format("%02d", sec));
	}

	private void startTimer() {
		// The null check stops a second timer from starting if playVideo is called twice.
		if (progressTimer == null) {
			progressTimer = new Timer();
			progressTimer.schedule(new TimerTask() {			
				public void run() {
					// TimerTask runs on a background thread, so view updates are posted to the UI
					// thread; ticks begin after 100 ms and repeat every 100 ms.
					runOnUiThread(new Runnable() {
						public void run() {
							progressView.setProgress(videoView.getCurrentPosition());
							updatePlayTime();
						}
					});
				}
			}, 100, 100);
		}
	}

	private void stopTimer() {
		if (progressTimer != null) {
			// A cancelled Timer cannot be reused, so the field is nulled and startTimer creates a
			// new one.
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	private void showExitConfirmDialog() {
		// Before preparation the activity closes at once. While the reward request is pending,
		// confirming consumes the offer with RESULT_OK. A reported URL closes directly. Otherwise
		// playback pauses and the user confirms giving up the reward.
		if (!playable) {
			finish();
		} else {
			if (reqReward) { // It is requesting reward api
				AlertDialog dialog = AlertDialog.createDialog(VideoViewActivity.this, 
						getString("common_notice"), getString("video_exit_before_rewarded"));

				dialog.setOKButton(getString("common_ok"), new OnClickListener() {
					@Override
					public void onClick(View v) {
						removeOffer();
						setResult(Activity.RESULT_OK);
						finish();				
					}
				});

				dialog.setCancelButton(getString("common_cancel"), new OnClickListener() {
					@Override
					public void onClick(View v) {				

					}
				});

				dialog.show();
			} else if (playList.contains(videoUrl)) {
				pauseVideo();
				finish();
			} else {
				pauseVideo();

				AlertDialog dialog;

				// The message shows the amount with its currency and the seconds left; when there
				// is no reward amount, only the seconds are shown.
				if (videoInfo.getAmount() != 0) {	
					dialog = AlertDialog.createDialog(VideoViewActivity.this, 
							getString("video_exit_confirm_title"), 
							String.format(getString("video_exit_confirm_msg"), 
									videoInfo.getAmount() + " " + videoInfo.getCurrencyName(),
									remainSec));
				} else {
					dialog = AlertDialog.createDialog(VideoViewActivity.this, 
							getString("video_exit_confirm_title"), 
							String.format(getString("video_exit_confirm_msg2"), remainSec));
				}

				dialog.setOKButton(getString("common_ok"), new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Leaving before completion returns RESULT_CANCELED.
						setResult(Activity.RESULT_CANCELED);
						finish();				
					}
				});

				dialog.setCancelButton(getString("common_cancel"), new OnClickListener() {
					@Override
					public void onClick(View v) {				

					}
				});

				dialog.show();
			}
		}	
	}

	/**
	 * Back takes the same path as the close button's confirmation.
	 */
	public void onBackPressed() {
		showExitConfirmDialog();
	}

	/**
	 * Both the OK button and cancelling the dialog end the activity with RESULT_CANCELED.
	 */
	private void showRewardErrorDialog() {
		AlertDialog dialog = AlertDialog.createDialog(this, 
				getString("common_notice"), getString("video_req_reward_error"));

		dialog.setOKButton(getString("common_ok"), new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_CANCELED);
				finish();				
			}
		});

		dialog.setOnCancelListener(new AlertDialog.OnCancelListener() {
			public void onCancelled(AlertDialog alertDialog) {
				setResult(Activity.RESULT_CANCELED);
				finish();	
			}
		});
		dialog.show();
	}

	private void sendDownloadInfo(int linkType) {
		// Reports the action tap with the link type as click_type; it runs without a listener, so
		// the response is not used here.
		NetworkRequest req = new NetworkRequest(Constants.BRARORIA_API_URL, 
				Api.API_DID_CLICK_DOWNLOAD_FROM_VIDEO, 
				API_DID_CLICK_DOWNLOAD_SUCCESS, 
				API_DID_CLICK_DOWNLOAD_FAILURE, 
				NetworkRequest.REQ_METHOD_GET);

		List<RequestParam> parameters = ParameterHelper.getDefaultParams(getApplicationContext());
		req.addParams(parameters);
		req.addParam(new RequestParam(Api.P_AD_CAMPAIGN_ID, adCampaignId));
		req.addParam(new RequestParam("click_type", linkType));
		req.setResponseHandler(new DefaultResponseHandler<Response>(Response.class));
		req.showResultLog(true);

		NetworkManager.getInstance().request(req, null);
	}
}
