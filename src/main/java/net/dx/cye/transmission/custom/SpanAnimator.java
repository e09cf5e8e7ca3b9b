/*
 * Animates GIF image spans inside Spanned texts shown in views. show and update register texts by
 * name in a shared stack and wake a single AnimationThread. That thread scans each new text for
 * ImageSpans whose source names a string resource ending in .gif, collects their
 * AnimationDrawables and starts one FrameTicker per text. Each ticker advances every drawable by
 * one frame every 200 ms and invalidates the view, while pause, resume and stop act through the
 * shared paused flag. The texts stack also serves as the lock for the ticker stack.
 */
package net.dx.cye.transmission.custom;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;

import net.talrolor.utils.Logger;

import java.util.List;
import java.util.Stack;
import java.util.Vector;

public class SpanAnimator implements PlaybackView {
	private static final String TAG = SpanAnimator.class.getSimpleName();
	/**
	 * Caps both the registered texts and the live tickers; the oldest entries, at index 0, are
	 * dropped first.
	 */
	private static final int MAX_CACHED_TEXTS = 10;
	/**
	 * Fixed interval between frame advances; tickers do not read per-frame durations from the
	 * drawables.
	 */
	private static final int FRAME_DELAY_MS = 200;
	private AnimationThread animationThread;
	private Resources resources;
	private Stack<FrameTicker> frameThreads;
	private boolean paused = false;
	private Stack<AnimatedText> texts;
	/**
	 * Guards signalled; together they form a one-shot wake-up, so a notify sent before the thread
	 * starts waiting is not lost.
	 */
	private Object lock = new Object();
	private boolean signalled = false;

	public SpanAnimator(Context context) {
		resources = context.getResources();
		texts = new Stack<AnimatedText>();
		frameThreads = new Stack<FrameTicker>();
		ensureThreadRunning();

	}

	/**
	 * Creates the thread when the field is null, as it is after reset, and starts it when it is
	 * not alive.
	 */
	private void ensureThreadRunning() {
		if (animationThread == null) {
			animationThread = new AnimationThread();
		}
		if (!animationThread.isAlive()) {
			animationThread.start();
		}
	}

	@Override
	public void show(String name, View view, CharSequence text) {
		// Text without spans is ignored, since only Spanned values can carry ImageSpans.
		if (text instanceof Spanned) {
			ensureThreadRunning();
			// notify stays true only for a new name; an existing entry just gets its view and text
			// replaced, without waking the animation thread.
			boolean notify = true;
			synchronized (texts) {
				for (AnimatedText at : texts) {
					if (at.name.equals(name)) {
						at.view = view;
						at.spanned = (Spanned) text;
						notify = false;
						break;
					}

				}
				if (notify) {

					AnimatedText object = new AnimatedText(name, view,
							(Spanned) text);
					texts.add(object);

				}
			}
			if (notify) {
				notifySignal();
			}

		}
	}

	@Override
	public void update(List<AnimatedText> l) {
		ensureThreadRunning();
		boolean notify = false;
		// Drains the caller's list by removing each element, so the list must be mutable and is
		// empty on return.
		while (!l.isEmpty()) {
			AnimatedText at = l.remove(0);
			synchronized (texts) {
				boolean exists = false;
				for (AnimatedText aname : texts) {
					if (aname.name.equals(at.name)) {
						aname.view = at.view;
						aname.spanned = at.spanned;
						exists = true;
						break;
					}

				}
				if (!exists) {
					texts.add(at);
					notify = true;
				}
			}
		}
		if (notify) {
			notifySignal();
		}
	}

	@Override
	public void clear() {
		synchronized (texts) {
			texts.clear();
		}

	}

	@Override
	public void reset() {
		// Signals before interrupting so the thread is released from waitForSignal; interrupt also
		// clears running, so its loop ends after at most one more pass.
		if (animationThread != null) {
			notifySignal();
			animationThread.interrupt();
			animationThread = null;
		}
		synchronized (texts) {
			// Tickers are stopped under the texts lock, which the animation thread also holds
			// while adding tickers.
			for (FrameTicker t : frameThreads) {
				t.interrupt();
			}
			frameThreads.clear();
		}
		clear();

	}

	@Override
	public void pause() {
		paused = true;

	}

	@Override
	public void resume() {
		paused = false;

	}

	@Override
	public void stop() {
		// Pausing first stops tickers from advancing; then every drawable is set back to its first
		// frame and its view is redrawn.
		pause();
		synchronized (texts) {
			if (texts != null) {
				for (AnimatedText text : texts) {
					if (text.frames != null) {
						for (AnimationDrawable drawable : text.frames) {
							drawable.selectDrawable(0);
							text.view.postInvalidate();
						}
					}
				}
			}
		}
	}

