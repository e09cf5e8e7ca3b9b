/*
 * Runs work off the main thread through a private AsyncTask: execute wraps a code and its
 * arguments, then onStart, onWork (on the background thread) and onFinish are called in turn with
 * that same pair, so one subclass can tell several jobs apart by code.
 */
package net.dx.cye.transmission.custom;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Build;

public class AsyncRunner {
	private class BackgroundTask extends AsyncTask<Void, Void, Boolean> {
		private int code = -1;
		private Object[] args;

		public <T> BackgroundTask(int code, Object... args) {
			this.code = code;
			this.args = args;
		}

		@Override
		protected void onPreExecute() {
			onStart(code, args);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return runInBackground(params);
		}

		protected Boolean runInBackground(Void... params) {
			onWork(code, args);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onResult(result);
		}

		protected void onResult(Boolean result) {
			onFinish(code, args);
		}
	}

	public void onStart(int code, Object... args) {
	}

	public void onWork(int code, Object... args) {
	}

	public void onFinish(int code, Object... args) {
	}

	@SuppressLint("NewApi")
	public void execute(int code, Object... args) {
		BackgroundTask task = new BackgroundTask(code, args);
		// From API 14 tasks go to the shared thread pool so several can run in parallel; older
		// platforms use the plain execute.
		if (Build.VERSION.SDK_INT >= 14)
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		else
			task.execute();
	}
}
