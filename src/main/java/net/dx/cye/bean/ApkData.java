/*
 * Holds an app's id, name, package, version code and version name as public fields.
 */
package net.dx.cye.bean;

import net.dx.chat.comm.SendMarker;

/**
 * @说明 : APK相关信息Bean
 */
public class ApkData implements SendMarker {

    public String appId;
    public String appName;
    public String appPkg;
    public int appVersionCode;
    public String appVersionName;
}
