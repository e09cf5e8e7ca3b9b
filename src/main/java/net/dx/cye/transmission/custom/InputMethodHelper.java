/*
 * Wraps the system input method manager to show the soft keyboard after a short delay, hide it,
 * report whether input is active and send synthetic key presses to a view. scheduleShowKeyboard
 * cancels any pending show request before posting a new one, so rapid calls collapse into a single
 * show 100 ms after the last call. sendKey caches the InputConnection of the last view it targeted
 * and rebuilds it only when a different view is passed.
 */
package net.dx.cye.transmission.custom;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

public class InputMethodHelper {

	private InputMethodManager inputMethodManager;
	private InputConnection inputConnection;
	private Handler handler;
	private ShowKeyboardTask showKeyboardTask;
	private Context context;
	private View view;

	public InputMethodHelper(Context context) {
		super();
		this.context = context;
		// The no-argument Handler binds to the constructing thread's Looper, so this helper must
		// be built on a thread that has one, such as the UI thread.
		handler = new Handler();
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		showKeyboardTask = new ShowKeyboardTask();
	}

	public void scheduleShowKeyboard(View view) {
		// Only one show task object exists, so removing it first keeps a single pending post, and
		// the view from the latest call is the one shown.
		handler.removeCallbacks(showKeyboardTask);
		showKeyboardTask.setView(view);
		showKeyboardTask.state = showKeyboardTask.STATE_SHOW;
		handler.postDelayed(showKeyboardTask, 100);
	}

	public void hideKeyboard(View view) {
		inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public boolean isKeyboardShown(View view) {
		// The first isActive() call takes no view, so this is true whenever any view is active in
		// the input method; the view argument matters only when that is false.
		return inputMethodManager.isActive() || inputMethodManager.isActive(view);
	}

	public void sendKey(View view, int keyCode) {

		// The connection is reused while the same view is targeted; the EditorInfo the view fills
		// in is not kept.
		if (inputConnection == null || this.view != view) {
			this.view = view;
			inputConnection = this.view.onCreateInputConnection(new EditorInfo());
		}

		long eventTime = SystemClock.uptimeMillis();

		// Both events share eventTime as their down time, and the up event gets a fresh event
		// time, so together they form one complete key press.
		inputConnection.sendKeyEvent(new KeyEvent(eventTime, eventTime,
				KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 0,
				KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE));
		inputConnection.sendKeyEvent(new KeyEvent(SystemClock
				.uptimeMillis(), eventTime, KeyEvent.ACTION_UP, keyCode, 0,
				0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD
						| KeyEvent.FLAG_KEEP_TOUCH_MODE));
	}

	private class ShowKeyboardTask implements Runnable {
		public final int STATE_SHOW = 0;
		public int state = STATE_SHOW;
		private View view;

		@Override
		public void run() {
			switch (state) {
			case STATE_SHOW: {
				if (view != null) {
					// toggleSoftInput is followed by showSoftInput on the stored view, both with
					// the forced flag.
					inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
					inputMethodManager.showSoftInput(view,
							InputMethodManager.SHOW_FORCED);
				}
				break;
			}
			default:
				break;
			}
		}

		public void setView(View view) {
			this.view = view;
		}

	}
}
