// Stand-in for the Umeng social share SDK (com.umeng.socialize.bean.SHARE_MEDIA), which is not served on
// Maven Central. The platforms the share dialogs offer; nothing is shared.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA, TENCENT, RENREN, DOUBAN, YIXIN, YIXIN_CIRCLE, SMS, EMAIL
}
