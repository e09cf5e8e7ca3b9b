/*
 * Keeps a chat message list per file path in lazily created maps. Each added message first passes
 * a throttle that blanks its chartTime when the previous message for the same path came less than
 * INTERVAL_MS (three minutes) earlier, and is then appended to that path's Vector. clearAll
 * empties both maps but keeps them allocated.
 */
package net.dorrovo.net;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.dx.cye.bean.ChatData;

public class ChatCache {
	public static final long INTERVAL_MS = 3*60*1000;

	private Map<String, Vector<ChatData>> chatHistory;
	private Map<String, Long> lastSendTime;

	protected List<ChatData> getHistory(String filePath){
		if(chatHistory==null){
			chatHistory = new HashMap<String, Vector<ChatData>>();
		}
		if(chatHistory.get(filePath)==null){
			chatHistory.put(filePath, new Vector<ChatData>());
		}
		return chatHistory.get(filePath);
	}
	
	protected void addMessage(String filePath, ChatData data){
		applyThrottle(filePath, data);
		getHistory(filePath).add(data);
	}
	
	protected void clearAll(){
		if(this.chatHistory!=null){
			this.chatHistory.clear();
		}
		if(this.lastSendTime!=null){
			this.lastSendTime.clear();
		}
	}
	
	// hides the time label of messages sent within INTERVAL_MS of the previous one
	private void applyThrottle(String filePath, ChatData data){
		if(lastSendTime==null){
			lastSendTime = new HashMap<String, Long>();
		}
		Long d = lastSendTime.get(filePath);
		if(d == null){
			//init
			d = new Long(0);
		}
		long curTime = System.currentTimeMillis();
		// With no stored time, d is 0, so the difference is the whole epoch time and the label is
		// kept. For example, messages at t and t+120000 ms blank the second label, while t+180000
		// keeps it.
		if(curTime-d<INTERVAL_MS ){
			data.chartTime=""; 
		}
		// The time is stored even when the label was blanked, so messages arriving every two
		// minutes keep blanking every label after the first.
		lastSendTime.put(filePath, curTime);
	}
}
