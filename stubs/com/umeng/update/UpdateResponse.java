// Stand-in for the Umeng update SDK (com.umeng.update.UpdateResponse), which is not served on Maven
// Central. Describes the latest release that UmengUpdateAgent read.
package com.umeng.update;

public class UpdateResponse {
    public boolean hasUpdate;
    public int versionCode;
    public String version;
    public String updateLog;
}
