/*
 * Sleeps about one second, then ends the whole process with System.exit(0). BaseActivity starts it
 * when recreated from saved state.
 */
package net.dx.widget.base;

class ExitThread extends Thread {

	final BaseActivity activity;

	ExitThread(BaseActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		System.exit(0);
		super.run();
	}
}
