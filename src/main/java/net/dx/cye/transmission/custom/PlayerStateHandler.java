/*
 * Reacts to Player state reports for a PlayerController. Playing shows the payload's text once per
 * playback; any other state stops and resets the owner's view, clears its view and player and
 * rearms the flag, first showing a failure message on Error when the context is an
 * ActivityBaseChart.
 */
package net.dx.cye.transmission.custom;

import net.dx.cye.transmission.view.ActivityBaseChart;

/**
 *语音播放状态
 */
class PlayerStateHandler implements Player.StateListener {

	final PlayerController owner;
	private boolean handled;

	PlayerStateHandler(PlayerController owner) {
		this.owner = owner;
		handled = false;
	}

	@Override
	public void onStateChanged(PlaybackInfo info) {
		Player.State state = info.state;
		switch (state) {
		case Playing:
			if (!handled) {
				// Requires a PlaybackRequest payload, as set by startPlayback.
				PlayerController.PlaybackRequest request = (PlayerController.PlaybackRequest) info.payload;
				owner.view.show(request.key, request.targetView, request.text);
				handled = true;
			}
			break;
		default:
			// 出现错误
			if (info.state == Player.State.Error) {
				if (owner.context instanceof ActivityBaseChart) {
					((ActivityBaseChart) owner.context)
							.showMessage("语音消息加载失败!!!");
				}

			}
			owner.view.stop();
			owner.view.reset();
			owner.view = null;
			owner.player = null;
			handled = false;
		}

	}

}
