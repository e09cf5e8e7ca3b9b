/*
 * Carries one user info bean together with a string id and an int type.
 */
package net.dx.cye.bean;

import net.dx.chat.comm.SendMarker;

public class RoutePackage implements SendMarker {

    public UserInfoBean bean;
    public String id;
    public int type;

}
