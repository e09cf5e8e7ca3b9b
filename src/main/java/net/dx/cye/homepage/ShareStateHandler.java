/*
 * Applies hotspot state changes to the CreateShareActivity views and state field on the main
 * thread. Message 0, from onApStateChanged, carries a WIFI_AP_STATE ordinal. Disabling and
 * disabled set the state back to creating. Enabling shows 50%, enabled shows success and queues
 * message 1 for one second later, and failed shows the red retry look. Message 1 opens
 * PersonalShareActivity with MODE 1 and finishes the create screen.
 */
package net.dx.cye.homepage;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import net.dx.groupshare.R;
import net.talrolor.utils.ZWifiApUtil;

/**
 * 根据热点状态更新创建共享页面
 */
class ShareStateHandler extends Handler {

    final CreateShareActivity activity;

    ShareStateHandler(CreateShareActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg)
    {
        switch (msg.what) {
            case 0:
                int wifiAPState = msg.getData().getInt("WIFI_AP_STATE");
                // Rebuilds the enum from its ordinal; an ordinal outside values() would throw
                // here.
                ZWifiApUtil.WIFI_AP_STATE state = ZWifiApUtil.WIFI_AP_STATE.values()[wifiAPState];
                switch (state)
                {
                    case WIFI_AP_STATE_DISABLING:
                        activity.state = CreateShareActivity.STATE_CREATING;
                        break;
                    case WIFI_AP_STATE_DISABLED:
                        activity.state = CreateShareActivity.STATE_CREATING;
                        break;
                    case WIFI_AP_STATE_ENABLING:
                        // Only after a failure do the red ring, failure icon and retry label need
                        // replacing; startCreateAnimation restores the ring, icon and colour but
                        // not the label text.
                        if(activity.state == -1) {
                            activity.outerRingImage.setImageResource(R.drawable.create_share_outer_ring_loading);
                            activity.statusText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.create_share_icon_exit, 0, 0);
                            activity.statusText.setTextColor(activity.getResources().getColor(R.color.color_text_blue));
                            activity.statusText.setText(R.string.exit);
                        }
                        activity.state = CreateShareActivity.STATE_CREATING;
                        activity.progressText.setText("50% 正在创建...");
                        break;
                    case WIFI_AP_STATE_ENABLED:
                        activity.state = CreateShareActivity.STATE_FINISHED;
                        activity.outerRingImage.setImageResource(R.drawable.create_share_outer_ring_finish);
                        activity.statusText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.create_share_icon_finish, 0, 0);
                        activity.statusText.setText("创建成功");
                        activity.progressText.setText("100% 成功创建共享");
                        // Animations stop but the activity stays open so the success screen stays
                        // visible during the one-second delay.
                        activity.stopAnimationAndFinish(false);
                        activity.handler.sendEmptyMessageDelayed(1, 1000);//延迟一秒跳转到个人共享页
                        break;
                    case WIFI_AP_STATE_FAILED:
                        activity.state = -1;
                        activity.outerRingImage.setImageResource(R.drawable.create_share_outer_ring_failed);
                        activity.statusText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.create_share_icon_failed, 0, 0);
                        activity.statusText.setTextColor(activity.getResources().getColor(R.color.color_text_red));
                        activity.statusText.setText("重新创建");
                        activity.progressText.setText("创建失败，可重试！");
                        // Once the callback is cleared the screen waits on the retry button, where
                        // state -1 makes onClick call startCreate, which passes the activity to
                        // createAp again.
                        activity.appHelper.getManager().setJoinCallback(null);
                        activity.stopAnimationAndFinish(false);
                        break;
                    default:
                        break;
                }
                break;

            case 1:
                Intent toHomeIntent = new Intent(activity, PersonalShareActivity.class);
                toHomeIntent.putExtra("MODE", 1);
                activity.startIntent(toHomeIntent);
                activity.overridePendingTransition(R.anim.umeng_fb_slide_in_from_right, R.anim.umeng_fb_slide_out_from_left);
                // The create screen closes so that back from PersonalShareActivity does not return
                // to it.
                activity.finish();
                break;

            default:
                break;

        }
        super.handleMessage(msg);
    }
}
