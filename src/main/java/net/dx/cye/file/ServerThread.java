/*
 * Creates FileManager's server socket on port 27248 when none exists yet, then serves it on this
 * thread; a bind failure is logged and the thread ends.
 */
package net.dx.cye.file;

import java.io.IOException;
import java.net.ServerSocket;

import net.talrolor.utils.Logger;

class ServerThread extends Thread {
	final FileManager fileManager;

	ServerThread(FileManager filemanager) {
		super();
		this.fileManager = filemanager;
	}

	public void run() {
		if (fileManager.serverSocket == null)
			try {
				fileManager.serverSocket = new ServerSocket(27248);
			} catch (IOException e) {
				Logger.warn(FileManager.TAG, e.toString());
				return;
			}
		fileManager.serveSocket(fileManager.serverSocket);
		super.run();
	}
}
