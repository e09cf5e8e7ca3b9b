/*
 * Repeating task that, while the popup is recording and not cancelled, maps the recorder's peak
 * amplitude to one of nine mic drawables and shows it, then reschedules itself on the mic image
 * every 300 ms.
 */
package net.dx.cye.transmission.view;

import net.talrolor.utils.Logger;

class AmplitudeTask implements Runnable {
	private final VoiceRecordPopup popup;

	AmplitudeTask(VoiceRecordPopup popup) {
		this.popup = popup;
	}

	@Override
	public void run() {
		if (popup.recording) {
			if (!popup.cancelled) {
				int amplitude = popup.recorder.getMaxAmplitude();
				// Scales the peak into a 0 to 900 band, for example 16384 / 32768 = 0.5, and 0.5 *
				// 900 = 450, which falls in [400, 500) and gives level 4.
				float factor = ((float) amplitude) / 32768.0F;
				float p2 = factor * 900.0F;
				int tmp = (int) p2;
				int i;
				if (tmp < 30) 			i = 0;
				else if (tmp < 200) 	i = 1;
				else if (tmp < 300)		i = 2;
				else if (tmp < 400) 	i = 3;
				else if (tmp < 500)		i = 4;
				else if (tmp < 600) 	i = 5; 
				else if (tmp < 700) 	i = 6; 
				else if (tmp < 800)		i = 7;
				else 					i = 8;
				Logger.log(VoiceRecordPopup.TAG, "getMaxAmplitude: " + amplitude + " / temp: " + i);
				String name = String.format("chat_voice_mic_%s", i);
				int id = popup.activity.getResources().getIdentifier(name, "drawable", popup.activity.getPackageName());
				// getIdentifier returns 0 when no drawable has that name, so the current image is
				// kept.
				if (id != 0) {
					popup.micImage.setImageResource(id);
				} else {
					Logger.d(VoiceRecordPopup.TAG , name + " PhizDrawble not found ");
				}
			}
			// This also runs while cancelled, so the loop keeps going; only recording becoming
			// false stops it.
			popup.micImage.postDelayed(popup.amplitudeTask, 300L);
		}
	}
}
