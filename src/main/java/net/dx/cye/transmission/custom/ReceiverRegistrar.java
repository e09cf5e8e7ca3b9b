/*
 * Wraps one BroadcastReceiver and forwards every broadcast it gets to a ReceiverCallback. The
 * registered flag turns a second register or unregister call into a no-op, and the receiver is
 * registered as not exported, so broadcasts from other apps do not reach it.
 */
package net.dx.cye.transmission.custom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Intent注册
 * 
 */
public class ReceiverRegistrar {
	private InternalReceiver receiver = new InternalReceiver();
	private Context context = null;
	private boolean registered = false;
	private ReceiverCallback callback;

	private class InternalReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context paramContext, Intent paramIntent) {
			// A callback must be set before a broadcast arrives; the one-argument constructor
			// leaves it null.
			callback.onReceive(paramContext, paramIntent);
		}
	}

	public ReceiverRegistrar(Context context) {
		this.context = context;
	}

	public ReceiverRegistrar(Context context, ReceiverCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public void register(IntentFilter filter) {
		if (!registered) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			registered = true;
		}
	}

	public void unregister() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}

	public void setCallback(ReceiverCallback callback) {
		this.callback = callback;
	}

	public interface ReceiverCallback {
		void onReceive(Context context,Intent intent);
	}
}
