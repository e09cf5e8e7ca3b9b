package net.dx.portal;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

import net.dx.cye.helper.RoomManage;
import net.dorrovo.net.NetUtil;
import net.talrolor.utils.Logger;

/**
 * The captive portal of the free-flow hotspot: a phone on this hotspot that opens any web page is
 * sent to the web port, where it can download the app.
 */
public class FreeflowHelper implements Runnable {
	private static final String TAG = FreeflowHelper.class.getSimpleName();
	/** Browsers ask port 80 first; the portal answers there. */
	public static final int PORTAL_PORT = 80;

	private static FreeflowHelper instance;
	private ServerSocket serverSocket;

	public static synchronized FreeflowHelper getInstance(Context context) {
		if (instance == null) {
			instance = new FreeflowHelper();
		}
		return instance;
	}

	public void start() {
		startCaptivePortal();
	}

	public void stop() {
		stopCaptivePortal();
	}

	public synchronized void startCaptivePortal() {
		if (serverSocket != null) {
			return;
		}
		try {
			serverSocket = new ServerSocket(PORTAL_PORT);
		} catch (IOException e) {
			Logger.warn(TAG, "captive portal not started: " + e);
			return;
		}
		new Thread(this, TAG).start();
	}

	public synchronized void stopCaptivePortal() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				Logger.logException(e);
			}
			serverSocket = null;
		}
	}

	/**
	 * Answers every request with a redirect to the web port of the hotspot.
	 */
	@Override
	public void run() {
		ServerSocket server = serverSocket;
		String location = String.format(Locale.US, "http://%s:%d/", RoomManage.hotspotIp, NetUtil.getWebPort());
		while (server != null && !server.isClosed()) {
			Socket socket = null;
			try {
				socket = server.accept();
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				reader.readLine();
				OutputStream out = socket.getOutputStream();
				out.write(("HTTP/1.1 302 Found\r\nLocation: " + location
						+ "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
				out.flush();
				socket.close();
			} catch (IOException e) {
				Logger.debug(TAG, "captive portal: " + e);
			} finally {
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						Logger.debug(TAG, "captive portal: " + e);
					}
				}
			}
		}
	}
}
