/*
 * Receives timed-text callbacks from the MediaPlayer for a Player and only logs each text at
 * verbose level.
 */
package net.dx.cye.transmission.custom;

import android.media.MediaPlayer;
import android.media.TimedText;

import net.talrolor.utils.Logger;

class TimedTextListener implements MediaPlayer.OnTimedTextListener{
	final Player player;

	TimedTextListener(Player player) {
		this.player = player;
	}

	@Override
	public void onTimedText(MediaPlayer mp, TimedText text) {
		Logger.verbose(Player.TAG, "onTimedText---text: "+text);
	}
	
}
