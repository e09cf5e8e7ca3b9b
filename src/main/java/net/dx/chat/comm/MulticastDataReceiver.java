/*
 * Receives chunked data messages on UDP port 27245, reassembles them, and hands each parsed
 * DataBodyBean to registered listeners. The receive loop runs on ExecutorHolder.EXECUTOR under the
 * receiving monitor and wraps every datagram in a PacketTask. handlePacket checks the header,
 * acknowledges the chunk to the sender when asked, and stores the payload in chunkCache until all
 * chunks of that id are present. A complete message goes to MessageParseTask, which decodes JSON,
 * filters repeated runNumbers for bodies with needRequest set, and queues a DispatchTask that
 * notifies listeners one body at a time. start and stop also start and stop the
 * MulticastAckReceiver singleton.
 */
package net.dx.chat.comm;

import net.talrolor.utils.Logger;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RejectedExecutionException;

import net.dx.common.util.map.ChunkMap;
import net.dx.lib.util.cache.LruCache2;
import net.dx.groupshare.CrashApplication;

/**
 * 多播消息接收
 *
 */
public class MulticastDataReceiver implements Runnable {
	protected static final String TAG = MulticastDataReceiver.class.getSimpleName();
	
	/**
	 * Fixed buffer for one datagram; DatagramPacket cuts anything longer to this size.
	 */
	private static final int MAX_PACKET_SIZE = 8202;
	private static MulticastDataReceiver instance = null;
	protected static final int DATA_PORT = 27245;
	static Object initLock = new Object();
	/**
	 * Static, so dispatch calls are serialized across instances, including one created after
	 * release.
	 */
	static Object dispatchLock = new Object();
	
	Context appContext;
		
	private java.net.DatagramSocket socket = null;
	protected interface DataListener{
		void onData(final String outerPacketId,final DataBodyBean body);
	}
	
	byte[] receiveBuffer = new byte[MAX_PACKET_SIZE];
	private DatagramPacket receivePacket = new DatagramPacket(receiveBuffer,receiveBuffer.length);
	protected Boolean active = false;
	private final Object receiving = new Object();
	protected UdpSender replySender;
	Gson gson = new Gson();
	/**
	 * Maps of chunks for each message, keyed by sender address plus id, and guarded by
	 * synchronizing on this cache object in handlePacket.
	 */
	LruCache2<String, Map<Integer,byte[]>> chunkCache;
	/**
	 * Bodies already accepted, keyed by runNumber; consulted only for bodies with needRequest set.
	 */
	LruCache2<String, DataBodyBean> dataCache;	
	
	CrashApplication app;
	List<DataListener> listeners;
	MulticastAckReceiver ackReceiver;
	
	
	
	private WifiManager.MulticastLock multicastLock;
	
	private MulticastDataReceiver(Context context) { 
		appContext = context.getApplicationContext();
		replySender = UdpSender.getInstance(context);
		chunkCache = new LruCache2<String, Map<Integer,byte[]>>(50);
		dataCache = new LruCache2<String, DataBodyBean>(50);
		app = CrashApplication.getInstance();
		// A CopyOnWriteArrayList lets notifyListeners iterate a snapshot while listeners are added
		// or removed from other threads.
		listeners = new CopyOnWriteArrayList<MulticastDataReceiver.DataListener>();
		ackReceiver = MulticastAckReceiver.getInstance(context);
		WifiManager  wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock(TAG); 
	}
	
	protected static synchronized MulticastDataReceiver getInstance(Context context) {
		if(instance == null) {
			instance = new MulticastDataReceiver(context);
		}
		
		return instance;
	}
	
	/**
	 * Returns the current receiver or null, and never creates one.
	 */
	protected static synchronized MulticastDataReceiver peekInstance() {
		return instance;
	}
	
