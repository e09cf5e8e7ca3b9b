/*
 * Background thread that runs PkgInstaller's blocking task loop until the installer quits.
 */
package net.talrolor.utils;

class InstallThread extends Thread {
	final PkgInstaller installer;
	
	InstallThread(PkgInstaller installer) {
		super();
		this.installer = installer;
	}

	@Override
	public void run() {
		installer.runTaskLoop();
	}
}
