// Stand-in for the Umeng update SDK (com.umeng.update.UmengUpdateListener), which is not served on Maven
// Central. See UmengUpdateAgent for the statuses.
package com.umeng.update;

public interface UmengUpdateListener {
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
