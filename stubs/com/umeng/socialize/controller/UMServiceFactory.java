// Stand-in for the Umeng social share SDK (com.umeng.socialize.controller.UMServiceFactory), which is not
// served on Maven Central. It hands out the share service that the invite and "myself" screens use.
package com.umeng.socialize.controller;

public class UMServiceFactory {

    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
