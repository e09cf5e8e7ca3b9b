/*
 * Starts and stops voice playback of spanned text, keeping one Player and one PlaybackView tied to
 * currentKey. startPlayback stops any current player and, for the same key, ends there, so a
 * second call turns playback off. Each playback gets a new Player whose state reports go to a
 * PlayerStateHandler, which shows the text on Playing and clears this controller's view and player
 * on other states.
 */
package net.dx.cye.transmission.custom;

import android.content.Context;
import android.text.Spanned;
import android.view.View;

public class PlayerController {
    private String currentKey = "";
    Context context;
    Player player;

    public PlayerController(Context context) {
        this.context = context;
    }

    private Player.StateListener stateListener = new PlayerStateHandler(this);

    PlaybackView view;

    /**
     * 开始播放
     *
     * @param key      唯一标识
     * @param target   目标view
     * @param text     播放内容
     * @param duration 语音文件地址
     */
    public void startPlayback(String key, View target, CharSequence text, String duration) {
        // Only Spanned text can be played; anything else is ignored.
        if (!(text instanceof Spanned)) {
            return;
        }
        if (player != null) {
            // When the state changes, stop() reports Need_Start to the PlayerStateHandler, which
            // resets the view and nulls view and player here.
            player.stop();
            player = null;
            if (this.currentKey.equals(key)) {
                return;
            }

        }
        if (view == null) {
            view = new SpanAnimator(context);
        }
        if (player == null) {
            player = new Player(context);
            player.setListener(stateListener);
        }
        currentKey = key;
        // The request rides as the player's payload so PlayerStateHandler can show the text once
        // playback starts.
        PlaybackRequest request = new PlaybackRequest(key, duration, target, (Spanned) text);
        player.play(duration, request);
    }

    /**
     * 重新播放
     *
     * @param key      唯一标识
     * @param target   目标view
     * @param text     播放内容
     */
    public void restartPlayback(String key, View target, CharSequence text, String duration) {
        if (player == null) {
            return;
        }
        // Re-shows the text only while playing and only for the key now playing.
        if (player.getState() != Player.State.Playing) {
            return;
        }
        if (currentKey.equals(key)) {
            view.show(key, target, text);
        }
    }

    /**
     * 停止播放
     */
    public void stopPlayback() {
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    class PlaybackRequest {
        String key;
        View targetView;
        Spanned text;

        public PlaybackRequest(String key, String duration, View targetView, Spanned text) {
            this.key = key;
            this.targetView = targetView;
            this.text = text;
        }
    }
    
	
}
