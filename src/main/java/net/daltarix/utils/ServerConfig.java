package net.daltarix.utils;

/**
 * Settings of the image loader.
 */
public class ServerConfig {

	/** Whether loaded pictures are also kept as files, besides memory. */
	public static boolean isDiskCacheEnabled() {
		return true;
	}
}