	protected void openSocket(){
		Logger.info(TAG, "DoInit-->init");
		try {
			socket =  new DatagramSocket(DATA_PORT);
			
			// Requests a 1048576-byte kernel receive buffer so many chunks can queue between
			// receive calls.
			socket.setReceiveBufferSize(1048576);
			socket.setSoTimeout(0);
        }
		catch (Exception e) {
			e.printStackTrace();
			Logger.error(TAG, e.toString());
        }
	}

	protected void start() {
		Logger.debug(TAG, "IsActived=" + active);
				
		if(!active) {
			try {	
				openSocket();
				if (socket == null) {
					Logger.error(TAG, "socket not opened");
					return;
				}
				// The ack receiver is started only after this socket is bound, so a failed bind
				// leaves both stopped.
				ackReceiver.start();
				Logger.info(TAG, "DoStart-->start");
				
				active = true;
				try{
					ExecutorHolder.EXECUTOR.execute(this);
				} catch (RejectedExecutionException e) {
					Logger.error(TAG, e.toString());
					active = false;
				}				
			} catch (Exception e) {
				Logger.error(TAG, e.toString());
				e.printStackTrace();
			}
		} 
	}
	
	protected void stop() {
		Logger.debug(TAG, "IsActived=" + active);
		
		if(active) {
			try {
				socket.close();
				// Waits for the receive loop to end: until then the closed socket still holds the port,
				// and a start right after this stop could not bind it.
				synchronized (receiving) {
				}
				// The ack receiver follows this receiver's lifecycle and is stopped only after
				// this loop has ended.
				if (ackReceiver != null) {
					ackReceiver.stop();
				}
			} catch (Exception e) {	
				Logger.error(TAG, "not join home");
				e.printStackTrace();
				return;
			} finally {
				Logger.info(TAG, "DoStop-->stop");
				active = false;
				socket = null;				
			}
		}		
	}
	
	protected void release() {
		stop();
		// stop has already stopped the ack receiver; release also clears that receiver's
		// singleton.
		ackReceiver.release();
		instance = null;
	}
	
	@Override
	public void run() {
		synchronized (receiving) {
			receive();
		}
	}

	private void receive() {
		Logger.debug(TAG, "IsActived=" + active);
		
		while(active){
			try {	
				Logger.info(TAG, "run-->run  C ");
				multicastLock.acquire();
				receiveBuffer = new byte[MAX_PACKET_SIZE];
				receivePacket = new DatagramPacket(receiveBuffer,receiveBuffer.length);
				socket.receive(receivePacket);
				// The array stays reachable through receivePacket.getData(), which PacketTask
				// reads, and a new array is made on the next pass, so no two queued packets share
				// a buffer.
				receiveBuffer = null;
				if (receivePacket.getAddress() != null) {
					try{
						ExecutorHolder.EXECUTOR.execute(new PacketTask(receivePacket));
					}catch (RejectedExecutionException e) {
						Logger.debug(TAG, e.toString());
						e.printStackTrace();
					} 
				} else {
					Logger.error(TAG, "null data="+receivePacket.getData());
				}
			} catch(Exception e) {
				Logger.logException(e);
				break;
			}finally {
				multicastLock.release();
			}
		}
		
		Logger.debug(TAG, "run end");
	}

	/**
	 * Moves header checks and reassembly off the receive loop thread.
	 */
	class PacketTask implements Runnable{
		DatagramPacket packet;

		public PacketTask(DatagramPacket packet) {
			super();
			this.packet = packet;
		}

