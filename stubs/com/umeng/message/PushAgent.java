// Stand-in for the Umeng push SDK (com.umeng.message.PushAgent), which is not served on Maven Central.
// Only the calls the app makes; no push service is reached.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
    private static PushAgent instance;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void enable() {
    }

    public void onAppStart() {
    }
}
