/*
 * Pairs a success flag with a map of user info beans keyed by string, sent as a SendMarker
 * payload.
 */
package net.dx.cye.bean;

import java.util.Map;

import net.dx.chat.comm.SendMarker;

public class AdPackage implements SendMarker {

    public boolean isSuccess; // 是否为成功状态
    public Map<String, UserInfoBean> beans;

    public AdPackage(boolean isSuccess, Map<String, UserInfoBean> beans) {
        this.isSuccess = isSuccess;
        this.beans = beans;
    }
}
