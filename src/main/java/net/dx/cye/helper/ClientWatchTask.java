/*
 * Polls the owner's hotspot each time the timer fires and tracks its clients by MAC address in
 * clients, reporting each newly reachable address once as joined; when the hotspot is off, each
 * run reports that to the owner instead.
 */
package net.dx.cye.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TimerTask;

import net.talrolor.utils.ZWifiApUtil;
import net.talrolor.utils.Logger;

class ClientWatchTask extends TimerTask {

	Map<String, ZWifiApUtil.ClientScanResult> clients = new HashMap<String, ZWifiApUtil.ClientScanResult>();
	final HotspotEvents owner;

	ClientWatchTask(HotspotEvents events) {
		owner = events;
	}

	@Override
	public void run() {
		if (owner.apUtil
				.isWifiApEnabled()) {
			ArrayList<ZWifiApUtil.ClientScanResult> cr = owner.apUtil.getClientList(false);
			if (cr != null) {
				for (ZWifiApUtil.ClientScanResult c : cr) {
					if (c.reachable) {
						ZWifiApUtil.ClientScanResult client = (ZWifiApUtil.ClientScanResult) clients
								.get(c.macAddress);
						if (client == null) {
							Logger.d(HotspotEvents.TAG, "上线====>"
									+ c.toString());
							owner.onClientChanged(true, c);
						}
						c.index = 0;
						clients.put(c.macAddress, c);
					} else {
						ZWifiApUtil.ClientScanResult client = (ZWifiApUtil.ClientScanResult) clients
								.get(c.macAddress);
						if (client != null) {
							client.index++;
							// index counts unreachable runs since the client was last stored, and
							// the reachable branch resets it to 0. The client is dropped and
							// reported as gone on the 16th miss in a row, e.g. index 15 becomes
							// 16.
							if (client.index > 15) {
								clients.remove(c.macAddress);
								Logger.d(HotspotEvents.TAG, "离开====>"
										+ c.toString());
								owner.onClientChanged(false, c);
							}
						}
					}
				}

			}
		} else
			owner.onApDisabled();
	}
}
