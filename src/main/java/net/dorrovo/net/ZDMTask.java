/*
 * Downloads one HTTP resource into a temporary file named path plus DOWNLOAD_SUFFIX, fetching it
 * as byte ranges on worker threads and renaming the file to path when every byte is written.
 * start() only marks the task pending and calls onQueued; startDownload() launches a TaskThread
 * that sends a HEAD request to learn the size, opens or creates the temporary file, splits the
 * size into segments unless some were restored, then runs one PartThread per unfinished segment
 * and waits for them on a ThreadRegistry. The workers share the RandomAccessFile and progress
 * counters through the synchronized writeChunk and addProgress. pause, passiveCancel and cancel
 * raise flags that the threads poll, and the segment list can be saved to JSON and restored so a
 * later run resumes.
 */
package net.dorrovo.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import net.talrolor.utils.DateUtil;
import net.talrolor.utils.Logger;

public class ZDMTask {
	private String logTag = "ZDMTask";

	/** Suffix of the temporary file used while a download is in progress. */
	public static final String DOWNLOAD_SUFFIX = ".dm!";

	public enum EDownloadErrorStatus { ERR_CONNECT, ERR_CREATE_FILE, ERR_WRITE_FILE, ERR_CONN_LOST, NO_ERROR }
	public enum EDownLoadStatus { STAT_PENDING, STAT_DOWNLOADING, STAT_STOPPED,
		STAT_CANCELED, STAT_FAILED, STAT_FINISHED, STAT_PASSIVE_CANCEL, STAT_READY_DM }
	
	public interface DownloadListener {
		String resolvePath(Object context, String... urls);

		void onError(ZDMTask task, EDownloadErrorStatus status);

		void onProgress(ZDMTask task, long downloadedBytes, long totalSize);

		void onSpeedChanged(ZDMTask task, float speed);

		void onStatusChanged(ZDMTask task, EDownLoadStatus status);

		void onQueued(ZDMTask task);

		void onRecordChanged(ZDMTask task);
	}

	private DownloadListener listener;
	public Object context;
	private int splitCount = 1;
	private int retryCount = 3;

	private ThreadRegistry threadRegistry;

	/**
	 * Each entry covers one inclusive byte range: totalBytes is its first byte, doneBytes its last
	 * byte, and lastBytes the next offset to write, so the range is complete once lastBytes
	 * exceeds doneBytes.
	 */
	private List<TransferStats> segments;

	public String taskId = "";
	public String url = "";
	public String path = "";
	public EDownLoadStatus status = EDownLoadStatus.STAT_PENDING;
	public long lastModified = 0;
	public long downloadedBytes = 0;
	public long totalSize = 0;
	public float speed = 0;

	public String objType = "";
	public String objId = "";

	public boolean resumable = true;

	/**
	 * Both flags are plain fields that the worker threads read on every loop pass; startDownload
	 * clears them and pause, passiveCancel and cancel set them.
	 */
	boolean needsStop = false;
	boolean needsCancel = false;

	private RandomAccessFile file = null;
	private TaskThread taskThread = null;

	public int priority = -1;
	public String extra = "";

	public static final String CLIENT_ID = "Client_Id";
	public static final String TASK_NAME = "Task_Name";
	public static final String TASK_ID = "Task_Id";
	public static final String OBJ_ID = "Obj_Id";
	public static final String SERVER_TAG = "Server_Tag";
	public static final String FILE_MD5 = "File_Md5";
	public static final String FILE_ADDR = "File_Addr";

	public String clientId = "";
	public String taskName = "";
	public String serverTag = "";
	public String fileMd5 = "";
	
	/** Whether the task identification headers are sent with each request. */
	public boolean sendCustomHeaders = true;

	public void setObjInfo(String objType, String objId) {
		this.objType = objType;
		this.objId = objId;
	}

	public ZDMTask(DownloadListener listener) {
		this.listener = listener;
		segments = new ArrayList<TransferStats>();
	}

	public ZDMTask(DownloadListener listener, String url, String path) {
		this.taskId = UUID.randomUUID().toString();
		lastModified = DateUtil.currentTimeMillis();
		this.listener = listener;
		this.url = url;
		this.path = path;
		segments = new ArrayList<TransferStats>();
	}

