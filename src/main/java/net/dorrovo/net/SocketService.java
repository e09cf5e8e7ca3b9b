/*
 * Android Service that starts three listener threads when it is created. Each listener opens a
 * ServerSocket on its own port taken from NetUtil, and passes every accepted connection to a new
 * HttpSocket or WebHttpSocket thread along with a new per-connection NetUtil. The main listener
 * also acquires a Wi-Fi lock, which its shutdown releases. Listeners post codes to a WeakHandler
 * whose callback, handle, only logs them. onDestroy calls shutdown on each listener, which clears
 * its running flag and closes its socket so that a blocked accept ends.
 */
package net.dorrovo.net;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Message;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import net.dx.cye.transmission.custom.WeakHandler;
import net.talrolor.utils.Logger;
import net.talrolor.utils.ZPackageHelper;

public class SocketService extends Service implements WeakHandler.Listener {
	public static final String SERVICE_NAME = "net.dx.cye.transmission.net.SocketService";
	/**
	 * Codes that the listeners post to messageHandler. MSG_START_WEB has no case in handle and
	 * falls through to default.
	 */
	public static final int MSG_START_MAIN = 0x00000,

	MSG_STOP_MAIN = 0x00001,

	MSG_START_WEB = 0x00003;

	private static final String TAG = "SocketService";

	private MainServerThread mainThread;
	private WebServerThread webThread;
	private ApServerThread apThread;
	private ShareDataSource shareConfig;

	private Context appContext;