		@Override
		public void run() {
			handlePacket(packet);
		}
	}
	/**
	 * 外包装处理
	 * @param inPacket
	 */
	protected void handlePacket(DatagramPacket inPacket){
		synchronized(chunkCache){
			String ipaddress = inPacket.getAddress().getHostAddress();
			final byte[] buffer = inPacket.getData();
			
			// header: bytes 0-2 id, 3 chunk index, 4 chunk count, 6-8 length, 9 ack flag; payload from byte 10
			if (inPacket.getLength() < 10) {
				// Shorter datagrams cannot hold the 10-byte header, so they are dropped.
				Logger.error(TAG, "invalid packet length=" + inPacket.getLength());
				return;
			}
			byte[] lenb = {buffer[6],buffer[7],buffer[8]};
			// The 3-byte length in header bytes 6-8 is the framed size, header included; it must
			// fit within the received bytes, and any bytes past it are ignored.
			int len = PacketCodec.bytesToInt(lenb);
			if (len < 10 || len > inPacket.getLength()) {
				Logger.error(TAG, "invalid packet len=" + len + ",inPacket.size=" + inPacket.getLength());
				return;
			}
			final byte[] dataBuffer = Arrays.copyOfRange(buffer, 0, len);
			// Chunks are grouped by sender address plus PacketCodec.bytesToString of id bytes 0-2,
			// so equal ids from different hosts stay apart.
			String packetId = ipaddress+PacketCodec.bytesToString(Arrays.copyOfRange(dataBuffer, 0, 3));
			
			// When the ack flag is 1, the id bytes and unsigned chunk index go back to the sender
			// on MulticastAckReceiver.PORT, before reassembly and for repeated chunks too.
			if(dataBuffer[9] == 1){
				replySender.sendRequest(Arrays.copyOfRange(dataBuffer, 0, 3),dataBuffer[3]&0xff, ipaddress, MulticastAckReceiver.PORT);
			}
			
			Map<Integer,byte[]> byteBuffer = this.chunkCache.get(packetId);
			if(byteBuffer == null){
				Logger.debug(TAG, "初始化"+packetId);
				byteBuffer = new ChunkMap<Integer, byte[]>();
				this.chunkCache.put(packetId, byteBuffer);
			}else{
				Logger.debug(TAG, "拿缓存"+packetId);
			}
			byte[] data = Arrays.copyOfRange(dataBuffer, 10, dataBuffer.length);
			// Stored under the unsigned chunk index; a repeated index replaces the earlier
			// payload.
			byteBuffer.put(dataBuffer[3]&0xff, data);
			Logger.info(TAG, "packetId="+packetId+" pack i="+dataBuffer[3]+" pack ="+(dataBuffer[4]&0xff)+"   "+data.length+
					"=="+"byteBuffer.size="+byteBuffer.size()+",inPacket.size="+inPacket.getLength()+",inPacket.offsize="+inPacket.getOffset());
			int size = 0;
			
			int i = 0;
			// Every index from 0 to count-1 must be present. Example: with count 3 and chunks 0
			// and 2 stored, the check stops at i = 1 and returns to wait; when chunk 1 arrives,
			// the sizes are summed and the three payloads are copied in index order. With count 0
			// both loops are skipped and an empty payload is passed on.
			int count = dataBuffer[4]&0xff;
			while(i<count){
				byte[] data_ = byteBuffer.get(i);
				Logger.info(TAG, "data="+data_ +",i="+i);
				if(data_ == null){
					Logger.info(TAG, "继续缓存");
					return;
				}
				size+=data_.length;
				i++;
			}
			
			// Allocated to the exact summed size, so the puts below fill it and array() is the
			// whole message.
			ByteBuffer buffer2 = ByteBuffer.allocate(size);
			
			i = 0;
			while(i<count){
				buffer2.put(byteBuffer.get(i));
				i++;
			}
			
			Logger.debug(TAG, "解析-->"+packetId);
			// The key passed on is the sender's address, not packetId, so parseMessage and the
			// listeners receive the address.
			ExecutorHolder.EXECUTOR.execute(new MessageParseTask(ipaddress, buffer2.array()));
			
			byteBuffer.clear();
			buffer2.clear();
			// Removing the entry lets a later message with the same id start a new map.
			this.chunkCache.remove(packetId);
					
		}
	}
	
