/*
 * Callback contract for chat message events, with Etype telling which kind of chat, p2p,
 * multi-chat or notify, the listener serves.
 */
package net.dx.cye.transmission.view;

import net.dx.cye.bean.ChatData;

public interface IChatMsgListener {

    public Etype getEtype();

    void appendText(String serverIp, String id, CharSequence msg);

    void setFlag(String serverIp, String dataId, boolean read);

    void sendChatData(String serverIP, ChatData chatData);

    void onFinish();

    enum Etype {
        p2p, multiChat, Notify;
    }
}
