/*
 * Lists the ways to invite a friend, each a clickable entry handled in onClick. The free-flow and
 * SMS entries open their own screens. QQ and WeChat post the SMS invite text through one share
 * service, which is set up once in onCreate.
 */
package net.dx.cye.myself;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;

/**
 * Ways to invite a friend: the free-flow hotspot, QQ, WeChat and SMS; the markets and the
 * download address are shown for reading.
 */
public class InviteActivity extends BaseActivity implements View.OnClickListener {
	private UMSocialService shareService;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite);
		setTopBar(R.string.invite_title, 0);

		findViewById(R.id.ay_invite_tv_free).setOnClickListener(this);
		findViewById(R.id.ay_invite_tv_qq).setOnClickListener(this);
		findViewById(R.id.ay_invite_tv_wechat).setOnClickListener(this);
		findViewById(R.id.ay_invite_tv_sms).setOnClickListener(this);
		((TextView) findViewById(R.id.ay_invite_tv_url_address)).setText(R.string.invite_url_address);

		// The invite text is set once here and reused by both the QQ and WeChat shares.
		shareService = UMServiceFactory.getUMSocialService("com.umeng.share");
		shareService.setShareContent(getString(R.string.invite_sms_msg));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ay_invite_tv_free:
			startIntent(new Intent(currentActivity, Invite4FreeflowActivity.class));
			break;
		case R.id.ay_invite_tv_qq:
			// Each share gets a new InviteShareListener bound to this screen.
			shareService.postShare(this, SHARE_MEDIA.QQ, new InviteShareListener(this));
			break;
		case R.id.ay_invite_tv_wechat:
			shareService.postShare(this, SHARE_MEDIA.WEIXIN, new InviteShareListener(this));
			break;
		case R.id.ay_invite_tv_sms:
			startIntent(new Intent(currentActivity, SmsInviteActivity.class));
			break;
		default:
			break;
		}
	}
}
