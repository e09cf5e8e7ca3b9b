/*
 * Singleton that starts SocketService once and stops it. The stored Intent records whether a start
 * is outstanding, so repeated start calls do not call startService again, and stop without a prior
 * start does nothing.
 */
package net.dorrovo.net;

import android.content.Context;
import android.content.Intent;

public class SocketServiceController {
	private static SocketServiceController instance;
	private Intent intent;
	private Context context;
	
	private SocketServiceController(Context context){
		this.context = context;
	}
	
	/**
	 * The Context from the first call is kept; later ones are ignored.
	 */
	public static synchronized SocketServiceController getInstance(Context context){
		if(instance==null){
			instance = new SocketServiceController(context);
		}
		return instance;
	}
	
	public void start(){
		if(intent==null){
			intent = new Intent(context, SocketService.class);
			context.startService(intent);
		}
	}
	
	public void stop(){
		if(intent!=null){
			context.stopService(intent);
			intent = null;
		}
	}
}
