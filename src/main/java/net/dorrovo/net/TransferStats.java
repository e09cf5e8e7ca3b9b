/*
 * Mutable byte counters for one transfer, set directly without checks.
 */
package net.dorrovo.net;

/**
 * 传输进度
 */
class TransferStats {
	/**已下载字节数*/
	public long doneBytes;
	/**文件总长度，大小*/
	public long totalBytes;
	public long lastBytes = 0;
}
