// Stand-in for the Umeng social share SDK (com.umeng.socialize.controller.listener.SocializeListeners),
// which is not served on Maven Central. Only the listener the app implements; no share is ever sent.
package com.umeng.socialize.controller.listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

public class SocializeListeners {

    public interface SnsPostListener {
        void onStart();

        void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
    }
}
