/*
 * Shows a short exit toast from a background thread, preparing a Looper first because Toast needs
 * one.
 */
package net.dx.groupshare;

import android.os.Looper;
import android.widget.Toast;

class ExitToastThread extends Thread {
	final AppRuntime owner;

	ExitToastThread(AppRuntime owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		Looper.prepare();
		Toast.makeText(owner.context, "程序开个小差，即将离开！", Toast.LENGTH_SHORT).show();
		Looper.loop();
	}
}
