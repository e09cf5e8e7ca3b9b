/*
 * Receives short text messages on UDP port 27247 and passes each one, with the sender's address,
 * to a single listener. start binds the socket and runs this object on ExecutorHolder.EXECUTOR,
 * where run loops on the blocking receive and hands every datagram to a DeliverTask. stop closes
 * the socket, which makes the blocked receive throw and ends the loop. The active flag and socket
 * field are shared between the caller's thread and the loop thread.
 */
package net.dx.chat.comm;

import net.talrolor.utils.Logger;
import android.content.Context;
import android.net.wifi.WifiManager;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.RejectedExecutionException;

/**
 * 多播消息接收
 *
 */
public class MulticastMessageReceiver implements Runnable {
	protected static final String TAG = MulticastMessageReceiver.class.getSimpleName();
	
	/**
	 * DatagramPacket cuts longer datagrams to this size on receive, so only the first 1024 bytes
	 * reach the listener.
	 */
	private static final int BUFFER_SIZE = 1024;
	private static MulticastMessageReceiver instance = null;
	protected static final int PORT = 27247;
	
	Context appContext;
	
	private java.net.DatagramSocket socket = null;
	
	
	public interface MessageListener{
		void onMessage(String ipaddress,String msg);
	}
	
	byte[] receiveBuffer = new byte[BUFFER_SIZE];
	private DatagramPacket receivePacket = new DatagramPacket(receiveBuffer,receiveBuffer.length);
	protected Boolean active = false;

		
	private WifiManager.MulticastLock multicastLock;
	
	/**
	 * Only one listener is kept: setListener replaces it, and while it is null, messages are read
	 * and discarded.
	 */
	private MessageListener listener;
	private MulticastMessageReceiver(Context context) { 
		appContext = context.getApplicationContext();
		WifiManager  wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock(TAG); 
	}
	
	protected static synchronized MulticastMessageReceiver getInstance(Context context) {
		if(instance == null) {
			instance = new MulticastMessageReceiver(context);
		}
		return instance;
	}
	
	public void setListener(MessageListener listener) {
		this.listener = listener;
	}
	
	protected void openSocket(){
		Logger.info(TAG, "DoInit-->init");
		try {
			socket =  new DatagramSocket(PORT);
			
			// The kernel receive buffer is set to the same 1024 bytes.
			socket.setReceiveBufferSize(BUFFER_SIZE);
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
				
				// Set before the task is submitted, because run exits at once if it reads false;
				// it is set back to false when the executor refuses the task.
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
			} catch (Exception e) {							
				return;
			} finally {
				Logger.info(TAG, "DoStop-->stop");
				// Reset in finally, so the receiver can be started again after stop.
				active = false;
				socket = null;				
			}
		}		
	}
	
	protected void release() {
		stop();
		// Clearing the singleton makes the next getInstance build a new receiver.
		instance = null;
	}
	
	@Override
	public void run() {
		Logger.debug(TAG, "IsActived=" + active);
		
		while(active){
			try {	
				multicastLock.acquire();
				// A new array on each pass, because a DeliverTask may still hold the previous one
				// when the next receive begins.
				receiveBuffer = new byte[BUFFER_SIZE];
				receivePacket = new DatagramPacket(receiveBuffer,receiveBuffer.length);
				
				Logger.info(TAG, "run-->run  C ");
				socket.receive(receivePacket);
				if (receivePacket.getAddress() != null) {
					try{
						ExecutorHolder.EXECUTOR.execute(new DeliverTask(receivePacket, receiveBuffer));
					}catch (RejectedExecutionException e) {
						Logger.error(TAG, e.toString());
					} 
				} else {
					Logger.debug(TAG, "null data");
				}
			} catch(Exception e) {
				Logger.logException(e);
				// Closing the socket in stop makes receive throw, which ends the loop here.
				break;
			}finally {
				multicastLock.release();
			}
		}
		
		Logger.debug(TAG, "run end");
	}
	class DeliverTask implements Runnable{
		DatagramPacket packet;
		byte[] payload;
		
		public DeliverTask(DatagramPacket packet, byte[] payload) {
			super();
			this.packet = packet;
			this.payload = payload;
		}

		@Override
		public void run() {
			deliver(packet, payload);
		}
	}
	/**
	 * 解析消息并交给监听者
	 * @param packet
	 * @param buf
	 */
	protected synchronized void deliver(DatagramPacket packet, byte[] buf){
		// Only the received length is decoded, using the platform default charset; the rest of the
		// array is ignored.
		String msg = new String(buf, 0, packet.getLength());
		// deliver is synchronized, so the listener receives one message at a time from this
		// receiver.
		if (listener != null) {
			listener.onMessage(packet.getAddress().getHostAddress(),msg);
		}
	}
}