	private void waitForSignal() {

		synchronized (lock) {
			try {
				// Looping on the flag tolerates spurious wakeups; the flag is cleared on exit,
				// including after an interrupt, so one notify releases one wait.
				while (!signalled) {
					lock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			signalled = false;
		}
	}

	private void notifySignal() {

		synchronized (lock) {
			signalled = true;
			lock.notify();
		}
	}

	private class AnimationThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (running) {
				waitForSignal();
				synchronized (texts) {
					// Trims the oldest additions down to MAX_CACHED_TEXTS; for example, 12 texts
					// lose indices 0 and 1.
					while (texts.size() > MAX_CACHED_TEXTS) {
						texts.remove(0);
					}
					// Walks from newest to oldest; only texts whose frames are still null are
					// scanned, so each text is set up once.
					for (int i = texts.size() - 1; i > -1; i--) {
						AnimatedText text = texts.get(i);
						ImageSpan[] imagespans = text.spanned.getSpans(0,
								text.spanned.length(), ImageSpan.class);
						if (imagespans != null) {
							if (text.frames == null) {
								// the span source holds a string resource id naming the image
								for (ImageSpan span : imagespans) {
									String src = span.getSource();
									// The span source must parse as an integer resource id, and
									// the image counts only if that string ends in .gif and the
									// span's drawable is an AnimationDrawable.
									if (!TextUtils.isEmpty(src)
											&& resources.getString(
													Integer.valueOf(src))
													.endsWith(".gif")) {
										Drawable drawable = span.getDrawable();
										if (drawable != null
												&& drawable instanceof AnimationDrawable) {
											AnimationDrawable d = (AnimationDrawable) drawable;
											text.addFrame(d);
										}
									}
								}
								// A ticker starts only when at least one animated drawable was
								// found; otherwise frames stays null and the text is rescanned on
								// the next wake-up.
								if (text.frames != null
										&& !text.frames.isEmpty()) {
									FrameTicker ticker = new FrameTicker(text,
											" Name: " + text.name);
									ticker.start();
									text.animationThread = ticker;
									frameThreads.add(ticker);
									// Interrupting the oldest tickers beyond the cap clears their
									// running flag, so their loops end.
									while (frameThreads.size() > MAX_CACHED_TEXTS) {
										FrameTicker o = frameThreads.remove(0);
										o.interrupt();
									}
								}
							} else {
								// Texts already set up are only checked; a dead ticker is logged,
								// not restarted.
								if (!text.frames.isEmpty()
										&& !text.animationThread.isAlive()) {
									Logger.d(TAG, (text.name
											+ ": not Alive, text: " + text.spanned));
								}
							}
						}
					}
				}
			}

		}

		/**
		 * Cleared by interrupt and set again by start; the run loop exits once it is false.
		 */
		public boolean running = true;

		@Override
		public void interrupt() {
			running = false;
			super.interrupt();
		}

		@Override
		public synchronized void start() {
			running = true;
			super.start();
		}
	}

	private class FrameTicker extends Thread {
		public boolean running = true;
		private AnimatedText text;

		public FrameTicker(AnimatedText text, String name) {
			super(name);
			this.text = text;
		}

		@Override
		public void run() {
			super.run();

			// An interrupt during sleep is swallowed here; interrupt() has already cleared
			// running, so the loop ends after this pass.
			while (running) {
				try {
					Thread.sleep(FRAME_DELAY_MS);
				} catch (InterruptedException e) {
					// the loop re-checks running
				}
				if (!paused) {
					if (text != null && text.frames != null) {
						for (AnimationDrawable drawable : text.frames) {
							int numFrames = drawable.getNumberOfFrames();
							for (int i = 0; i < numFrames; i++) {
								// Finds the frame currently shown and selects the next one,
								// wrapping after the last; with 3 frames, frame 2 goes to 0.
								if (drawable.getCurrent() == drawable
										.getFrame(i)) {
									i++;
									if (i == numFrames) {
										i = 0;
									}
									drawable.selectDrawable(i);
									break;
								}
							}
						}
						// postInvalidate may be called from this background thread; the view
						// redraws on its UI thread.
						text.view.postInvalidate();
					}
				} else {
					// While paused, the ticker still wakes every FRAME_DELAY_MS but skips
					// advancing and redrawing.
					yield();
				}
			}
		}

		@Override
		public void interrupt() {
			running = false;
			super.interrupt();
		}

		@Override
		public synchronized void start() {
			running = true;
			super.start();
		}
	}

	public static class AnimatedText {
		private Spanned spanned;
		private View view;
		private Vector<AnimationDrawable> frames;
		/**
		 * The FrameTicker driving this text, set by the animation thread and checked for liveness
		 * on later passes.
		 */
		public Thread animationThread;
		private String name;

		public AnimatedText(String name, View view, Spanned spanned) {
			this.view = view;
			this.spanned = spanned;
			this.name = name;
		}

		/**
		 * The list is created lazily, so frames stays null until the first animated drawable is
		 * added.
		 */
		public void addFrame(AnimationDrawable drawable) {
			if (frames == null) {
				frames = new Vector<AnimationDrawable>();
			}
			frames.add(drawable);
		}

	}
}
