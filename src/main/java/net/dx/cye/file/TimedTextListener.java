/*
 * Logs each timed-text event from a MediaPlayer at debug level under MusicPlayer's tag and takes
 * no other action.
 */
package net.dx.cye.file;

import android.media.MediaPlayer;
import android.media.TimedText;

import net.talrolor.utils.Logger;

class TimedTextListener implements MediaPlayer.OnTimedTextListener {
	final MusicPlayer musicPlayer;

	TimedTextListener(MusicPlayer musicplayer) {
		super();
		musicPlayer = musicplayer;
	}

	public void onTimedText(MediaPlayer mediaplayer, TimedText timedtext) {
		Logger.debug(MusicPlayer.TAG, (new StringBuilder()).append(
				"onTimedText() text: ").append(timedtext).toString());

	}
}
