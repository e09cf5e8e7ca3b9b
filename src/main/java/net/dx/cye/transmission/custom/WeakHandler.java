/*
 * Handler that forwards messages to a Listener callback only while a weakly held listener object
 * is still reachable. Only the Object constructor sets that reference, so handleMessage never
 * forwards for handlers built with the other constructors, and setCallback must be called before
 * messages arrive.
 */
package net.dx.cye.transmission.custom;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class WeakHandler extends Handler {

	private WeakReference<Object> listener = null;
	private Listener callback = null;

	public WeakHandler(Handler.Callback callback) {
		super(callback);

	}

	public WeakHandler(Looper looper) {
		super(looper);

	}

	public WeakHandler(Looper looper, Callback callback) {
		super(looper, callback);

	}

	/**
	 * Uses the no-argument Handler constructor, so it binds to the calling thread's Looper.
	 */
	public WeakHandler(Object listener) {

		this.listener = new WeakReference<Object>(listener);
	}

	@Override
	public void handleMessage(Message m) {
		// Once the listener object has been garbage-collected, messages are dropped without
		// notice.
		if (listener != null && listener.get() != null && callback != null) {
			callback.handle(m);
		}

	}

	public interface Listener {
		public void handle(Message m);
	}

	public void setCallback(Listener listener) {
		this.callback = listener;

	}

}
