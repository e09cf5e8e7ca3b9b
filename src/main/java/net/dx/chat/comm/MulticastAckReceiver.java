/*
 * Listens on UDP port 27246 for short acknowledgements and uses each one to drop a chunk from the
 * send cache held by the shared UdpSender. start binds the socket and submits this object to
 * ExecutorHolder.EXECUTOR, where run holds the receiving monitor while the loop blocks on receive.
 * Every datagram is handed to an AckTask, so handleAck runs off the loop thread. stop closes the
 * socket to break the blocked receive, then waits on that monitor for the loop to exit. The active
 * flag and socket field are shared between the caller's thread and the loop thread.
 */
package net.dx.chat.comm;

import net.talrolor.utils.Logger;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.concurrent.RejectedExecutionException;

import net.dx.common.util.map.ChunkMap;

/**
 * 组播接收数据反馈处理
 *
 */
public class MulticastAckReceiver implements Runnable{
	protected static final String TAG = MulticastAckReceiver.class.getSimpleName();
	private static final int HEADER_SIZE = 4;
	private static MulticastAckReceiver instance = null;
	protected static final int PORT = 27246;
	
	Context appContext;
		
	private java.net.DatagramSocket socket = null;
	
	/**
	 * Replaced on every loop pass, because each queued AckTask keeps its own packet and array
	 * until handleAck reads them.
	 */
	byte[] receiveBuffer = new byte[HEADER_SIZE];
	private DatagramPacket receivePacket = new DatagramPacket(receiveBuffer,receiveBuffer.length);
	
	protected Boolean active = false;
	private final Object receiving = new Object();
	
	private WifiManager.MulticastLock multicastLock;
	
	private UdpSender chunkStore;
	
	private MulticastAckReceiver(Context context) { 
		appContext = context.getApplicationContext();
		// Acks are matched against the packet cache and owner map of the UdpSender singleton.
		chunkStore = UdpSender.getInstance(context);
		WifiManager  wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock(TAG); 
	}
	
	protected static synchronized MulticastAckReceiver getInstance(Context context) {
		if(instance == null) {
			instance = new MulticastAckReceiver(context);
		}
		return instance;
	}
	
	protected void openSocket(){
		Logger.info(TAG, "DoInit-->init");
		try {
			socket =  new DatagramSocket(PORT);
			
			socket.setReceiveBufferSize(8192);
			// A timeout of 0 makes receive block with no limit, so only closing the socket ends
			// the wait.
			socket.setSoTimeout(0);
		} catch (Exception e) {
			Logger.debug(TAG, e.toString());			
		}
	}

	protected void start() {
		Logger.debug(TAG, "IsActived=" + active);
				
		if(!active) {
			try {				
				openSocket();				
				if (socket == null) {
					return;
				}
				Logger.info(TAG, "DoStart-->start");
				
				// Set before the task is submitted, because the loop exits at once if it reads
				// false; it is set back to false when the executor refuses the task.
				active = true;
				try{
					ExecutorHolder.EXECUTOR.execute(this);
				} catch (RejectedExecutionException e) {
					Logger.error(TAG, e.toString());
					active = false;
				}				
			} catch (Exception e) {
				Logger.debug(TAG, e.toString());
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
			} catch (Exception e) {							
				return;
			} finally {
				Logger.info(TAG, "DoStop-->stop");
				// Runs on both the normal and the exception path, so the receiver can be started
				// again with a new socket.
				active = false;
				socket = null;				
			}
		}		
	}
	
	protected void release() {
		stop();
		// Clearing the singleton makes the next getInstance build a new receiver and a new
		// multicast lock.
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
				// Each pass pairs acquire with the release in finally, so a receive that throws
				// does not leave the lock held.
				multicastLock.acquire();
				receiveBuffer = new byte[HEADER_SIZE];
				receivePacket = new DatagramPacket(receiveBuffer,receiveBuffer.length);
				Logger.info(TAG, "run-->run  C ");
				socket.receive(receivePacket);
				if (receivePacket.getAddress() != null) {
					try{
						ExecutorHolder.EXECUTOR.execute(new AckTask(receivePacket, receiveBuffer));
					}catch (RejectedExecutionException e) {
						Logger.error(TAG, e.toString());
					}
				} else {
					Logger.debug(TAG, "null data");
				}
			} catch(Exception e) {
				Logger.logException(e);
				// Closing the socket in stop makes receive throw, which is the normal way out of
				// this loop.
				break;
			}finally {
				multicastLock.release();
			}
		}
		
		Logger.debug(TAG, "run end");
	}
	/**
	 * Carries a packet and the array it was read into, so the loop can go back to receive while
	 * handleAck runs on the executor.
	 */
	class AckTask implements Runnable{
		DatagramPacket packet;
		byte[] payload;
		
		public AckTask(DatagramPacket packet, byte[] payload) {
			super();
			this.packet = packet;
			this.payload = payload;
		}

		@Override
		public void run() {
			handleAck(packet, payload);
		}
		
	}
	
	/**
	 * 解析ip地址和序号并重置对应的序号是否有未收到的包
	 * @param packet
	 * @param buf
	 */
	protected synchronized void handleAck(DatagramPacket packet, byte[] buf){
		
		// handleAck is synchronized on the instance, so concurrent AckTasks update the cache one
		// at a time; the array is first trimmed to the received length.
		byte[] buffer = Arrays.copyOfRange(buf, 0, packet.getLength());
		// The key is the sender's host address followed by PacketCodec.bytesToString of id bytes
		// 0-2.
		String packetId = packet.getAddress().getHostAddress()+PacketCodec.bytesToString(Arrays.copyOfRange(buffer, 0, 3));
		
		Logger.debug(TAG, Arrays.toString(buffer));
		Logger.debug(TAG, "packetId="+packetId);
		ChunkMap byteBuffer = chunkStore.getPacketCache(packetId);
		// Byte 3 is the chunk index, read unsigned: a byte of -1 gives 255.
		int i = buffer[3]&0xff;	
		
		if (byteBuffer != null) {
			chunkStore.removePacketCache(byteBuffer, i);
			Logger.debug(TAG, "packetId="+packetId+",buffer[3]="+(buffer[3]&0xff));
			// When the last entry has been removed, the whole body is dropped through the owner
			// looked up by the same key.
			if(byteBuffer.size() == 0){
				chunkStore.removeBody(chunkStore.packetOwners.get(packetId), true);
				Logger.debug(TAG, "移除任务="+packetId);
			}
		} else {
			Logger.debug(TAG, "数据没有找到或已经移除");
		}
	}
}
