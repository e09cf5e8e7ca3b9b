/*
 * Queues message bodies keyed by destination and creation time, and resends them as UDP broadcast
 * packets until they are removed or expire. addBody stores a body under LOCK and starts the single
 * send loop if none is running. Each second the loop snapshots the bodies, drops those older than
 * 30 seconds and resends the rest at most every 3 seconds through BroadcastTask. Packets are split
 * once per body with a session key and cached for resends. removeBody drops a body's key, send
 * time and packets, then notifies each SendListener.
 */
package net.dx.chat.comm;

import net.talrolor.utils.Logger;
import android.content.Context;

import com.google.gson.Gson;

import net.talrolor.utils.DateUtil;
import net.dx.common.util.map.ChunkMap;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

public class UdpSender {
	
	private static final String TAG=UdpSender.class.getSimpleName();
	private static UdpSender instance=null;
	/**
	 * Session key per body, reused on every resend so the packet id stays stable.
	 */
	protected Map<String, byte[]> keys;
	private Map<String, ChunkMap<Integer, byte[]>> packetCache;
	/**
	 * Last send time per body key; a missing entry counts as 0, so a new body goes out on the
	 * loop's next pass.
	 */
	protected Map<String,Long> lastSendTimes;
	/**
	 * Maps a packet id to its owning body key, so removeBody can find the packets to drop.
	 */
	protected Map<String,String> packetOwners;
	protected Map<String,DataBodyBean> pendingBodies;
	List<SendListener> listeners;
	Context context;
	/**
	 * removeBody takes packetCache inside this monitor, so nested locking runs LOCK first, then
	 * packetCache.
	 */
	protected static Object LOCK=new Object();
	Thread thread=null;
	SendLoopTask loopTask;
	Future<?> sendFuture=null;
	Gson gson=new Gson();
	
	private UdpSender(Context context){
		// Keeps the application context, so the long-lived singleton holds no shorter-lived one.
		this.context=context.getApplicationContext();
		loopTask=new SendLoopTask();
		keys=new ChunkMap<String, byte[]>();
		packetCache=new ChunkMap<String, ChunkMap<Integer,byte[]>>();
		lastSendTimes=new ChunkMap<String,Long>();
		packetOwners=new ChunkMap<String,String>();
		pendingBodies=new ChunkMap<String,DataBodyBean>();
		listeners=new ArrayList<SendListener>();
	}
	
	/**
	 * Synchronized so concurrent first calls build only one instance; later calls ignore their
	 * context.
	 */
	protected synchronized static UdpSender getInstance(Context context){
		if(instance==null){
			instance=new UdpSender(context);
		}
		return instance;
	}
	
	/**
	 * 发送字符串消息
	 * @param mess 消息内容
	 * @param ip 目标地址
	 * @param port 目标端口
	 */
	public void sendString(String mess,String ip,int port){
		try{
			// The text is sent once, with no queueing, retry or listener notice.
			ExecutorHolder.EXECUTOR.execute(new TextSendTask(ip,port,mess));
		}catch(RejectedExecutionException e){
			Logger.info(TAG, e.toString());
		}
	}
	
	protected void sendMessage(String runNumber,String from,String messString,boolean needRequest){
		try{
			ExecutorHolder.EXECUTOR.execute(new BroadcastTask(runNumber,from,27245,messString,needRequest));;
		}catch(RejectedExecutionException e){
			Logger.info(TAG, e.toString());
			Logger.info(TAG, "SendMsgRunable"+e.toString());
			// On rejection the body is dropped as failed; the JSON is parsed only to log its data
			// type.
			DataBodyBean dataBody=gson.fromJson(messString, DataBodyBean.class);
			Logger.error(TAG, "dataBody.dataType="+dataBody.dataType);
			instance.removeBody(runNumber,false);
		}
	}
	
	protected void addBody(DataBodyBean body){
		synchronized (LOCK) {
			pendingBodies.put(body.runNumber, body);
			// Called under LOCK, so this check can't race with the loop clearing sendFuture as it
			// exits.
			startSendLoop();
		}
	}
	
	protected void addBodies(List<DataBodyBean> bodies){
		synchronized (LOCK) {
			if(bodies.size()>0){
				for(DataBodyBean body:bodies){
					pendingBodies.put(body.runNumber, body);
				}
				startSendLoop();
			}
		}
	}
	
	protected void removeBody(String runNumber,boolean correct){
		synchronized (LOCK) {
			try {
				DataBodyBean body = pendingBodies.remove(runNumber);
				if (body != null) {
					keys.remove(runNumber);
					lastSendTimes.remove(runNumber);
					// Ids are gathered first because removing from packetOwners while iterating
					// its entries would break the iteration.
					synchronized (packetCache) {
						List<String> packetIds = new ArrayList<String>();
						for (Entry<String, String> owner : packetOwners.entrySet()) {
							if (runNumber.equals(owner.getValue())) {
								packetIds.add(owner.getKey());
							}
						}
						for (String packetId : packetIds) {
							packetOwners.remove(packetId);
							packetCache.remove(packetId);
						}
					}
					// Only a body that was still pending reaches here, so removing the same key
					// twice notifies only once.
					notifyListeners(body, correct);
				}
			} catch (Exception e) {
				Logger.logError(e);
			}
		}
	}
	