	long lastReportedBytes = 0;
	long lastReportTime = 0;
	/**
	 * Speed is the number of bytes since the last report divided by the seconds elapsed. For
	 * example, 500000 new bytes after 2500 ms gives 200000 bytes per second. A report fires after
	 * more than 2 s, on the first call (lastReportedBytes still 0), or once the whole size is
	 * reached, so the final progress is always sent.
	 */
	synchronized void addProgress(long bytes) {
		downloadedBytes += bytes;

		long nowTime = DateUtil.currentTimeMillis();
		long count = nowTime - lastReportTime;
		if (count > 2000 || lastReportedBytes == 0 || downloadedBytes >= totalSize) {
			float speed = (float) (downloadedBytes - lastReportedBytes)
					/ ((float) count / 1000);
			listener.onRecordChanged(this);
			this.speed = speed;
			listener.onSpeedChanged(this, speed);
			listener.onProgress(this, downloadedBytes, totalSize);
			lastReportedBytes = downloadedBytes;
			lastReportTime = nowTime;
		}
	}

	/**
	 * A newly created file holds none of the earlier bytes, so overall progress goes back to 0 and
	 * each segment's write offset goes back to its first byte. If the file cannot be opened,
	 * whatever exists at the path is deleted and false is returned.
	 */
	boolean createFile(String path) {
		Logger.debug(logTag, "createFile...");
		downloadedBytes = 0;
		for (TransferStats seg : segments) {
			seg.lastBytes = seg.totalBytes;
		}
		try {
			file = new RandomAccessFile(path, "rw");
			return true;
		} catch (Exception e) {
			Logger.logException(e);
			File destFile = new File(path);
			destFile.delete();
			return false;
		}
	}

	/**
	 * Synchronized because every PartThread shares one RandomAccessFile, and a seek followed by a
	 * write must not interleave with another thread's seek. It returns false when no file is open
	 * or the write throws, and the caller then stops that worker.
	 */
	synchronized boolean writeChunk(long offset, byte[] buffer, int len) {
		if (file != null) {
			try {
				file.seek(offset);
				file.write(buffer, 0, len);
				return true;
			} catch (IOException e) {
				Logger.logException(e);
				String estr = e.toString();
				if (estr.contains("ENOSPC")) {
				}
			}
		}
		return false;
	}

	/**
	 * onRecordChanged is skipped only for a cancel, while onStatusChanged fires for every status.
	 */
	void setStatus(EDownLoadStatus status) {
		this.status = status;
		if (this.status != EDownLoadStatus.STAT_CANCELED)
			listener.onRecordChanged(this);
		listener.onStatusChanged(this, status);
	}

	/**
	 * The remainder goes to the first segment. For example, with totalSize 10 and splitCount 3,
	 * segSize is 2 and the remainder is 1, giving the ranges 0-3, 4-6 and 7-9. With splitCount 1
	 * the single range is 0 to totalSize-1, and a size of 0 produces no segments at all.
	 */
	void splitSegments() {
		long segSize = (totalSize / splitCount) - 1;
		long segSizeRemainder = totalSize % splitCount;

		for (long i = 0; i < totalSize; i += (segSize + 1)) {
			TransferStats ts = new TransferStats();
			segments.add(ts);

			ts.totalBytes = i;
			ts.lastBytes = i;

			if (i == 0) {
				ts.doneBytes = segSize + segSizeRemainder;
				i += segSizeRemainder;
			} else {
				ts.doneBytes = i + segSize;
			}
		}
	}

	/**
	 * The saved keys are begin, end and progress, and they are the ones restoreSegments reads
	 * back.
	 */
	public JSONArray segmentsToJson() throws Exception {
		JSONArray result = new JSONArray();
		for (TransferStats s : segments) {
			JSONObject o1 = new JSONObject();
			o1.put("begin", s.totalBytes);
			o1.put("end", s.doneBytes);
			o1.put("progress", s.lastBytes);
			result.put(o1);
		}
		return result;
	}

