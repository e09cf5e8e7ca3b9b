/*
 * Waits three seconds, then asks the Wi-Fi manager to scan; the finally block clears the helper's
 * pendingScan even if the sleep is interrupted.
 */
package net.dx.cye.helper;

class DelayedScanTask implements Runnable {

	final HotspotEvents.ScanHelper owner;

	DelayedScanTask(HotspotEvents.ScanHelper helper) {
		owner = helper;
	}

	@Override
	public void run() {
		try {
			Thread.sleep(3000L);
			owner.hotspotEvents.wifiManager.startScan();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			owner.pendingScan = null;
		}
	}
}
