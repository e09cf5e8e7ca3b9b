package net.dx.cye.transmission.custom;

/**
 * ProgressHandler overwrites position in place on every progress tick.
 */
public class PlaybackInfo {
	public String key ;
	public Player.State state ;
	/**
	 * From beginning to current position
	 */
	public long position = 0;
	/**
	 * From beginning to end
	 */
	public long duration = 0;
	
	public Object payload;
	
	public String url;
}
