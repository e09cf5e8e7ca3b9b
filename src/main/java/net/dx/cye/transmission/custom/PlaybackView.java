/*
 * Contract for a view that shows text for a key on a target view, takes animated word updates, and
 * can stop, resume, pause, reset and clear.
 */
package net.dx.cye.transmission.custom;

import android.view.View;

import java.util.List;

public interface PlaybackView {
	void show(String key, View target, CharSequence text);

	void update(List<SpanAnimator.AnimatedText> words);

	void stop();

	void resume();

	void pause();

	void reset();

	void clear();
}
