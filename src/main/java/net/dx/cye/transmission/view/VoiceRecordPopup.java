/*
 * Shows a centred popup while a voice clip is recorded and hands the finished clip to a callback.
 * show builds the popup once and starts a Recorder. When that Recorder enters the recording state,
 * its listener sets recording and schedules the countdown and amplitude tasks, which read and
 * write this object's package-private fields. updateCancelState marks the recording as cancelled
 * while the finger is outside the allowed zone. stop dismisses the popup, keeps or deletes the
 * file, and resets recording and countdown so that both repeating tasks end.
 */
package net.dx.cye.transmission.view;

import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.io.File;

import net.dx.groupshare.R;
import net.dx.cye.transmission.custom.Recorder;

public class VoiceRecordPopup implements ActionListener {
	public interface RecordCallback {
		public void onTimeout();
		public void onRecordFinished(String content, String path, long duration);
	}
	
	static final String TAG = VoiceRecordPopup.class.getSimpleName();
	
	private static final int START_LEVEL = 1;
	private static final int AMPLITUDE_INTERVAL_MS = 300;
	/**
	 * Starting countdown value; CountdownTask lowers it by one each second.
	 */
	public static final int MAX_SECONDS = 60;
	
	ActivityBaseChart 	activity;
	private PopupWindow popupWindow;
	private int anchorWidth;
	private int anchorHeight;
	private int[] anchorLocation = new int[2];
	
	Recorder 			recorder;
	boolean 			cancelled 	= false;
	/**
	 * Starts true and is set true again by RecordStateListener; stop sets it false, which ends
	 * both repeating tasks at their next run.
	 */
	boolean				recording	= true;
	int 				countdown 	= MAX_SECONDS;
	
	TextView 			timeText;
	ImageView 			micImage;
	private TextView 	hintText;
	
	
	RecordCallback		callback;
	private Recorder.RecorderListener recorderListener = new RecordStateListener(this);
	Runnable countdownTask = new CountdownTask(this);
	Runnable amplitudeTask = new AmplitudeTask(this);
	
	public VoiceRecordPopup(ActivityBaseChart activity) {
		this.activity = activity;
	}
	
	/**
	 * The argument is cast to RecordCallback, so an object of any other type throws
	 * ClassCastException.
	 */
	@Override
	public void onStart(Object callback) {
		setCallback((RecordCallback) callback);
	}
	
	@Override
	public void onStop(Object callback) {
		clearCallback((RecordCallback) callback);
	}

	public void show(View anchor) {
		// The view, the popup size and the anchor geometry are captured only on the first show;
		// later calls reuse them, even with a different anchor.
		if (popupWindow == null) {
			View view = activity.getLayoutInflater().inflate(R.layout.popup_center_record, null);
			micImage = (ImageView) view.findViewById(R.id.popup_centent_record_iv_record);
			timeText = (TextView) view.findViewById(R.id.popup_centent_record_tv_time);
			hintText = (TextView) view.findViewById(R.id.popup_centent_record_tv_hint);
			// The popup is a square half the screen width wide, for example 540 x 540 on a
			// 1080-pixel-wide screen.
			int dimen = activity.screenInfo.getScreenWidth() / 2;
			popupWindow = new PopupWindow(view, dimen, dimen, false);
			anchor.getLocationOnScreen(anchorLocation);
			anchorWidth = anchor.getWidth();
			anchorHeight = anchor.getHeight();
		}
		// The displayed count and mic image are reset on every show; countdown itself is reset in
		// stop.
		timeText.setText(String.valueOf(countdown));
		micImage.setImageResource(R.drawable.chat_voice_mic_0);
		popupWindow.showAtLocation((View) activity.getWindow().getDecorView().findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

		// The listener is attached before start so that the change to the recording state reaches
		// RecordStateListener.
		if (recorder == null) {
			recorder = new Recorder(activity);
			recorder.setListener(recorderListener);
		}
		Recorder.MediaRecorderType mediaRecorderType = Recorder.MediaRecorderType.AMR_NB;
		recorder.start(mediaRecorderType.getOutputFormat(), "." + mediaRecorderType.getValue(), activity);
	}

	/**
	 * The last segment is closed by finishRecording before the temp files are combined, and
	 * duration is read only after that.
	 * audioInfo[1] is in milliseconds, so 2000 means two seconds.
	 */
	public void stop() {
		// Hide floating voice icon
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
		
		// Finish recorder
		if (recorder != null && recorder.getState() == Recorder.State.RECORDING_STATE) {
			recorder.finishRecording();
			recorder.combineTempFiles();
			
			// Discard recordings shorter than two seconds
			String sFile = recorder.getSampleFile().getPath();
			String[] audioInfo = recorder.getAudioInfo(sFile);
			long duration = Long.valueOf(audioInfo[1]);
			if (duration < 2000) {
				if (!cancelled) activity.showToast("亲,语音时间过短");
				recorder.release();
				recorder.delete();
			} else {
				// With no callback set, a recording of two seconds or longer is neither delivered
				// nor deleted.
				if (callback != null) {
					if (cancelled) {
						recorder.release();
						recorder.delete();
					} else {
						String newFilePath = recorder.getBasePath();
						File newFile = new File(newFilePath);
						// The sample is renamed to the base path before reset, and that path is
						// what the callback receives along with audioInfo[0].
						recorder.getSampleFile().renameTo(newFile);
						recorder.reset();
						callback.onRecordFinished(audioInfo[0], newFilePath, duration);
					}
				}
			}
		}
		
		// Reset record state
		recording = false;
		// The literal 60 matches MAX_SECONDS.
		countdown = 60;
		// Removing the queued runs stops both loops at once, rather than waiting for their next
		// check of recording.
		timeText.removeCallbacks(countdownTask);
		micImage.removeCallbacks(amplitudeTask);
	}
	
	public boolean isShowing() {
		return popupWindow != null? popupWindow.isShowing() : false;
	}

	public void updateCancelState(int xPhysical, int yPhysical) {
		if (isShowing()) {
			// The position is compared against the anchor's size: x outside 0 to anchorWidth, or y
			// more than 1.5 anchor heights above it, means cancel; for example, with a height of
			// 100, any y below -150 cancels.
			if (xPhysical < 0 || xPhysical > anchorWidth || yPhysical < -anchorHeight-anchorHeight/2) {
				cancelled = true;
				micImage.setImageResource(R.drawable.chat_voice_mic_cancel);
				hintText.setText("松开取消");
			} else {
				cancelled = false;
				micImage.setImageResource(R.drawable.chat_voice_mic_1);
				hintText.setText("上滑取消");
			}
		}
	}
	
	public void setCallback(RecordCallback callback) {
		this.callback = callback;
	}
	
	public void clearCallback(RecordCallback callback) {
		// The callback is cleared whatever argument is passed.
		this.callback = null;
	}
	
}
