/*
 * Contract for storing, updating and removing chat messages keyed by a string, and for loading,
 * clearing and releasing history; the inherited start and stop calls take an IChatMsgListener.
 */
package net.dx.cye.transmission.view;

import java.util.List;

import net.dx.cye.bean.ChatData;

public interface ChatMsgManager extends ActionListener<IChatMsgListener> {
	public boolean addMessage(ChatData data);
	public boolean updateMessage(String key, ChatData data);
	public boolean removeMessage(String key, ChatData data);
	public boolean deleteMessage(ChatData data);
	public List<ChatData> getChatHistory(String key);
	public void loadHistory();
	public void clearHistory();
	public void release();
}
