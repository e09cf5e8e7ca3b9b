/*
 * Watches a content URI, including URIs below it, and forwards change events to a ChangeListener.
 * register must run before unregister, since it creates the resolver, the WeakHandler and the
 * observer that unregister uses. The observer is built on that handler, and the handler's own
 * messages are only logged.
 */
package net.dx.cye.transmission.custom;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import net.talrolor.utils.Logger;

/**
 * 监测资源改变
 * 
 */
public class ContentWatcher implements WeakHandler.Listener {
	private static final String TAG = ContentWatcher.class.getSimpleName();
	private Context context;
	private Uri uri;
	private ContentResolver resolver;
	private SelfObserver observer;
	private WeakHandler handler;
	private ChangeListener listener;

	private class SelfObserver extends ContentObserver {

		public SelfObserver(Handler handler) {
			super(handler);
		}

		@Override
		public boolean deliverSelfNotifications() {
			Logger.debug(TAG, "deliverSelfNotifications: ");
			return super.deliverSelfNotifications();
		}

		@SuppressLint("NewApi")
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// The platform's ContentObserver forwards this call to the single-argument onChange,
			// which is where the listener is notified.
			super.onChange(selfChange, uri);
			Logger.debug(TAG, "selfChange: " + selfChange + " \\ uri: " + uri);
		}

		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			Logger.debug(TAG, "selfChange: " + selfChange);
			if (listener != null) {
				listener.onChange(selfChange);
			}
		}
	}

	public ContentWatcher(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	public void register() {
		handler = new WeakHandler(this);
		handler.setCallback(this);
		resolver = context.getContentResolver();
		observer = new SelfObserver(handler);
		// true asks for notifications for descendant URIs as well.
		resolver.registerContentObserver(uri, true, observer);
	}

	public void unregister() {
		resolver.unregisterContentObserver(observer);
	}

	@Override
	public void handle(Message message) {
		Logger.debug(TAG, "msg: " + message.what);
	}

	public void setListener(ChangeListener listener) {
		this.listener = listener;
	}

	public interface ChangeListener {
		public void onChange(boolean selfChange);
	}
}
