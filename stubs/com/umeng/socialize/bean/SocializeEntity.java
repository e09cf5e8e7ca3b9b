// Stand-in for the Umeng social share SDK (com.umeng.socialize.bean.SocializeEntity), which is not served
// on Maven Central. The app only names the type in SnsPostListener.onComplete.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
