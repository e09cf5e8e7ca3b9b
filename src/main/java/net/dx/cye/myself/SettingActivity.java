/*
 * Settings screen. Six checkboxes mirror boolean preferences, and each toggle writes its own
 * literal key back through prefs. The captive-portal toggle also starts or stops the portal at
 * once, but only while the Wi-Fi hotspot is enabled. The exit button shuts the app down. The boxes
 * are loaded from prefs before the listener is attached, so filling them in onCreate does not
 * write prefs or touch the portal.
 */
package net.dx.cye.myself;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import net.dx.groupshare.MainService;
import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.helper.WifiHomeHelper;
import net.dorrovo.net.MessageManager;
import net.dx.portal.FreeflowHelper;
import net.talrolor.utils.ZWifiApUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener, 
	CompoundButton.OnCheckedChangeListener {
	private CheckBox captivePortalBox;
	private CheckBox backgrounderBox;
	private CheckBox newMsgBox;
	private CheckBox newMsgOnlineBox;
	private CheckBox newMsgRingingBox;
	private CheckBox newMsgVibrateBox;
	private Button exitButton;
	
	private FreeflowHelper wifiApManager;
	private WifiHomeHelper appHelper2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		setTopBar(R.string.myself_setting, 0);
		
		captivePortalBox = (CheckBox) findViewById(R.id.ay_setting_cb_captive_portal);
		backgrounderBox = (CheckBox) findViewById(R.id.ay_setting_cb_backgrounder);
		newMsgBox = (CheckBox) findViewById(R.id.ay_setting_cb_new_msg_notification);
		newMsgOnlineBox = (CheckBox) findViewById(R.id.ay_setting_cb_new_msg_notification_online);
		newMsgRingingBox = (CheckBox) findViewById(R.id.ay_setting_cb_new_msg_ringing);
		newMsgVibrateBox = (CheckBox) findViewById(R.id.ay_setting_cb_new_msg_vibrate);
		exitButton = (Button) this.findViewById(R.id.ay_setting_btn_exit);
		
		// setChecked here runs before setOnCheckedChangeListener below, so loading the initial
		// values does not call onCheckedChanged.
		captivePortalBox.setChecked(prefs.isCaptivePortalOpen());
		backgrounderBox.setChecked(prefs.isBackgrounderOpen());
		newMsgBox.setChecked(prefs.isNewMsgNotificationOpen());
		newMsgOnlineBox.setChecked(prefs.isNewMsgNotificationOnlineOpen());
		newMsgRingingBox.setChecked(prefs.isNewMsgRingingOpen());
		newMsgVibrateBox.setChecked(prefs.isNewMsgVibrateOpen());
		
		captivePortalBox.setOnCheckedChangeListener(this);
		backgrounderBox.setOnCheckedChangeListener(this);
		newMsgBox.setOnCheckedChangeListener(this);
		newMsgOnlineBox.setOnCheckedChangeListener(this);
		newMsgRingingBox.setOnCheckedChangeListener(this);
		newMsgVibrateBox.setOnCheckedChangeListener(this);
		exitButton.setOnClickListener(this);
		
		// These helpers are used only by the captive-portal branch of onCheckedChanged.
		wifiApManager = FreeflowHelper.getInstance(getApplicationContext());
		appHelper2 = WifiHomeHelper.getInstance();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Shutdown order: the message manager is released, then MainService is stopped, then the
		// app exits through crashApp.
		case R.id.ay_setting_btn_exit:
			MessageManager.getInstance(currentActivity).release();
			
			stopService(new Intent(this, MainService.class));
			
			crashApp.exitApp();
			break;

		default:
			break;
		}		
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.ay_setting_cb_captive_portal:
			// The preference is stored whatever the hotspot state; the portal itself is started or
			// stopped only when getApState reports WIFI_AP_STATE_ENABLED, and otherwise the toggle
			// changes nothing but the stored value.
			prefs.putBoolean("sp_setting_is_open_captive_portal", isChecked);
			if(appHelper2.getApState() == ZWifiApUtil.WIFI_AP_STATE.WIFI_AP_STATE_ENABLED){
				if(isChecked){
					wifiApManager.startCaptivePortal();
				}
				else{
					wifiApManager.stopCaptivePortal();
				}
			}
			break;
			
		case R.id.ay_setting_cb_backgrounder:
			// The remaining boxes only store their value; nothing else is triggered from this
			// screen.
			prefs.putBoolean("sp_setting_is_open_backgrounder", isChecked);
			break;

		case R.id.ay_setting_cb_new_msg_notification:
			prefs.putBoolean("sp_setting_is_open_new_msg_notification", isChecked);
			break;
		case R.id.ay_setting_cb_new_msg_notification_online:
			prefs.putBoolean("sp_setting_is_open_new_msg_notification_online", isChecked);
			break;
		case R.id.ay_setting_cb_new_msg_ringing:
			prefs.putBoolean("sp_setting_is_open_new_msg_ringing", isChecked);
			break;
		case R.id.ay_setting_cb_new_msg_vibrate:
			prefs.putBoolean("sp_setting_is_open_new_msg_vibrate", isChecked);
			break;

		default:
			break;
		}
	}
}
