package net.dx.cye.transmission.view;

import net.dx.cye.transmission.custom.Recorder;

class RecordStateListener implements Recorder.RecorderListener {
	private final VoiceRecordPopup popup;

	RecordStateListener(VoiceRecordPopup popup) {
		this.popup = popup;
	}

	@Override
	public void onRecordStateChanged(Recorder.State state) {
		switch (state) {
		case RECORDING_STATE:
			popup.recording = true;
			popup.timeText.postDelayed(popup.countdownTask, 1000L);
			popup.micImage.postDelayed(popup.amplitudeTask, 300L);
			break;
		default:
			break;
		}
	}

	@Override
	public void onRecordError(Recorder.Error error) {
		popup.activity.showToast("亲,语音无法使用!");
	}
}
