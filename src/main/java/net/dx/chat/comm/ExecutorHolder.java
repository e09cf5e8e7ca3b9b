/*
 * Provides one shared cached thread pool on which every send task, including the send loop, runs.
 */
package net.dx.chat.comm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ExecutorHolder {
	public static final ExecutorService EXECUTOR=Executors.newCachedThreadPool();
}
