// Stand-in for the Umeng push SDK (com.umeng.message.UmengRegistrar), which is not served on Maven
// Central. No push service registers this device, so there is no registration id.
package com.umeng.message;

import android.content.Context;

public class UmengRegistrar {

    /**
     * @return "", as for a device that is not registered
     */
    public static String getRegistrationId(Context context) {
        return "";
    }
}
