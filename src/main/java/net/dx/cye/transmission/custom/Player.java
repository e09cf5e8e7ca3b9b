/*
 * Plays one audio URL at a time through an Android MediaPlayer, keeping the URL, caller payload,
 * duration, position and state in a PlaybackInfo. play() stops the previous player, prepares
 * synchronously, starts playback and posts MSG_NONE to a WeakHandler whose callback is a
 * ProgressHandler; pause() and stop() remove that message. Seeks are percentages of the duration
 * converted by toMillis, and a seek asked for before a player exists is kept in seekPosition for
 * onPrepared. Changes to any state but Playing go to one StateListener, and stop() or onError()
 * drops the PlaybackInfo.
 */
package net.dx.cye.transmission.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Build;

import net.talrolor.utils.Logger;

import java.io.IOException;

public class Player implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {
	static final String TAG = Player.class.getSimpleName();
	private static final int MSG_NONE = 0;
	private static final int SEEK_DELAY_MS = 500;
	MediaPlayer mediaPlayer;
	/**
	 * Seek target as a percentage of the duration, kept when seekTo() arrives before a player
	 * exists; stop() resets it to 0.
	 */
	int seekPosition = 0;
	boolean seekPending = false;
	WeakHandler handler;
	private Context context;
	PlaybackInfo playbackInfo;

	public void onStateChanged(PlaybackInfo info) {
		// do nothing.
	}

	public void updateProgress(PlaybackInfo info) {
		// do nothing.
	}

	/**
	 * The handlerCallback initializer runs before this body, so setCallback gets a ready
	 * ProgressHandler even though the field is declared further down.
	 */
	public Player(Context context) {
		this.context = context;
		handler = new WeakHandler(this.context);
		handler.setCallback(handlerCallback);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Logger.debug(TAG, "onPrepared");
		Logger.debug(TAG, "getCurrentPosition: " +mediaPlayer.getCurrentPosition()+" // "+ mediaPlayer.getDuration());
		// Duration is stored first because toMillis scales by it; e.g. seekPosition 40 with
		// seekPending on a 200000 ms clip becomes 41 * 200000 / 100 = 82000 ms.
		playbackInfo.duration = mediaPlayer.getDuration();
		if (seekPending) {
			seekPosition ++;
		}
		int seekTo = (int) toMillis(seekPosition);
		playbackInfo.position = seekTo;
		mediaPlayer.seekTo(seekTo);
		Logger.debug(TAG, "prepare pos: " + seekTo);
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Logger.debug(TAG, "onSeekComplete");
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Logger.debug(TAG, "onCompletion");
		// notifyState is called directly so the listener sees the end position with the state
		// unchanged; stop() then reports Need_Start.
		playbackInfo.position = playbackInfo.duration;
		notifyState(playbackInfo);
		stop();
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Logger.error(TAG, "onInfo---what: " +what+" // extra: " + extra);
		return true;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Logger.error(TAG, "onError---what: " + what +" // extra: " + extra);
		setState(State.Error);
		// With playbackInfo cleared first, stop's setState(Need_Start) does nothing, so the
		// listener sees Error only; returning true keeps MediaPlayer from calling onCompletion.
		playbackInfo = null;
		stop();
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		Logger.debug(TAG, "onVideoSizeChanged---width: " + width +" // height: "+height);
		//播放的视频的宽高改变时回调此方法
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		//报告流媒体或者网络视频当前缓冲的百分比
		Logger.debug(TAG, "onBufferingUpdate---percent: "+percent);
	}

	@SuppressLint("NewApi")
	public void play(String url, Object payload) {
		stop();
		playbackInfo = new PlaybackInfo();
		playbackInfo.url = url;
		playbackInfo.payload = payload;
		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setDataSource(playbackInfo.url);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnSeekCompleteListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
			// setOnTimedTextListener exists only from API 16, hence the SDK check.
			if (Build.VERSION.SDK_INT > 15) {
				mediaPlayer.setOnTimedTextListener(new TimedTextListener(this));
			} 
			mediaPlayer.setOnVideoSizeChangedListener(this);
			// A failing prepare lands in the catches, which report Error while playbackInfo is
			// still set, then release and drop the player.
			mediaPlayer.prepare();
			mediaPlayer.start();
		} catch (IllegalArgumentException e) {
			setState(State.Error);
			mediaPlayer.release();
			mediaPlayer = null;
			Logger.error(TAG, e.toString());
			e.printStackTrace();
			return;
		} catch (IOException e) {
			setState(State.Error);
			mediaPlayer.release();
			mediaPlayer = null;
			Logger.error(TAG, e.toString());
			e.printStackTrace();
			return;
		}
		// setState does not report Playing to the listener.
		setState(State.Playing);
		handler.obtainMessage(MSG_NONE).sendToTarget();
	}

	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			handler.removeMessages(MSG_NONE);
			setState(State.Pause);
		}
	}

	public void resume() {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(mediaPlayer.getCurrentPosition());
			mediaPlayer.start();
			setState(State.Playing);
			handler.obtainMessage(MSG_NONE).sendToTarget();
		}
	}

	/**
	 * Without a player the value is only remembered. While paused it seeks one percent further,
	 * e.g. 30 on a 120000 ms clip gives 37200 ms instead of 36000 ms.
	 */
	public void seekTo(int percent) {
		if (mediaPlayer == null) {
			seekPosition = percent;
			seekPending = true;
			return;
		}
		int seekTo;
		if (playbackInfo.state == State.Pause) {
			seekTo = (int) toMillis(percent + 1);
			playbackInfo.position = seekTo;
			seekPending = true;
		} else {
			seekTo = (int) toMillis(percent);
		}
		mediaPlayer.seekTo(seekTo);
	}

	private long toMillis(int position) {
		// Casting to long first keeps the product from overflowing int; 100 * 30000000 ms exceeds
		// the int range.
		return (long) position * playbackInfo.duration / 100;
	}

	public void stop() {
		if (mediaPlayer != null) {
			// The pending message is removed before release, and setState runs before playbackInfo
			// is cleared, or the Need_Start report would be skipped.
			handler.removeMessages(MSG_NONE);
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			seekPending = false;
			seekPosition = 0;
			if (playbackInfo != null) {
				playbackInfo.position = 0;
				playbackInfo.duration = 0;
			}
			setState(State.Need_Start);
			playbackInfo = null;
		}
	}

	private void setState(State state) {
		if (playbackInfo == null || playbackInfo.state == state) {
			return;
		}
		playbackInfo.state = state;
		if (playbackInfo.state != State.Playing) {
			notifyState(playbackInfo);
		}
	}

	public State getState() {
		// Requires a PlaybackInfo; after stop() or onError() it is null.
		return playbackInfo.state;
	}

	public enum State {
		// 播放状态
				Playing, Error, Pause, Need_Start
	}

	public interface StateListener {
		public void onStateChanged(PlaybackInfo info);
	}

	private StateListener listener;

	private void notifyState(PlaybackInfo info) {
		if (listener != null) {
			listener.onStateChanged(info);
		}
	}

	public void setListener(StateListener listener) {
		this.listener = listener;
	}

	private WeakHandler.Listener handlerCallback = new ProgressHandler(this);

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}
}
