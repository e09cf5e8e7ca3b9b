/*
 * Share callback for the invite screen that receives the social SDK's post-start and post-complete
 * events. Both handlers have empty bodies, so a share's outcome changes nothing here.
 */
package net.dx.cye.myself;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 分享的
 */
/*package private*/ class InviteShareListener implements SocializeListeners.SnsPostListener{
	final InviteActivity inviteActivity;

	/*package private*/ InviteShareListener(InviteActivity inviteActivity) {
		this.inviteActivity = inviteActivity;
	}
	@Override
	public void onStart() {
	}
	@Override
	public void onComplete(SHARE_MEDIA platform, int stCode,SocializeEntity entity) {
	}
}