	private Map<String,DataBodyBean> copyBodies(){
		synchronized (LOCK) {
			// The snapshot lets sending run without holding LOCK; bodies added later join the next
			// pass.
			Map<String,DataBodyBean> result=new ChunkMap<String, DataBodyBean>();
			for(Map.Entry<String,DataBodyBean> entry:pendingBodies.entrySet()){
				DataBodyBean body=new DataBodyBean(entry.getValue());
				result.put(entry.getKey(), body);
			}
			return result;
		}
	}
	
	protected DataBodyBean getBody(String runNumber){
		synchronized (LOCK) {
			return pendingBodies.get(runNumber);
		}
	}
	
	protected void clearBodies(){
		synchronized (LOCK) {
			pendingBodies.clear();
			keys.clear();
		}
	}
	
	private void startSendLoop(){
		try{
			// A new loop is submitted only if none was started or the last one has finished.
			if(sendFuture==null){
				sendFuture=ExecutorHolder.EXECUTOR.submit(loopTask);
				Logger.info(TAG, "初始化发送");
			}else if(sendFuture.isDone()){
				sendFuture=ExecutorHolder.EXECUTOR.submit(loopTask);
				Logger.info(TAG, "任务发送结束，初始化发送");
			}else{
				Logger.info(TAG, "任务还在执行");
			}
		}catch(RejectedExecutionException e){
			Logger.error(TAG, "sendLoopMsg="+e.toString());
			sendFuture=null;
		}
	}
	
	private void sendLoop(){
		while(true){
			try{
				Map<String,DataBodyBean> pendingBodies=copyBodies();
				if(pendingBodies.size()>0){
					Map<String,DataBodyBean> bodies=new ChunkMap<String, DataBodyBean>();
					bodies.putAll(pendingBodies);
					Set<Entry<String,DataBodyBean>> entryset=bodies.entrySet();
					long time=DateUtil.currentTimeMillis();
					for(Entry<String,DataBodyBean> entry:entryset){
						// 任务键格式：目标地址-创建时间
						String key=entry.getKey();
						// runNumber doubles as the key, so "host-5000" gives destination "host"
						// and creation time 5000.
						String[] arr=key.split("-");
						String to=arr[0];
						Long st=Long.valueOf(arr[1]);
						long exp=time-st;
						DataBodyBean body=entry.getValue();
						Long lastSend=lastSendTimes.get(key);
						if(lastSend==null){
							lastSend=0L;
						}
						// 超过30秒的任务移除，否则每3秒重发一次
						if(exp>30*1000){
							Logger.info(TAG, "移除过期任务"+key);
							removeBody(key,false);
						}else{
							// At time 20000, a body last sent at 17000 goes out again, while one
							// sent at 18000 waits.
							long passed=time-lastSend;
							if(passed>=1000*3){
								sendMessage(body.runNumber,to, body.toGson(), body.needRequest);
								Logger.info(TAG, "发送任务"+key+"----"+body.dataType);
								synchronized (LOCK) {
									// The time is stored only while the body is still pending, so
									// a body removed meanwhile leaves no stale time.
									if(this.pendingBodies.containsKey(key)){
										lastSendTimes.put(key, time);
									}
								}
							}
						}
					}
				}else{
					synchronized (LOCK) {
						// Rechecked under LOCK, so a body added after the snapshot keeps the loop
						// alive; clearing sendFuture lets the next addBody start a new loop.
						if(this.pendingBodies.isEmpty()){
							sendFuture=null;
							break;
						}
					}
				}
				Thread.sleep(1000);
			}catch(Exception ex){
				// An error ends only the current pass; the loop continues.
				Logger.error(TAG, "workTask="+ex.toString());
			}
		}
		Logger.info(TAG, "任务发送结束");
	}
	
	protected void onBodySent(DataBodyBean body,boolean correct){
		
	}
	
	protected ChunkMap<Integer,byte[]> getPacketCache(String key){
		synchronized (packetCache) {
			return packetCache.get(key);
		}
	}
	
	protected void putPacketCache(String key,ChunkMap<Integer,byte[]> cache){
		synchronized (packetCache) {
			packetCache.put(key, cache);
		}
	}
	
	protected void removePacketCache(ChunkMap<Integer,byte[]> cache,int key){
		synchronized (packetCache) {
			cache.remove(key);
		}
	}
	
