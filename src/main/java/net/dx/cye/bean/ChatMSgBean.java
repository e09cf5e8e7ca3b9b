/*
 * Holds a user id and message text for one chat entry, both starting as empty rather than null,
 * behind plain getters and setters.
 */
package net.dx.cye.bean;

import net.dx.chat.comm.SendMarker;

/**
 * @index : 用于存储聊天内容
 */

public class ChatMSgBean implements SendMarker {

    String usrId = "";
    CharSequence msg = "";

    public String getUsrId() {
        return usrId;
    }

    public void setUsrId(String usrId) {
        this.usrId = usrId;
    }

    public CharSequence getMsg() {
        return msg;
    }

    public void setMsg(CharSequence msg) {
        this.msg = msg;
    }
}
