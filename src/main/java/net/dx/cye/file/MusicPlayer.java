/*
 * Wraps a MediaPlayer that plays one media path at a time and reports state and position to a
 * single StateListener through a shared PlaybackInfo. prepare tears down any earlier player,
 * prepares asynchronously and arms a 10-second timeout. onPrepared starts playback, applies any
 * seek requested before preparation and starts a ProgressHandler loop that reports the position
 * every 500 ms. pause, resume, stop and the completion and error callbacks start or cancel that
 * loop and move the state between Playing, Pause, Need_Start and Error. stop releases the player
 * and discards the PlaybackInfo, so prepare must run again before anything else plays.
 */
package net.dx.cye.file;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.lang.ref.WeakReference;

import net.talrolor.utils.Logger;

public class MusicPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
		MediaPlayer.OnVideoSizeChangedListener {
	private MediaPlayer mediaPlayer;
	static final String TAG = MusicPlayer.class.getSimpleName();
	private static final int WHAT_PREPARE_TIMEOUT = 1;
	private static final long PREPARE_TIMEOUT_MS = 10 * 1000;
	private static final int WHAT_UPDATE_PROGRESS = 0;
	private static final long UPDATE_INTERVAL_MS = 500;

	private PlaybackInfo playbackInfo;
	/**
	 * Percent kept for a seek made while no player exists; onPrepared turns it into the start
	 * position, and 0 starts from the beginning.
	 */
	private int pendingPercent = 0;
	/**
	 * Set by a seek that the next progress tick must not overwrite; that tick keeps
	 * playbackInfo.position, clears the flag and resets pendingPercent.
	 */
	private boolean seekPending = false;
	private ProgressHandler progressHandler = new ProgressHandler(this);
	private StateListener listener;

	private static class ProgressHandler extends Handler {
		WeakReference<MusicPlayer> playerRef;

		ProgressHandler(MusicPlayer player) {
			playerRef = new WeakReference<MusicPlayer>(player);
		}

		@Override
		public void handleMessage(Message msg) {
			MusicPlayer player = playerRef.get();
			if (player == null) {
				return;
			}

			switch (msg.what) {
			case WHAT_PREPARE_TIMEOUT:
				Logger.info(
						TAG,
						"handleMessage(WHAT_PREPARED_TIME_OUT)");
				// A timeout that fires after preparing succeeded does nothing, because onPrepared
				// has set Playing; any other state is turned into Error and reported.
				if (player.playbackInfo != null) {
					if (player.playbackInfo.state == State.Playing
							|| player.playbackInfo.state == State.Pause) {
						break;
					}
					Logger.debug(
							TAG,
							"task!=null 获取资源超时，请重试！");
					player.playbackInfo.errorMessage = "获取资源超时，请重试！";
					player.playbackInfo.state = State.Error;
					player.notifyListener(player.playbackInfo);

				} else {
					Logger.debug(
							TAG,
							"task==null 获取资源超时，请重试！");
					player.setState(State.Error);
				}
				break;
			case WHAT_UPDATE_PROGRESS:
				if (!player.seekPending) {
					player.playbackInfo.position = player.mediaPlayer
							.getCurrentPosition();
				} else {
					// skip one position read right after a pending seek
					player.seekPending = false;
					player.pendingPercent = 0;
				}
				Logger.info(
						TAG,
						"handleMessage(WHAT_UPDATE_PROGRESS) progress:"
								+ player.playbackInfo.position);
				player.notifyListener(player.playbackInfo);
				// The tick reschedules itself every 500 ms until pause or stop removes it, and
				// each tick notifies the listener, which is how position updates reach it during
				// playback.
				sendEmptyMessageDelayed(WHAT_UPDATE_PROGRESS,
						UPDATE_INTERVAL_MS);
				break;
			}
		}
	}

	// States --------
	public enum State {
		// the player is playing
		Playing,

		// an error has occurred
		Error,

		// the player has been paused
		Pause,

		// the player has been stopped and has to be prepared again
		Need_Start
	}

	// Main Class PlaybackInfo --------
	public class PlaybackInfo {
		public State state;
		public String errorMessage;
		public String path;
		public long position = 0;
		public long duration = 0;
	}

	// Callbacks --------
	public interface StateListener {
		void onPlaybackUpdate(PlaybackInfo info);
	}

	@SuppressLint("NewApi")
	public void prepare(String path) {
		// reset mediaPlayer and PlaybackInfo
		stop();

		playbackInfo = new PlaybackInfo();
		playbackInfo.path = path;

		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(playbackInfo.path);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			// setOnTimedTextListener exists only from API level 16, hence the version check.
			if (Build.VERSION.SDK_INT > 15) {
				mediaPlayer.setOnTimedTextListener(new TimedTextListener(this));
			}
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.prepareAsync();
			// send timeout message to progressHandler
			progressHandler.sendEmptyMessageDelayed(WHAT_PREPARE_TIMEOUT,
					PREPARE_TIMEOUT_MS);
		} catch (IllegalArgumentException e) {
			// The half-built player is released, and because the fresh PlaybackInfo has no state
			// yet, setState records Error and notifies the listener.
			mediaPlayer.release();
			mediaPlayer = null;
			setState(State.Error);
			e.printStackTrace();
		} catch (IOException e) {
			mediaPlayer.release();
			mediaPlayer = null;
			setState(State.Error);
			e.printStackTrace();
		}
	}

	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			progressHandler.removeMessages(WHAT_UPDATE_PROGRESS);
			setState(State.Pause);
		}
	}

	// resume will start playing again
	public void resume() {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
			mediaPlayer.start();
			setState(State.Playing);
			progressHandler.sendEmptyMessage(WHAT_UPDATE_PROGRESS);
		}
	}

	// seekToPercent pause state and playing state should be treated differently
	public void seekToPercent(int percent) {
		int progress;
		if (mediaPlayer == null) {
			pendingPercent = percent; // applied once the player is prepared
			seekPending = true;
		} else {
			// when in pause state, the position is updated right away
			if (playbackInfo.state == State.Pause) {
				// While paused, one percent is added and the position is stored at once so the
				// listener sees it before playback resumes. For example, 25 percent of a 200000 ms
				// track gives 52000 ms. seekPending keeps the first tick after resuming from
				// replacing that value.
				progress = (int) percentToPosition(percent + 1);

				playbackInfo.position = progress;
				seekPending = true;
			} else {
				// otherwise we seek directly
				progress = (int) percentToPosition(percent);
			}
			mediaPlayer.seekTo(progress);
		}
	}

	private long percentToPosition(int percent) {
		// Multiplies before dividing in long arithmetic, so 25 percent of 200000 ms gives 50000
		// ms; while duration is still 0 the result is 0.
		return percent * playbackInfo.duration / 100;
	}

	public void stop() {
		if (mediaPlayer != null) {
			// Pending timeout and progress messages are cancelled first so no later message reads
			// the released player or the discarded PlaybackInfo.
			progressHandler.removeMessages(WHAT_PREPARE_TIMEOUT);
			progressHandler.removeMessages(WHAT_UPDATE_PROGRESS);
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;

			if (playbackInfo != null) {
				playbackInfo.position = 0;
				playbackInfo.duration = 0;
			}

			// The listener gets Need_Start with position and duration already zeroed, and then the
			// info is dropped; with no player, stop changes nothing.
			setState(State.Need_Start);
			playbackInfo = null;
		}
	}

	// What should be called in each state change
	private void setState(State state) {
		// Only a real change is applied. Playing is not reported here because the progress ticks
		// report playback. A fresh PlaybackInfo has no state, so its first change always applies.
		if (playbackInfo != null && playbackInfo.state != state) {
			playbackInfo.state = state;
			if (playbackInfo.state != State.Playing) {
				notifyListener(playbackInfo);
			}
		}
	}

	public State getState() {
		return playbackInfo.state;
	}

	private void notifyListener(PlaybackInfo info) {
		if (listener != null) {
			listener.onPlaybackUpdate(info);
		}
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		Logger.info(TAG, "onBufferingUpdate()"+" percent:"+percent);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Logger.info(TAG, "onCompletion()");
		// The position is set to the full duration and reported before stop resets it, so the
		// listener first sees the end reached and then Need_Start.
		playbackInfo.position = playbackInfo.duration;
		notifyListener(playbackInfo);
		stop();
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		playbackInfo.duration = this.mediaPlayer.getDuration();

		Logger.info(TAG, "onPrepared() "+this.mediaPlayer.getCurrentPosition()+" / "+playbackInfo.duration);
		// a seek requested while preparing is applied here
		if (seekPending) {
			// if seek when preparing, we need to add 1
			pendingPercent += 1;
		}
		// Without a pending seek, pendingPercent is 0 and playback starts at 0; with 40 percent
		// pending on a 180000 ms track, the start is 41 percent, which is 73800 ms.
		int progress;
		progress = (int) percentToPosition(pendingPercent);
		playbackInfo.position = progress;

		this.mediaPlayer.start();
		this.mediaPlayer.seekTo(progress);
		// Reaching Playing here also turns the still-pending prepare timeout into a no-op.
		setState(State.Playing);

		progressHandler.sendEmptyMessage(WHAT_UPDATE_PROGRESS);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Logger.info(TAG, "onSeekComplete()");
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Logger.info(TAG, "onVideoSizeChanged() w:h = " + width + ":" + height);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Logger.debug(TAG, "onInfo() what: " + what + " , extra: " + extra);
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.debug(TAG, "onError() what: " + what + " , extra: " + extra);
		// The info is kept before stop discards it, so the listener still receives it marked
		// Error; returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		PlaybackInfo info = playbackInfo;
		stop();
		if (info != null) {
			info.state = State.Error;
			notifyListener(info);
		}
		return true;
	}
}
