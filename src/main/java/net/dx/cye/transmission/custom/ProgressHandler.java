/*
 * Handles message 0 for a Player: it refreshes the playback position, reports it, then re-posts
 * itself every 500 ms.
 */
package net.dx.cye.transmission.custom;

import android.os.Message;

import net.talrolor.utils.Logger;

class ProgressHandler implements WeakHandler.Listener {
	final Player player;

	ProgressHandler(Player mplayer) {
		this.player = mplayer;
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case 0: {
			// While a seek is pending, the stored position is kept for one tick and the seek state
			// is cleared.
			if (!player.seekPending) {
				player.playbackInfo.position = player.mediaPlayer.getCurrentPosition();
			} else {
				player.seekPending = false;
				player.seekPosition = 0;
			}

			Logger.verbose(Player.TAG, "UPDATE_PROGRESS prs: " + player.playbackInfo.position);

			player.updateProgress(player.playbackInfo);

			Message message = player.handler.obtainMessage(0);
			player.handler.sendMessageDelayed(message, 500);
			break;
		}
		default:
			break;
		}
		
	}

}
