/*
 * Runs once per second while recording: it lowers the popup's countdown, shows it, reschedules
 * itself, and calls onTimeout when the count reaches 1.
 */
package net.dx.cye.transmission.view;

class CountdownTask implements Runnable {
	private final VoiceRecordPopup popup;

	CountdownTask(VoiceRecordPopup popup) {
		this.popup = popup;
	}

	@Override
	public void run() {
		if (popup.recording) {
			popup.countdown--;
			popup.timeText.setText(String.valueOf(popup.countdown));
			popup.timeText.postDelayed(popup.countdownTask, 1000L);
			if (popup.countdown == 1) {
				if (popup.callback != null) popup.callback.onTimeout();
			}
		}
	}
}
