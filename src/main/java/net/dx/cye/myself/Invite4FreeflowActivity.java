/*
 * Shows how a friend can fetch the app from this phone over its own network, switching between
 * three panels: an initial offer to create a hotspot, a progress panel, and a success panel with
 * the network name and a web address. onCreate chooses the panel from the current hotspot state or
 * from a network saved in the invite bundle. A button tap starts the hotspot, and onApStateChanged
 * later moves to success or back to the initial panel.
 */
package net.dx.cye.myself;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.helper.HotspotEvents;
import net.dx.cye.helper.RoomManage;
import net.dorrovo.net.NetUtil;
import net.talrolor.utils.ZWifiApUtil;

/**
 * Free-flow invite: a friend without the app joins this phone's network and downloads the app
 * from it in a browser, at the web port. Without a network the screen offers to create the
 * hotspot first.
 */
public class Invite4FreeflowActivity extends BaseActivity implements View.OnClickListener,
		HotspotEvents.JoinCallback {
	private View initialView;
	private View procedureView;
	private View succeedView;
	private TextView ssidText;
	private TextView addressText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_freeflow);
		setTopBar(R.string.invite_free, 0);

		initialView = findViewById(R.id.ay_invite_freeflow_view_initial);
		procedureView = findViewById(R.id.ay_invite_freeflow_view_procedure);
		succeedView = findViewById(R.id.ay_invite_freeflow_view_succeed);
		ssidText = (TextView) findViewById(R.id.ay_invite_freeflow_tv_ssid);
		addressText = (TextView) findViewById(R.id.ay_invite_freeflow_tv_address);
		findViewById(R.id.ay_invite_freeflow_btn_opt).setOnClickListener(this);

		// With a hotspot already on, the live network name and RoomManage.hotspotIp are shown with
		// the unlocked icon.
		if (appHelper.isApEnabled()) {
			showSucceed(appHelper.getWifiName(), RoomManage.hotspotIp, false);
		} else {
			// Otherwise a network saved in the invite bundle is reused; with no saved network name
			// the initial panel is shown.
			Bundle home = appHelper.getInviteBundle();
			String ssid = home.getString("key_invite_free_flow_ssid");
			if (TextUtils.isEmpty(ssid)) {
				showView(initialView);
			} else {
				showSucceed(ssid, home.getString("key_invite_free_flow_ip"),
						home.getBoolean("key_invite_free_flow_is_lock"));
			}
		}
	}

	/**
	 * Exactly one of the three panels is visible afterwards; passing any other view hides all
	 * three.
	 */
	private void showView(View shown) {
		initialView.setVisibility(shown == initialView ? View.VISIBLE : View.GONE);
		procedureView.setVisibility(shown == procedureView ? View.VISIBLE : View.GONE);
		succeedView.setVisibility(shown == succeedView ? View.VISIBLE : View.GONE);
	}

	private void showSucceed(String ssid, String ip, boolean isLock) {
		ssidText.setText(ssid);
		ssidText.setCompoundDrawablesWithIntrinsicBounds(0, 0, isLock ? R.drawable.invite_freeflow_wlan_lock_tag
				: R.drawable.invite_freeflow_wlan_tag, 0);
		String address = String.format(Locale.US, "http://%s:%d", ip, NetUtil.getWebPort());
		addressText.setText(String.format(getString(R.string.invite_free_flow_create_network_hint_address_format), address));
		showView(succeedView);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ay_invite_freeflow_btn_opt:
			// The progress panel is shown before createAp, and this activity is passed as the
			// JoinCallback that receives the outcome.
			showView(procedureView);
			appHelper.createAp(crashApp.getApName(), this);
			break;
		default:
			break;
		}
	}

	@Override
	public void onApStateChanged(final ZWifiApUtil.WIFI_AP_STATE state) {
		// The state change is posted to the UI thread because it updates views; any state other
		// than enabled or failed leaves the progress panel showing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (state == ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED) {
					showSucceed(appHelper.getWifiName(), RoomManage.hotspotIp, false);
				} else if (state == ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_FAILED) {
					showShortToast("创建网络失败，请重试！");
					showView(initialView);
				}
			}
		});
	}
}