	/**
	 * Runs parseMessage on the executor, so decoding does not hold the chunkCache lock.
	 */
	class MessageParseTask implements Runnable{
		String key;
		byte[] payload;
		public MessageParseTask(String key, byte[] payload) {
			super();
			this.key = key;
			this.payload = payload;
		}

		@Override
		public void run() {
			try{
				parseMessage(key, payload);
			}catch (Exception e) {
				Logger.error(TAG, e.toString());
                e.printStackTrace();
			}
		}
		
	}
	/**
	 * 解析其他属性并处理数据
	 * @param packetId
	 * @param dataBuff
	 */
	protected void parseMessage(String packetId, byte[] dataBuff){
		
		try {
			// Decoded with the platform default charset.
			String msg = new String(dataBuff, 0, dataBuff.length);
			DataBodyBean body = gson.fromJson(msg, DataBodyBean.class);
			// Bodies without needRequest skip the duplicate check and are dispatched every time
			// they arrive.
			boolean needRequest = body.needRequest;

			if(needRequest){
				// The check and the store happen under one lock, so two parse tasks carrying the
				// same runNumber cannot both be accepted; repeats are dropped only while the first
				// body stays in dataCache.
				synchronized (dataCache) {
				if(!isDuplicate(body.runNumber)){
					Logger.debug(TAG, "存储已接收的数据");
					hasRecvListPush(body);
					Logger.debug(TAG, "数据解析");
				}else{
					Logger.debug(TAG, "任务已经接受无需重复接受");
					Logger.debug(TAG, "发送反馈"+body.runNumber);
					return;
				}
				}
			}
			ExecutorHolder.EXECUTOR.execute(new DispatchTask(packetId, body));
			if(needRequest){
				Logger.debug(TAG, "发送反馈"+body.runNumber);
				Logger.debug(TAG, "needRequest="+needRequest);
			}
		} catch (Exception e) {
			// Any failure here, including a payload Gson cannot map, is logged and the message is
			// dropped.
			Logger.logException(e);
		}
	}
	
	
	
	/**
	 * Runs dispatch on the executor, so parse tasks do not wait for the listeners.
	 */
	class DispatchTask implements Runnable{
		String packetId;
		DataBodyBean body;
		public DispatchTask(String packetId, DataBodyBean body) {
			super();
			this.packetId = packetId;
			this.body = body;
		}

		@Override
		public void run() {
			try {
				dispatch(packetId,body);
			}catch (Exception e) {
				Logger.error(TAG, e.toString());
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * 数据缓存
	 * @param body
	 */
	private void hasRecvListPush(DataBodyBean body){
		dataCache.put(body.runNumber, body);
	}
	/**
	 * sendRequest状态的数据是否重复接受
	 * @param runNumber
	 * @return
	 */
	private boolean isDuplicate(String runNumber){
		return dataCache.get(runNumber) != null;
	}
	
	/**
	 * 任务分发
	 * @param packetId
	 * @param body
	 */
	private void dispatch(String packetId,DataBodyBean body){
		// Listener calls for different bodies never overlap, even though they run on executor
		// threads.
		synchronized (dispatchLock) {
			notifyListeners(packetId,body);
		}
	}
	/**
	 * 注册任务接收
	 * @param listener
	 */
	protected void addListener(DataListener listener){
		// Registering the same listener twice has no effect because of this check.
		if(!listeners.contains(listener)){
			Logger.debug(TAG, "addLister="+listener.toString());
			listeners.add(listener);
		}
	}
	/**
	 * 取消注册
	 * @param listener
	 */
	protected void removeListener(DataListener listener){
		listeners.remove(listener);
	}
	/**
	 * 通知监听者
	 */
	private void notifyListeners(String outerPacketId,DataBodyBean body){
		// Listeners run in registration order on one thread, so a slow listener delays later
		// listeners and later bodies.
		for (DataListener listener : listeners) {
			listener.onData(outerPacketId,body);
		}
	}

}