	/**
	 * This appends to the current list without clearing it. Calling it before startDownload leaves
	 * the list non-empty, so the run keeps these ranges instead of splitting the size again.
	 */
	public void restoreSegments(JSONArray arr) throws Exception {
		int size = arr.length();
		for (int i = 0; i < size; i++) {
			JSONObject child = arr.getJSONObject(i);
			TransferStats ts = new TransferStats();
			ts.totalBytes = child.getLong("begin");
			ts.doneBytes = child.getLong("end");
			ts.lastBytes = child.getLong("progress");
			segments.add(ts);
		}
	}

	/**
	 * The task is not run here; it is marked pending and the listener is told to queue it, and
	 * startDownload does the actual work. A task that is already downloading is left untouched.
	 */
	public synchronized void start() {
		Logger.info(logTag, "start: "+taskId);
		if (this.status != EDownLoadStatus.STAT_DOWNLOADING) {
			setStatus(EDownLoadStatus.STAT_PENDING);
			listener.onQueued(null);
		}
	}

	public synchronized void startDownload() {
		Logger.debug(logTag, "real start obj.id: "+objId);
		lastReportTime = DateUtil.currentTimeMillis();
		needsStop = false;
		needsCancel = false;
		setStatus(EDownLoadStatus.STAT_DOWNLOADING);
		taskThread = new TaskThread();
		taskThread.start();
	}

	/**
	 * Pending or ready tasks only change status, and a running task first has its workers stopped.
	 * Any other status is ignored.
	 */
	public synchronized void pause() {
		switch (status) {
		case STAT_PENDING:
		case STAT_READY_DM:
			setStatus(EDownLoadStatus.STAT_STOPPED);
			break;
		case STAT_DOWNLOADING:
			needsStop = true;
			stopWorkers();
			setStatus(EDownLoadStatus.STAT_STOPPED);
			break;
		}
	}
	
	public synchronized void passiveCancel() {
		switch (status) {
		case STAT_PENDING:
		case STAT_READY_DM:
			setStatus(EDownLoadStatus.STAT_PASSIVE_CANCEL);
			break;
		case STAT_DOWNLOADING:
			needsStop = true;
			stopWorkers();
			setStatus(EDownLoadStatus.STAT_PASSIVE_CANCEL);
			break;
		}
	}

	/**
	 * Only pending, stopped, failed and downloading tasks react. A running task also sets
	 * needsCancel, so the TaskThread knows the temporary file may be discarded.
	 */
	public synchronized void cancel() {
		switch (status) {
		case STAT_PENDING:
		case STAT_STOPPED:
		case STAT_FAILED:
			setStatus(EDownLoadStatus.STAT_CANCELED);
			break;

		case STAT_DOWNLOADING:
			needsStop = true;
			needsCancel = true;
			stopWorkers();
			setStatus(EDownLoadStatus.STAT_CANCELED);
			break;
		}
	}

	/**
	 * This relies on taskThread having been set by startDownload. Clearing it afterwards tells the
	 * stopped TaskThread that it should close the file itself.
	 */
	private void stopWorkers() {
		taskThread.setStopped(true);
		if (threadRegistry != null) {
			Iterator<Thread> it = threadRegistry.getThreads().iterator();
			while (it.hasNext()) {
				PartThread thread = (PartThread) it.next();
				thread.setStopped(true);
			}
		}
		taskThread = null;
	}

	private String encodeUrl(String urlStr) {
		URL url = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e) {
			Logger.error(logTag, "getEncodedUrlPath(): "+e.toString());
			Logger.logException(e);
		}
		String[] part = url.getFile().split(File.separator);
		String encodedUrl = "";
		int i=0;
		for(String p : part) {
			try {
				p = URLEncoder.encode(p, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Logger.error(logTag, "getEncodedUrlPath(): "+e.toString());
				Logger.logException(e);
				p = null;
			}
			if(i==0) {
				encodedUrl += p;
			}else {
				encodedUrl += File.separator+p;
			}
			i++;
		}
		String s = String.format("%s://%s%s", url.getProtocol(), url.getAuthority(), encodedUrl);
		Logger.debug(logTag, "encryption encodeUrl: "+s);
		return s;
	}