	private WeakHandler messageHandler;

	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug(TAG, "onBind()");
		// Returning null means clients cannot bind to this service; it can only be started.
		return null;
	}

	@Override
	public void onCreate() {
		Logger.debug(TAG, "onCreate()");

		appContext = getApplicationContext();

		messageHandler = new WeakHandler(this);
		messageHandler.setCallback(this);

		shareConfig = ShareDataSource.getInstance(appContext);

		if (mainThread == null) {
			mainThread = new MainServerThread();
		}
		mainThread.start();

		if (webThread == null) {
			webThread = new WebServerThread();
		}
		webThread.start();

		if (apThread == null) {
			apThread = new ApServerThread();
		}
		apThread.start();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		Logger.debug(TAG, "onDestroy()");

		// Each shutdown closes only its listener's server socket. The service keeps no reference
		// to connection threads that are already running.
		if (mainThread != null) {
			mainThread.shutdown();
		}
		if (webThread != null) {
			webThread.shutdown();
		}
		if (apThread != null) {
			apThread.shutdown();
		}
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		Logger.debug(TAG, "onLowMemory()");
		super.onLowMemory();
	}

	@Override
	public void onRebind(Intent intent) {
		Logger.debug(TAG, "onRebind()");
		super.onRebind(intent);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Logger.debug(TAG, "onStart()");
		super.onStart(intent, startId);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.debug(TAG, "onStartCommand()");
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	@SuppressLint("NewApi")
	public void onTrimMemory(int level) {
		Logger.debug(TAG, "onTrimMemory()");
		super.onTrimMemory(level);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Logger.debug(TAG, "onUnbind()");
		return super.onUnbind(intent);
	}

	private void startMainThread() {
		messageHandler.obtainMessage(MSG_START_MAIN).sendToTarget();
	}

	private void stopMainThread() {
		messageHandler.obtainMessage(MSG_STOP_MAIN).sendToTarget();
	}

	private void notifyWebStart() {
		messageHandler.obtainMessage(MSG_START_WEB).sendToTarget();
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case MSG_START_MAIN:
			Logger.debug(TAG, "start main socket thread");
			break;
		case MSG_STOP_MAIN:
			Logger.debug(TAG, "stop main socket thread");
			break;
		default:
			break;
		}
	}

	/**
	 * Listens on NetUtil.getMainPort. Unlike the other two listeners, it acquires a full-mode
	 * Wi-Fi lock before opening its socket and releases that lock in shutdown.
	 */
	private class MainServerThread extends Thread {
		private volatile boolean running = true;
		private ServerSocket serverSocket;
		private int port;
		private WifiManager.WifiLock wifiLock;
		private String version = "V1.0.0";
		private int backlog;

		public MainServerThread() {
			running = true;
			port = NetUtil.getMainPort();
			backlog = NetUtil.getBacklog();
		}

		/**
		 * This is synchronized with the checks in run. If shutdown comes before run takes the lock
		 * or the socket, run sees running as false and backs out; if it comes after, shutdown
		 * releases the lock and closes the socket. The close makes a blocked accept throw, and the
		 * loop then ends without the dropped-connection warning because running is already false.
		 */
		public synchronized void shutdown() {
			stopMainThread();
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
			if (running) {
				running = false;
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (IOException e) {
						Logger.error(TAG, "Error stoping server thread: " + e.toString());
					}
				}
			}
		}

		@Override
		public void run() {
			super.run();
			synchronized (this) {
				if (!running) {
					return;
				}
				if (wifiLock == null || !wifiLock.isHeld()) {
					WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
					wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "servdroid_wifilock");
					// The lock is not reference-counted, so the single release in shutdown frees
					// it no matter how often acquire was called.
					wifiLock.setReferenceCounted(false);
					wifiLock.acquire();
				}
			}
			// Ports up to and including 1024 make this thread throw before any socket opens. For
			// example, 1024 throws and 1025 goes on.
			if (port <= 1024) {
				throw new NumberFormatException("in main socket thread, port < 1024 , prot: " + port);
			}
			try {
				// backlog limits how many pending connections can queue before accept takes them.
				serverSocket = new ServerSocket(port, backlog);
				synchronized (this) {
					// Handles a shutdown that ran while serverSocket was still null and so had
					// nothing to close.
					if (!running) {
						serverSocket.close();
						return;
					}
				}
			} catch (IOException e) {
				Logger.error(TAG, "Error new ServerSocket : " + e.toString());
				return;
			}

			startMainThread();

			// running is volatile, so this loop sees the flag that shutdown clears from another
			// thread.
			while (running) {
				Socket socket;
				try {
					Logger.debug(TAG, ".........................server accpet client.........................");
					socket = serverSocket.accept();
				} catch (IOException e) {
					// After shutdown, an accept failure is expected and is not logged; otherwise
					// it is logged. Either way the listener exits rather than retrying.
					if (running) {
						Logger.error(TAG, "Warning! One connection has been droped! mPort: " + port);
					}
					return;
				}
				Logger.debug(TAG, "New connection accepted , ip: " + socket.getInetAddress() + "  port: " + socket.getPort());

				notifyWebStart();

				// Each connection gets its own NetUtil, built from this listener's port.
				NetUtil netUtil = new NetUtil(port);

				new HttpSocket(socket, netUtil, version, shareConfig, appContext).start();
			}
		}

	}

	/**
	 * Runs the same accept loop as the main listener on NetUtil.getApPort, but with no Wi-Fi lock.
	 * Each per-connection NetUtil also carries this app's installed source path, which is looked
	 * up once before the loop.
	 */
	private class ApServerThread extends Thread {
		private volatile boolean running = true;
		private ServerSocket serverSocket;
		private int port;
		private String version = "V1.0.0";
		private int backlog;

		public ApServerThread() {
			running = true;
			port = NetUtil.getApPort();
			backlog = NetUtil.getBacklog();
		}

		public synchronized void shutdown() {
			// Posts the same stop code as the main listener, and handle only logs it.
			stopMainThread();
			if (running) {
				running = false;
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (IOException e) {
						Logger.error(TAG, "Error stoping server thread: " + e.toString());
					}
				}
			}
		}

		@Override
		public void run() {
			super.run();
			if (port <= 1024) {
				throw new NumberFormatException("in Ap socket thread, port < 1024 , prot: " + port);
			}
			try {
				serverSocket = new ServerSocket(port, backlog);
				synchronized (this) {
					if (!running) {
						serverSocket.close();
						return;
					}
				}
			} catch (IOException e) {
				Logger.error(TAG, "Error Ap ServerSocket : " + e.toString());
				return;
			}

			startMainThread();
			String myPath = ZPackageHelper.getInstance(appContext).getSourceDir(appContext.getPackageName());
			Logger.debug(TAG, "my app path " + myPath);

			while (running) {
				Socket socket;
				try {
					Logger.debug(TAG, ".........................server accpet Ap client.........................");
					socket = serverSocket.accept();
				} catch (IOException e) {
					if (running) {
						Logger.error(TAG, "Warning! One connection has been droped! mPort: " + port);
					}
					return;
				}
				Logger.debug(TAG, "New Ap connection accepted , ip: " + socket.getInetAddress() + "  port: " + socket.getPort());

				notifyWebStart();

				NetUtil netUtil = new NetUtil(port);
				netUtil.setAppPath(myPath);

				new HttpSocket(socket, netUtil, version, shareConfig, appContext).start();
			}
		}

	}

	/**
	 * Serves NetUtil.getWebPort in the same way as the AP listener, but hands connections to
	 * WebHttpSocket instead of HttpSocket.
	 */
	private class WebServerThread extends Thread {
		private volatile boolean running = true;
		private ServerSocket serverSocket;
		private int port;
		private String version = "V1.0.0";
		private int backlog;

		public WebServerThread() {
			running = true;
			port = NetUtil.getWebPort();
			backlog = NetUtil.getBacklog();
		}

		public synchronized void shutdown() {
			stopMainThread();
			if (running) {
				running = false;
				if (serverSocket != null) {
					try {
						serverSocket.close();
					} catch (IOException e) {
						Logger.error(TAG, "Error stoping server thread: " + e.toString());
					}
				}
			}
		}

		@Override
		public void run() {
			super.run();
			if (port <= 1024) {
				throw new NumberFormatException("in main socket thread, port < 1024 , prot: " + port);
			}
			try {
				serverSocket = new ServerSocket(port, backlog);
				synchronized (this) {
					if (!running) {
						serverSocket.close();
						return;
					}
				}
			} catch (IOException e) {
				Logger.error(TAG, "Error new web ServerSocket : " + e.toString());
				return;
			}

			startMainThread();
			String myPath = ZPackageHelper.getInstance(appContext).getSourceDir(appContext.getPackageName());
			Logger.warn(TAG, "my app path " + myPath);

			while (running) {
				Socket socket;
				try {
					Logger.debug(TAG, ".........................server accpet web client.........................");
					socket = serverSocket.accept();
				} catch (IOException e) {
					if (running) {
						Logger.error(TAG, "Warning! One connection has been droped! mPort: " + port);
					}
					return;
				}
				Logger.debug(TAG, "New web connection accepted , ip: " + socket.getInetAddress() + "  port: " + socket.getPort());

				notifyWebStart();

				NetUtil netUtil = new NetUtil(port);
				netUtil.setAppPath(myPath);

				new WebHttpSocket(socket, netUtil, version, shareConfig, appContext).start();
			}
		}
	}

}