	private void sendPackets(String runNumber,DatagramSocket sock,String messStr,boolean needRequest,String ip,int port)throws Exception{
		synchronized (packetCache) {
			// Reusing the key keeps the packet id the same across resends, so the packet cache is
			// hit.
			byte[] key = keys.get(runNumber);
			if (key == null) {
				key = PacketCodec.newSessionKey();
				keys.put(runNumber, key);
			}
			String packetId = ip + PacketCodec.encodeKey(key);
			Logger.info("mu", "send----" + packetId);
			packetOwners.put(packetId, runNumber);
			if(needRequest){
				Logger.info(MulticastAckReceiver.TAG, "sender packetId="+packetId);
			}
			ChunkMap<Integer, byte[]> map = packetCache.get(packetId);
			if (map == null) {
				// Built once per id in 8 * 1024 chunks from the default-charset bytes; later
				// resends reuse these packets and ignore messStr.
				map = PacketCodec.splitPackets(packetId, key, messStr.getBytes(), 8 * 1024, needRequest);
				packetCache.put(packetId, map);
			}
			Set<Entry<Integer, byte[]>> packetEntrys = map.entrySet();
			int i = 0;
			for (Entry<Integer, byte[]> packetEntry : packetEntrys) {
				byte[] data = packetEntry.getValue();
				DatagramPacket packet = new DatagramPacket(data, data.length,InetAddress.getByName(ip), port);
				sock.send(packet);
				Logger.debug("mu", packetId + "--->send " + "第" + (i++) + "包" + ",size=" + data.length);
			}
		}
	}
	
	protected void sendRequest(byte[] data,int slice,String ip,int port){
		DatagramSocket sock = null;
		ByteBuffer buf=null;
		byte[] reqBytes;
		// 创建报文
		try {
			// 创建用于发送数据的套接字
			sock = new DatagramSocket();
			// Data fills the first bytes and slice the next one; data over 3 bytes overflows and
			// is only logged, while shorter data leaves trailing zeros.
			buf = ByteBuffer.allocate(4);
			buf.put(data);
			// Only the low 8 bits survive, so slice 300 is sent as 44.
			buf.put((byte) slice);
			reqBytes = buf.array();
			DatagramPacket reqPacket = new DatagramPacket(reqBytes,reqBytes.length, InetAddress.getByName(ip), port);
			// 发送数据报
			sock.send(reqPacket);
		} catch (Exception e) {
			Logger.error(TAG, "sendRequestData="+e.toString());
		}finally{
			if (sock != null) {
				sock.close();
			}
			if(buf!=null){
				buf.clear();
			}
		}
	}
	
	protected void addListener(SendListener listener){
		synchronized (LOCK) {
			// Duplicates by equals are skipped, so each listener hears a removal once.
			if(!listeners.contains(listener)) listeners.add(listener);
		}
	}
	
	protected void removeListener(SendListener listener){
		synchronized (LOCK) {
			listeners.remove(listener);
		}
	}
	
	private void notifyListeners(DataBodyBean body,boolean correct){
		// Runs on removeBody's thread under LOCK; a listener's exception is caught and logged
		// there.
		for(SendListener listener:listeners){
			listener.onBodySent(body,correct);
		}
	}
	
	protected interface SendListener{
		void onBodySent(DataBodyBean body,boolean correct);
	}
	
	class TextSendTask implements Runnable{
	
		String ip,message;
		int port;
		
		TextSendTask(String ip,int port,String message){
			this.ip=ip;
			this.port=port;
			this.message=message;
		}
		
		@Override
		public void run() {
			DatagramSocket sock = null;
			// 创建报文
			try {
				// 创建用于发送数据的套接字
				sock = new DatagramSocket();
				// The whole string goes as one datagram in the default charset, on a socket opened
				// per message.
				byte[] senddata = message.getBytes();
				DatagramPacket sendPkt = new DatagramPacket(senddata, senddata.length, InetAddress.getByName(ip), port);
				// 发送数据报
				sock.send(sendPkt);
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				if (sock != null)sock.close();
			}
		}
		
	}
	
	class BroadcastTask implements Runnable{
		
		String address;
		String body;
		String runNumber;
		int port;
		boolean needRequest=false;
		
		BroadcastTask(String runNumber,String address,int port,String body,boolean needRequest){
			this.address=address;
			this.port=port;
			this.body=body;
			this.runNumber=runNumber;
			this.needRequest=needRequest;
		}

		@Override
		public void run() {
			DatagramSocket sock = null;
			try {
				// 创建用于发送数据的套接字
				sock = new DatagramSocket();
				// Broadcast is enabled so the address may be a broadcast address.
				sock.setBroadcast(true);
				sendPackets(runNumber, sock, body, needRequest, address,port);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (sock != null)
					sock.close();
			}
		}
		
	}
	
	class SendLoopTask implements Runnable{

		@Override
		public void run() {
			Logger.info(TAG, "线程开始执行");
			sendLoop();
			Logger.info(TAG, "线程执行结束");
		}
		
	}
	
	public void clearCaches(){
		// Empties all maps without notifying listeners; a running loop then finds nothing and
		// ends.
		synchronized (LOCK) {
			keys.clear();
			packetCache.clear();
			lastSendTimes.clear();
			packetOwners.clear();
			pendingBodies.clear();
		}
	}
	
	public void resetInstance(){
		// Only drops the static reference: the next getInstance builds a new sender, while
		// existing holders keep this one.
		instance=null;
	}
	
}
