/*
 * Keeps one long-lived sh or su process and feeds commands to its stdin, reading stdout until a
 * unique marker line ends each command's output. openShell starts the process if needed and runs
 * id to set hasRoot. exec runs a command, collects its lines before the marker, then asks the
 * shell for the saved exit status behind a second marker. On an exception the process is destroyed
 * and nulled, so the next call starts a fresh shell.
 */
package net.talrolor.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.UUID;

public class ShellUtil {
	private class ShellMarker {
		String markerCommand;
		String markerId;

		/**
		 * A new random UUID per command keeps stale output from matching the marker: "id" is sent
		 * as "id; echo <uuid>\n".
		 */
		String newMarkerCommand() {
			markerId = UUID.randomUUID().toString();
			markerCommand = "; echo " + markerId + "\n";
			return markerCommand;
		}

		boolean isMarker(String line) {
			return line.equals(markerId);
		}
	}

	public static class ShellResult {
		public boolean success = false;
		public String output = "";
		public int exitCode = -1;
	}

	final String tag = "ZShellUtil";
	private Process process = null;
	private ShellMarker marker = new ShellMarker();
	private OutputStream stdin = null;
	private InputStream stdout = null;
	private BufferedReader reader = null;
	private boolean rootRequested = false;
	private boolean hasRoot = false;

	public ShellUtil(boolean requestRoot) {
		rootRequested = requestRoot;
	}

	public boolean isRunning() {
		return process != null;
	}

	private void openShell() throws Exception {
		if (process == null) {
			Log.info(tag, "shell start...");
			String command = rootRequested ? "su" : "sh";
			process = Runtime.getRuntime().exec(command);
			stdin = process.getOutputStream();
			stdout = process.getInputStream();
			reader = new BufferedReader(new InputStreamReader(stdout));

			// Sets the library search path for every later command in this shell.
			stdin.write("export LD_LIBRARY_PATH=/vendor/lib:/system/lib\n"
					.getBytes());
		}

		// check for root
		hasRoot = false;
		String cmd = "id";
		stdin.write((cmd + marker.newMarkerCommand()).getBytes());
		stdin.flush();
		for (String line; (line = reader.readLine()) != null;) {
			if (marker.isMarker(line)) {
				break;
			}
			// Output of id starting with "uid=0(root)" means the shell runs as root.
			if (line.startsWith("uid=0(root)")) {
				hasRoot = true;
			}
		}
		Log.info(tag, "hasRoot = " + hasRoot);
	}

	public boolean hasRootPermission() {
		// The first call with root requested opens the shell lazily through requestRoot.
		if (rootRequested && process == null) {
			return requestRoot();
		}
		return hasRoot;
	}

	/**
	 * open a root shell if root was requested; the shell is closed again
	 * when root is not granted
	 */
	public boolean requestRoot() {
		if (rootRequested) {
			Log.info(tag, "requestRoot");
			try {
				openShell();
			} catch (Exception ex) {
				if (process != null) {
					process.destroy();
				}
				process = null;
			}
			// A shell without root is closed again, so requestRoot leaves a process open only when
			// root was granted.
			if (!hasRoot) {
				closeShell();
			}
		}
		return hasRoot;
	}

	/**
	 * execute shell command line
	 */
	public synchronized ShellResult exec(String cmd) {
		ShellResult r = new ShellResult();

		try {
			openShell();
			// With root requested but not granted, the result keeps success false, empty output
			// and exitCode -1.
			if (!hasRoot && rootRequested) {
				Log.error(tag, "no permission for -> " + cmd);
				return r;
			}

			Log.info(tag, "executing -> " + cmd);
			// execute cmd
			StringBuilder out = new StringBuilder();
			// $? is saved right after the command so the marker echo cannot overwrite it: "ls /x"
			// becomes "ls /x; __exit_status=$?; echo <uuid>\n".
			stdin.write((cmd + "; __exit_status=$?" + marker.newMarkerCommand()).getBytes());
			stdin.flush();
			for (String line; (line = reader.readLine()) != null;) {
				if (marker.isMarker(line)) {
					break;
				}
				Log.info(tag, line);
				out.append(line);
				out.append('\n');
			}
			// append exit status
			stdin.write(("echo $__exit_status" + marker.newMarkerCommand()).getBytes());
			stdin.flush();
			for (String line; (line = reader.readLine()) != null;) {
				if (marker.isMarker(line)) {
					break;
				}
				// A non-numeric line throws NumberFormatException, which the catch handles by
				// destroying the shell.
				r.exitCode = Integer.parseInt(line);
			}

			r.output = out.toString();
			r.success = true;
		} catch (Exception ex) {
			if (process != null) {
				process.destroy();
			}
			process = null;
		}
		return r;
	}

	/**
	 * Asks the shell to exit and waits for it; any error is ignored, and process is cleared either
	 * way.
	 */
	public synchronized void closeShell() {
		if (process != null) {
			try {
				stdin.write("exit\n".getBytes());
				stdin.close();
				stdout.close();
				process.waitFor();
				Log.info(tag, "shell quit.");
			} catch (Exception ex) {

			}
			process = null;
		}
	}
}
