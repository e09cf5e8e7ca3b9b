// Stand-in for the Umeng social share SDK (com.umeng.socialize.controller.UMSocialService), which is not
// served on Maven Central. No share server stands behind it: every share is reported as not sent.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class UMSocialService {
    /** The status code of a share that was sent; the stand-in never reports it. */
    public static final int ST_CODE_SUCCESSED = 200;
    /** The status code the stand-in reports: the share was not sent. */
    public static final int ST_CODE_ERROR = 40000;

    private String shareContent;

    public void setShareContent(String content) {
        shareContent = content;
    }

    public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        listener.onComplete(platform, ST_CODE_ERROR, new SocializeEntity());
    }
}