	/**
	 * This is the coordinator for one run: it probes the size, prepares the file, drives the
	 * PartThreads, then finalizes the file and reports status and error.
	 */
	class TaskThread extends Thread {
		HttpURLConnection con = null;
		InputStream instream = null;
		boolean stopped = false;

		@Override
		public void run() {
			Logger.debug(logTag, "thread start...");

			boolean sizeFetched = totalSize > 0;
			boolean fileExists = false;
			boolean finished = false;

			int retries = retryCount;

			if (path.length() == 0)
				path = listener.resolvePath(context, "");

			String path2 = path + DOWNLOAD_SUFFIX;
			
			Logger.debug(logTag, " path:"+path+"\n url:"+url);

			// The HEAD probe is skipped when a size is already known, for example from a restored
			// record. Unknown hosts and truncated responses end the retries at once. An
			// EOFException on the last attempt refills retries from retry, which drops by one for
			// each EOF, so the extra attempts run out.
			if (!needsStop && !sizeFetched) {
				int retry = 2;
				boolean urlEncoded = false;
				boolean nameEncoded = false;
				while (!needsStop && retries-- > 0) {
					if (stopped)
						break;

					try {
						// Encoding the URL and the task name overwrites those fields, so these
						// flags make sure each is encoded only once across the retries.
						if (!urlEncoded) {
							url = encodeUrl(url);
							urlEncoded = true;
						}
						URL url2 = new URL(url);
						con = (HttpURLConnection) url2.openConnection();
						con.setConnectTimeout(10000);
						con.setReadTimeout(10000);

						Logger.debug(logTag, "zdm task --- clientId: "+clientId);
						if(sendCustomHeaders){
							con.setRequestProperty(CLIENT_ID, clientId);
							if (!nameEncoded) {
								taskName = URLEncoder.encode(taskName, "UTF-8");
								nameEncoded = true;
							}
							con.setRequestProperty(TASK_NAME, taskName);
							con.setRequestProperty(TASK_ID, taskId);
							con.setRequestProperty(OBJ_ID, objId);
							con.setRequestProperty(SERVER_TAG, serverTag);
							con.setRequestProperty(FILE_MD5, fileMd5);
							con.setRequestProperty(FILE_ADDR, XorCodec.xorEncode(url2.getFile()));
						}
						// Asking for identity encoding keeps content-length equal to the raw byte
						// count, which is what the range requests address.
						con.setRequestProperty("Accept-Encoding","identity");
						con.setRequestMethod("HEAD");
						con.connect();

						String contentLength = con.getHeaderField("content-length");
						Logger.debug(logTag, "content-length = "+contentLength
								+"  contentLength: "+con.getContentLength());

						instream = con.getInputStream();
						instream.close();
						con.disconnect();

						if (stopped)
							break;

						// A missing content-length header makes parseLong throw, and that counts
						// as one failed attempt.
						totalSize = Long.parseLong(contentLength);
						Logger.debug(logTag, "size_fetched:"+totalSize);
						sizeFetched = true;
						break;
					} catch (Exception e) {
						String estr = e.toString();
						if (estr.contains("UnknownHostException")
								|| estr.contains("unexpected end of stream")) {
							retries = 0;
						} else if (estr.contains("java.io.EOFException")) {
							if (retries == 0) {
								retries = retry;
							}
							retry--;
						}
						Logger.error(logTag, "Task thread: "+estr);
						Logger.logException(e);
					}finally {
						con = null;
						instream = null;
					}
				}
			}

			if (!needsStop && sizeFetched) {
				if (stopped) {
					Logger.debug(logTag, "isStop: "+stopped);
					return;
				}
				
				// A fresh registry for each run means awaitAll waits only for the workers started
				// here.
				if (threadRegistry != null) {
					threadRegistry.clear();
					threadRegistry = null;
				}
				
				if (threadRegistry == null)
					threadRegistry = new ThreadRegistry();
				

				try {
					File f = new File(path2);
					// An existing writable temporary file is reopened as it is, so restored
					// segment progress stays valid. Otherwise createFile resets all progress.
					if ((f.exists()) && (f.isFile()) && (f.canWrite())) {
						fileExists = true;
						Logger.debug(logTag, "open exist file");
						file = new RandomAccessFile(path2, "rw");
					} else {
						fileExists = createFile(path2);
					}
				} catch (Exception e) {
					file = null;
					Logger.logException(e);
					fileExists = false;
				}

				if (!needsStop && fileExists) {
					if (stopped) {
						Logger.debug(logTag, "isStop: "+stopped);
						return;
					}
					
					if (segments.isEmpty())
						splitSegments();

					if (stopped) {
						Logger.debug(logTag, "isStop: "+stopped);
						return;
					}
					

					// The loop runs once. A segment is unfinished while lastBytes is at most
					// doneBytes. If no segment was pending, every byte was already written, so
					// progress is set to the full size.
					int maxPart = 1;
					while (!needsStop && maxPart-- > 0) {
						boolean pending = false;
						for (TransferStats seg : segments) {
							Logger.debug(logTag,
										"part " + seg.totalBytes + " ~ "
												+ seg.doneBytes + ", progress "
												+ seg.lastBytes);
							if (seg.lastBytes < seg.doneBytes + 1) {
								pending = true;
								new PartThread(seg).start();
							}
						}

						if (pending) {
							threadRegistry.awaitAll();
						}

						Logger.debug(logTag, "task progress: "+downloadedBytes
								+" , size: "+totalSize);

						if (downloadedBytes >= totalSize) {
							finished = true;
							break;
						} else if (!pending) {
							downloadedBytes = totalSize;
							finished = true;
							break;
						}
					}
				}
			}

			// A stopped run exits without setting a status, because pause, passiveCancel or cancel
			// already did. The file is closed here only when stopWorkers has cleared taskThread.
			if (stopped) {
				Logger.debug(logTag, "isStop: "+stopped);
				synchronized (ZDMTask.this) {
					if (file != null && taskThread == null) {
						try {
							file.close();
						} catch (IOException e) {
							Logger.logException(e);
						}
						file = null;
					}
				}
				return;
			}

			Logger.debug(logTag,
					"threadpool ends, progress = "
							+ downloadedBytes + " / " + totalSize);
			Logger.debug(logTag,
					"needsStop = " + needsStop + ", needsCancel = "
							+ needsCancel);

			lastModified = DateUtil.currentTimeMillis();

			if (file != null) {
				try {
					file.close();
					file = null;
				} catch (IOException e) {
					Logger.logException(e);
				}
				File oldFile = new File(path2);
				// A failed rename turns finished back to false, so the task ends as failed. A
				// failure or cancel removes the temporary file only when the size was never
				// fetched, and a paused download keeps its file and records the file's time.
				if (finished) {
					finished = oldFile.renameTo(new File(path));
					lastModified = new File(finished ? path : path2).lastModified();
				} else if (!needsStop || needsCancel) {
					if (!sizeFetched)
						oldFile.delete();
				} else {
					lastModified = oldFile.lastModified();
				}
			}

			if (stopped) {
				Logger.debug(logTag, "isStop: "+stopped);
				return;
			}
			
			if (needsStop) {
				setStatus(needsCancel ? EDownLoadStatus.STAT_CANCELED
						: EDownLoadStatus.STAT_STOPPED);
			} else if (finished) {
				setStatus(EDownLoadStatus.STAT_FINISHED);
			} else {
				setStatus(EDownLoadStatus.STAT_FAILED);
			}

			// onError fires for every run that was not stopped, including a successful one, which
			// reports NO_ERROR.
			if (!needsStop) {
				EDownloadErrorStatus err = EDownloadErrorStatus.NO_ERROR;
				if (!sizeFetched)
					err = EDownloadErrorStatus.ERR_CONNECT;
				else if (!fileExists) {
					err = EDownloadErrorStatus.ERR_CREATE_FILE;
				} else if (!finished) {
					err = EDownloadErrorStatus.ERR_CONN_LOST;
				}
				listener.onError(ZDMTask.this, err);
			}

			Logger.debug(logTag, "thread finished.");
		}

