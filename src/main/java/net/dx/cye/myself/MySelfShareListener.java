/*
 * Share callback for the profile screen, attached to the social SDK's post events. Both onStart
 * and onComplete have empty bodies, so nothing reacts to a share's start or result.
 */
package net.dx.cye.myself;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

/**
 * 分享的
 */
/*package private*/ class MySelfShareListener implements SocializeListeners.SnsPostListener {
	final MySelfActivity mySelfActivity;

	/*package private*/ MySelfShareListener(MySelfActivity mySelfActivity) {
		this.mySelfActivity = mySelfActivity;
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onComplete(SHARE_MEDIA platform, int arg1, SocializeEntity arg2) {
	}

}
