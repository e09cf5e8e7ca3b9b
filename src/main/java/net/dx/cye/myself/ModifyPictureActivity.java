/*
 * A dialog-style screen that cycles through AppConfig.DEFAULT_PICTURES so the user can stop on a
 * new picture. state holds either the remaining chance count (0 to 3) or RUNNING or FINISHED.
 * updateNotificationBar turns state into the hint and the two buttons and puts a string resource
 * id in each button's tag, which onClick switches on. Pressing try sets RUNNING and starts
 * PictureHandler, which advances the picture every 200 ms until stop sets FINISHED. Confirm
 * returns the chosen index under "key_picture".
 */
package net.dx.cye.myself;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.config.AppConfig;
import net.dx.views.CircleImageView;

public class ModifyPictureActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Chance states equal the number of chances left, which lets onCreate assign chanceCount
	 * straight to state and lets the hint format print state as the count.
	 */
	public static final int STATE_NO_CHANCE = 0;
	public static final int STATE_ONE_CHANCE = 1;
	public static final int STATE_TWO_CHANCES = 2;
	public static final int STATE_THREE_CHANCES = 3;
	public static final int STATE_RUNNING = 4;
	public static final int STATE_FINISHED = 5;
	
	/**
	 * Both messages are handled the same way; what they do depends only on state when they arrive.
	 */
	public static final int MSG_CYCLE_PICTURE = 6;
	public static final int MSG_CYCLE_STOP = 7;
	
	private LinearLayout bottomLayout;
	private CircleImageView pictureView;
	private TextView hintView;
	private Button bottomLeftButton;
	private Button bottomRightButton;	
	
	private Intent intent;
	private int state;
	private int chanceCount;
	
	private PictureHandler handler;
	private int pictureIndex = 0;
	
	/**
	 * Static with a weak reference, so pending delayed messages do not keep a destroyed activity
	 * alive; messages that arrive after it is collected are dropped.
	 */
	private static class PictureHandler extends Handler {
		WeakReference<ModifyPictureActivity> activityRef;
		
		PictureHandler(ModifyPictureActivity activity) {
			activityRef = new WeakReference<ModifyPictureActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			ModifyPictureActivity activity = activityRef.get();
			if (null != activity) {
				int index = activity.pictureIndex;
				
				switch (msg.what) {
				case MSG_CYCLE_PICTURE:
				case MSG_CYCLE_STOP:
					if (activity.state == STATE_RUNNING) {
						// Wraps from the last index back to 1, not 0: with 5 pictures the sequence
						// runs 3, 4, 1, 2, so index 0 only appears if it was the starting value.
						if (index == AppConfig.DEFAULT_PICTURES.length - 1) {
							index = 1;
						} else {
							index++;
						}					
						activity.pictureIndex = index;
						// The message is posted again only while running, so after stop the loop
						// ends at the next message.
						this.sendEmptyMessageDelayed(MSG_CYCLE_PICTURE, 200);
					}
					// Also runs when not running, so the message that follows stop redraws the
					// final picture.
					activity.pictureView.setImageResource(AppConfig.DEFAULT_PICTURES[index]);
					break;
	
				default:
					break;
				}
				super.handleMessage(msg);
			}
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_modify_picture);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			setFinishOnTouchOutside  (false);
		}
		
		handler = new PictureHandler(this);
		
		intent = getIntent();
		state = STATE_FINISHED;
		// The index comes from the caller (default 0) and is used directly to index
		// DEFAULT_PICTURES below, so it must lie within that array.
		pictureIndex = intent.getIntExtra("key_picture", pictureIndex);
		// A missing extra means no chances, which shows the no-chance layout.
		chanceCount = intent.getIntExtra("key_picture_chance_count", STATE_NO_CHANCE);
		
		bottomLayout = (LinearLayout) findViewById(R.id.ay_modify_picture_ll_bottom);		
		// The bottom bar is 90% of the screen width, e.g. 1080 px gives 972 px.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) (crashApp.getDisplayMetrics().widthPixels * 0.9), 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		bottomLayout.setLayoutParams(params);
		
		pictureView = (CircleImageView) findViewById(R.id.ay_modify_picture_iv_picture);
		hintView = (TextView) findViewById(R.id.ay_modify_picture_tv_hint);
		bottomLeftButton = (Button) findViewById(R.id.ay_modify_picture_btn_left);
		bottomRightButton = (Button) findViewById(R.id.ay_modify_picture_btn_right);
		bottomLeftButton.setOnClickListener(this);
		bottomRightButton.setOnClickListener(this);
		
		// The picture is a square twice the launcher icon's height, e.g. 96 px gives 192 x 192.
		int height = getResources().getDrawable(R.drawable.ic_launcher).getIntrinsicHeight() * 2;
		pictureView.setLayoutParams(new LinearLayout.LayoutParams(height, height));
		pictureView.setImageResource(AppConfig.DEFAULT_PICTURES[pictureIndex]);
		
		state = chanceCount;
		updateNotificationBar();
	}
	
	@Override
	public void onClick(View v) {
		// The tags are Integer string ids set by updateNotificationBar, which onCreate calls
		// before any click can arrive.
		switch ((Integer) v.getTag()) {
		case R.string.modify_picture_btn_next_try:
		case R.string.modify_picture_btn_next_week:
			onBackPressed();
			break;
			
		case R.string.modify_picture_btn_try:
		case R.string.modify_picture_btn_try_again:
			state = STATE_RUNNING;
			updateNotificationBar();
			
			handler.sendEmptyMessage(MSG_CYCLE_PICTURE);
			break;
			
		case R.string.modify_picture_btn_confirm_modify:
			// The incoming intent is reused as the result, so its other extras travel back along
			// with the updated "key_picture".
			intent.putExtra("key_picture", pictureIndex);
			setResult(Activity.RESULT_OK, intent);
			onBackPressed();
			break;
			
		case R.string.modify_picture_btn_stop:
			state = STATE_FINISHED;
			updateNotificationBar();
			handler.sendEmptyMessage(MSG_CYCLE_STOP);
			break;

		default:
			break;
		}
	}

	/**
	 * The defaults describe the chance-less try layout: a hidden left button, a blue background
	 * and try on the right. Each state case overrides only what differs from them.
	 */
	private void updateNotificationBar() {
		boolean isLeftGone = true;
		int bgId = R.drawable.btn_semicircle_blue_bg;
		int leftText = R.string.modify_picture_btn_next_try;
		int rightText = R.string.modify_picture_btn_try;
		String hintText = "";
		
		switch (state) {
		case STATE_NO_CHANCE:
			// Replaces the current picture with the weeping image.
			pictureView.setImageResource(R.drawable.picture_weep);
			hintText = getString(R.string.modify_picture_hint_have_no_chance);
			rightText = R.string.modify_picture_btn_next_week;
			break;
			
		case STATE_ONE_CHANCE:
		case STATE_TWO_CHANCES:
		case STATE_THREE_CHANCES:
			isLeftGone=false;
			bgId = R.drawable.btn_semicircle_gray_bg;
			// The hint format is filled with state as the count, e.g. 2 chances left prints 2, and
			// it is rendered as HTML below.
			hintText = String.format(getString(R.string.modify_picture_hint_have_chance_format), state);
			break;
			
		case STATE_RUNNING:
			rightText = R.string.modify_picture_btn_stop;
			break;
			
		case STATE_FINISHED:
			leftText = R.string.modify_picture_btn_try_again;
			rightText = R.string.modify_picture_btn_confirm_modify;
			isLeftGone = false;
			break;
			
		// Any state outside 0 to 5, such as a chance count above 3, shows both buttons with the
		// default texts and sets no hint.
		default:
			isLeftGone = false;
			break;
		}
		
		// An empty hint leaves the earlier text in place, so RUNNING and FINISHED keep the chance
		// hint set before them.
		if (!TextUtils.isEmpty(hintText)) {
			hintView.setText(Html.fromHtml(hintText));
		}
		
		bottomLeftButton.setBackgroundResource(bgId);
		bottomLeftButton.setTag(leftText);
		bottomLeftButton.setText(leftText);
		bottomLeftButton.setVisibility(isLeftGone ? View.GONE : View.VISIBLE);
		
		bottomRightButton.setTag(rightText);
		bottomRightButton.setText(rightText);
		bottomRightButton.setVisibility(View.VISIBLE);
	}
}