		public void closeConnection() {
			if(con != null) {
				try {
					if(instream != null) {
						instream.close();
					}
					con.disconnect();
				} catch (Exception e) {
					Logger.error(logTag, "Task thread disconnect(): "+e.toString());
				}
			}
		}

		public void setStopped(boolean s) {
			stopped = s;
		}
	}

	class PartThread extends Thread {
		TransferStats segment;
		HttpURLConnection con = null;
		InputStream instream = null;
		boolean stopped = false;

		/**
		 * The worker registers before it starts, so awaitAll always counts it, and run removes it
		 * even after a Throwable.
		 */
		public PartThread(TransferStats seg) {
			segment = seg;
			threadRegistry.addThread(this);
		}

		@Override
		public void run() {
			try {
				download();
			} catch (Throwable e) {
				Logger.logException(e);
			}

			threadRegistry.removeThread(this);
		}

		/**
		 * Each attempt requests the inclusive range from the current write offset to the segment's
		 * end, so a retry resumes where the last attempt stopped. Retries end at once on an
		 * unknown host or a truncated stream.
		 */
		void download() {
			int retries = retryCount;
			byte[] buffer = new byte[10240];
			while (!needsStop && retries-- > 0) {
				if (segment.lastBytes >= segment.doneBytes + 1)
					break;

				if (stopped) {
					break;
				}

				try {
					long begin = segment.lastBytes;
					long end = segment.doneBytes;

					URL url2 = new URL(url);
					con = (HttpURLConnection) url2.openConnection();
					con.setRequestProperty("RANGE", "bytes=" + begin
							+ "-" + end);
					con.setConnectTimeout(10000);
					con.setReadTimeout(10000);

					Logger.debug(logTag, "part zdm task --- clientId: "+clientId);
					if(sendCustomHeaders){
						con.setRequestProperty(CLIENT_ID, clientId);
						con.setRequestProperty(TASK_NAME, taskName);
						con.setRequestProperty(TASK_ID, taskId);
						con.setRequestProperty(OBJ_ID, objId);
						con.setRequestProperty(SERVER_TAG, serverTag);
						con.setRequestProperty(FILE_MD5, fileMd5);
						con.setRequestProperty(FILE_ADDR, XorCodec.xorEncode(url2.getPath()));
					}
					con.setRequestMethod("GET");
					con.connect();

					// A server that ignores the range would send from byte 0, and writing that
					// data at a non-zero offset would corrupt the file, so the attempt fails
					// instead.
					if (begin > 0 && con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)
						throw new IOException("Range not honoured: " + con.getResponseCode());

					instream = con.getInputStream();
					while (true) {
						if (needsStop || stopped) {
							break;
						}
						int len = instream.read(buffer);
						if (len <= 0 || segment.lastBytes > segment.doneBytes
								|| needsStop || stopped)
							break;

						// A failed write stops only this worker, and its segment stays unfinished.
						if (writeChunk(segment.lastBytes, buffer, len)) {
							segment.lastBytes += len;
							addProgress(len);
						} else {
							setStopped(true);
						}
					}
					instream.close();
					con.disconnect();

					// A stream that ends early still leaves the retry loop, and the TaskThread
					// then sees the missing bytes as a download that did not finish.
					break;
				} catch (Exception e) {
					String estr = e.toString();
					if (estr.contains("UnknownHostException")
							|| estr.contains("unexpected end of stream")) {
						retries = 0;
					}
					Logger.error(logTag, "Part thread: "+estr);
					Logger.logException(e);
					closeConnection();
				}finally {
					con = null;
					instream = null;
				}
			}
			Logger.debug(logTag, "part " + this + " done, progress = "
							+ segment.lastBytes);
		}
		
		public void closeConnection() {
			if(con != null) {
				try {
					if(instream != null) {
						instream.close();
					}
					con.disconnect();
				} catch (Exception e) {
					Logger.error(logTag, "Part thread disconnect(): "+e.toString());
				}
			}
		}

		public void setStopped(boolean s) {
			stopped = s;
		}
	}
	
	/**
	 * This removes only the temporary file and leaves any completed file at path alone.
	 */
	public void deleteTempFile() {
		String filePath = path + DOWNLOAD_SUFFIX;
		File file = new File(filePath);
		if(file.exists()) {
			file.delete();
		}
	}
	

}
