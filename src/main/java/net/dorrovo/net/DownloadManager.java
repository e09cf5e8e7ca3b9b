/*
 * Keeps the list of download tasks, starts pending ones up to a concurrency limit and relays task
 * events to registered listeners. Tasks report back through the DownloadListener methods, which
 * wrap each event in a message for the handler. EventHandler then updates the counters and calls
 * the listeners; when a task ends, it calls onQueued again so the next pending task starts. The
 * task list is loaded from TaskStore in the constructor, written back by saveAndPause and deleted
 * by shutdown. Reads and changes of the list lock on the list itself, and waitForIdle blocks until
 * an IdleWatcher thread or a scheduling pass reports that nothing is running.
 */
package net.dorrovo.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dorrovo.net.ZDMTask.EDownLoadStatus;
import net.dorrovo.net.ZDMTask.EDownloadErrorStatus;
import net.talrolor.utils.DbHelperBase;
import net.talrolor.utils.Logger;

import org.json.JSONObject;

/**
 * 下载管理器
 * 
 */
public class DownloadManager implements ZDMTask.DownloadListener {
	static final String TAG = "ZDM";

	/**
	 * Only onQueued honours this cap; startPendingTasks starts every pending task regardless of
	 * it.
	 */
	int maxRunning = 1; // 最大同时下载数量
	/**
	 * These three counters are changed by EventHandler on the handler's thread as status, added
	 * and removed events arrive, and are reset to zero by clearAll.
	 */
	public int finishedCount = 0;
	public int totalCount = 0;
	public int failedCount = 0;

	List<ZDMTask> tasks; // 任务列表

	/**
	 * Becomes false on every onQueued call. It becomes true again when a scheduling pass finds
	 * nothing pending or downloading, when an IdleWatcher poll finds nothing downloading, or when
	 * waitForIdle is woken.
	 */
	boolean idle = true;
	Object idleLock = new Object(); // 空闲锁

	// -------------event handler staffs ----------
	@SuppressLint("HandlerLeak")
	Handler handler = new EventHandler(this);
	/**
	 * EventHandler switches on the literal values -1 to -7, so these codes must stay in step with
	 * its cases. The handler is bound to the looper of the thread that builds the manager, so
	 * listeners run on that thread.
	 */
	final int MSG_STATUS = -1;
	final int MSG_PROGRESS = -2;
	final int MSG_PERCENT = -3;
	final int MSG_ERROR = -4;
	final int MSG_ADDED = -5;
	final int MSG_REMOVED = -6;
	final int MSG_CUSTOM = -7;
	/**
	 * Added and removed events both post this one object. The handler reads
	 * its fields only when the message is delivered, so a later post can overwrite them first.
	 * Status, progress, speed and error events use a new TaskEvent instead.
	 */
	final TaskEvent eventHolder = new TaskEvent();

	/**
	 * Guarded by its own monitor, which EventHandler holds while it calls each listener.
	 */
	List<TaskListener> listeners = new ArrayList<TaskListener>();

	TaskStore store; // 系统任务保存

	/**
	 * Tasks loaded with downloading status are set back to pending, and only those changed tasks
	 * are passed to saveList. Nothing is started until scheduleTasks or another onQueued call
	 * runs.
	 */
	protected DownloadManager(Context context) {

		store = new TaskStore(context); // 创建存储对象
		tasks = store.loadList(store.listKey); // 取任务列表

		// 恢复下载中的任务状态为未下载
		List<ZDMTask> fixlist = new ArrayList<ZDMTask>();
		for (ZDMTask task : tasks) {
            if (task.status == EDownLoadStatus.STAT_DOWNLOADING) {
                task.status = EDownLoadStatus.STAT_PENDING;
                fixlist.add(task);
            }
        }

		// 继续跟踪下载
		if (fixlist.size() > 0)
			store.saveList(store.listKey, fixlist);
	}

	public void scheduleTasks() {
		// Passing null runs one scheduling pass without adding a task.
		onQueued(null); // 检测其他未下载的任务
	}

	/**
	 * Blocks the caller until idle is true. Each round starts a polling IdleWatcher thread and
	 * waits on idleLock. Once woken, by the watcher or by onQueued finding no work, it sets idle
	 * itself, so the loop ends after the first wake-up.
	 */
	public void waitForIdle() {
		Logger.debug(TAG, "waitFor idle: " + idle);
		while (!idle) {
			Logger.debug(TAG, "wait...............before");
			ensureIdleWatcher();
			synchronized (idleLock) {
				try {
					idleLock.wait();
				} catch (InterruptedException e) {
				}
			}
			Logger.debug(TAG, "wait...............after");
			idle = true;
		}
	}

	private void ensureIdleWatcher() {
		if (idle)
			return;
		new Thread(new IdleWatcher(this)).start();
	}

	// --------------- manager methods ------------------------------

	public void addListener(TaskListener listener) {
		synchronized (listeners) {
			// A listener already present is not added a second time, so it receives each event
			// once.
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeListener(TaskListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void clearListeners() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	public List<ZDMTask> getAllTasks() {
		// Returns a copy, so callers can iterate it without holding the tasks lock.
		List<ZDMTask> alltask = new ArrayList<ZDMTask>();
		synchronized (tasks) {
			alltask.addAll(tasks);
		}
		return alltask;
	}

	public List<ZDMTask> getTasksByType(String objType) {
		List<ZDMTask> tlist = new ArrayList<ZDMTask>();
		synchronized (tasks) {
			for (ZDMTask t : tasks)
                if (t.objType.equals(objType))
                    tlist.add(t);
		}
		return tlist;
	}

	/**
	 * A task is added once for each matching argument, so repeating a status in the arguments
	 * repeats the task; calling with no arguments gives an empty list.
	 */
	public List<ZDMTask> getTasksByStatus(EDownLoadStatus... status) {
		List<ZDMTask> tlist = new ArrayList<ZDMTask>();
		synchronized (tasks) {
			for (ZDMTask t : tasks)
                for (EDownLoadStatus s : status)
                    if (s == t.status) {
                        tlist.add(t);
                    }
		}
		return tlist;
	}

	public ZDMTask findTaskByObject(String type, String objId) {
		synchronized (tasks) {
			for (ZDMTask t : tasks)
                if (t.objId.equals(objId) && t.objType.equals(type))
                    return t;
		}
		return null;
	}

	/**
	 * A task matches on type together with either the object id or the URL. The empty-field check
	 * runs only on a task that did not match, and it aborts the whole search with a
	 * NullPointerException, so an earlier task with an empty object id, URL or type ends the
	 * search before any later match.
	 */
	public ZDMTask findTask(String type, String objId, String url) {
		synchronized (tasks) {
			for (ZDMTask t : tasks) {
				if ((t.objId.equals(objId) || t.url.equals(url)) && t.objType.equals(type))
                    return t;

				if (t.objId.equals("") || t.url.equals("") || t.objType.equals(""))
                    throw new NullPointerException("Exception: t.uuid: " + t.taskId + " t.path: " + t.path + " t.objId: " + t.objId + " t.url: " + t.url + " t.objType: "
							+ t.objType);
			}
		}
		return null;
	}

	public boolean hasTask(String objType, String objId) {
		return findTaskByObject(objType, objId) != null;
	}

	/**
	 * 创建一个下载任务
	 * 
	 * @param url
	 *            下载URL地址
	 * @param path
	 *            下载文件名
	 */
	public ZDMTask createTask(String url, String path) {
		// The task is queued at once through addTask, so if it is pending and a slot is free it
		// has already been started when this returns.
		ZDMTask task = new ZDMTask(this, url, path);
		addTask(task);
		return task;
	}

	public ZDMTask createTaskWithObject(String objType, String objId, String url, String path) {
		ZDMTask task = new ZDMTask(this, url, path);
		task.setObjInfo(objType, objId);
		addTask(task);
		return task;
	}

	/**
	 * 添加一个任务
	 */
	public void addTask(ZDMTask task) {
		// Adding goes through onQueued, which appends the task, posts the added event and runs a
		// scheduling pass.
		onQueued(task);
	}

	/**
	 * The temp file is deleted while the list lock is held. The removed event posted afterwards
	 * carries the task's status so EventHandler can lower the matching counter.
	 */
	public void removeTask(ZDMTask t) {
		synchronized (tasks) {
			tasks.remove(t);
			t.deleteTempFile();
		}

		eventHolder.task = t;
		eventHolder.status = t.status;
		handler.obtainMessage(MSG_REMOVED, eventHolder).sendToTarget();
	}

	// 恢复所有任务为下载
	public void resumeAll() {
		synchronized (tasks) {
			for (ZDMTask t : tasks) {
                // Every task that is not downloading or finished, including failed and canceled
                // ones, is put back to pending; the onQueued call below then starts as many as the
                // free slots allow.
                if (t.status != EDownLoadStatus.STAT_DOWNLOADING && t.status != EDownLoadStatus.STAT_FINISHED)
                    t.status = EDownLoadStatus.STAT_PENDING; // 加到下载队列
            }
		}
		onQueued(null);
	}

	// 暂停所有正在下载的任务
	public void pauseAll() {
		synchronized (tasks) {
			// pause is called on every task whatever its status.
			for (ZDMTask t : tasks)
                t.pause();
		}
	}

	// 取消所有任务
	public void cancelAllTasks() {

		// Unlike stopAllTasks, this also deletes each task's temp file after cancelling it.
		synchronized (tasks) {
			for (ZDMTask t : tasks) {
				t.cancel();
				t.deleteTempFile();
			}

		}
	}

	/**
	 * 停止所有下载任务
	 */
	public void stopAllTasks() {
		synchronized (tasks) {
			for (ZDMTask t : tasks)
                t.cancel();
		}
	}

	/**
	 * 是否有下载任务
	 */
	public boolean hasActiveTasks() {
		synchronized (tasks) {
			for (ZDMTask t : tasks) {
                // Pending counts as active even before any transfer has started.
                if (t.status == EDownLoadStatus.STAT_DOWNLOADING || t.status == EDownLoadStatus.STAT_PENDING) {
                    return true;
                }
            }
		}
		return false;
	}

	public void clearAll() {
		// Empties the list and the counters without posting removed events or deleting any files.
		synchronized (tasks) {
			tasks.clear();
		}
		totalCount = 0;
		finishedCount = 0;
		failedCount = 0;
	}

	/**
	 * 清除已结束的任务
	 * 
	 * @param delete
	 *            是否删除文件
	 */
	public void removeTerminated(boolean delete) {
		List<ZDMTask> removedList = new ArrayList<ZDMTask>();
		synchronized (tasks) {
			for (ZDMTask task : tasks) {
				switch (task.status) {
                    case STAT_CANCELED:
                    case STAT_FAILED:
                    case STAT_FINISHED:
                        removedList.add(task);
                        break;
				}
			}
			// Removal uses a separate list because removing from tasks while iterating over it
			// would throw ConcurrentModificationException.
			tasks.removeAll(removedList);
		}
		if (delete) {
			for (ZDMTask t : removedList) {
				// Deletes the file at the task's path and the file with the ".dm!" suffix beside
				// it; a failed File.delete is ignored.
				new File(t.path).delete();
				new File(t.path + ".dm!").delete();
			}
		}
	}

	/**
	 * Serves as both the DownloadListener callback and the scheduler entry. A non-null task is
	 * appended and announced, then the pass counts pending and downloading tasks and starts
	 * pending ones in list order until maxRunning are running. The method is synchronized so two
	 * passes cannot overlap.
	 */
	@Override
	synchronized public void onQueued(ZDMTask t) {
		idle = false;

		// fire new task event
		List<ZDMTask> pending = new ArrayList<ZDMTask>();
		int running = 0;
		synchronized (tasks) {
			if (t != null) {
				tasks.add(t);
				onAdded(t);
			}

			for (ZDMTask task : tasks) {
                if (task.status == EDownLoadStatus.STAT_PENDING) {
                    pending.add(task);
                } else if (task.status == EDownLoadStatus.STAT_DOWNLOADING) {
                    running++;
                }
            }
		}

		// now let's do some schedule calculation
		// check if we still have pending tasks
		if (pending.size() < 1 && running == 0) {
			idle = true; // no active tasks
			synchronized (idleLock) {
				idleLock.notify();
			}
		}

		// Example: with maxRunning 1 and one task downloading, quota is 0 and nothing starts. With
		// none downloading and three pending, quota is 1 and only the first pending task in list
		// order starts.
		int quota = maxRunning - running;
		while (quota-- > 0 && pending.size() > 0) {
			ZDMTask f = pending.remove(0);
			f.startDownload();
		}
	}

	public void startPendingTasks() {
		synchronized (tasks) {
			for (ZDMTask t : tasks) {
                if (t.status == EDownLoadStatus.STAT_PENDING)
                    t.startDownload();
            }
		}
	}

	// --------------antilsiten global events-------------------

	private void onTaskChanged(ZDMTask t) {
	}

	@Override
	public void onStatusChanged(ZDMTask t, EDownLoadStatus status) {
		// Events for a null task are dropped.
		if (t != null) {
			TaskEvent te = new TaskEvent();
			te.task = t;
			te.status = status;
			handler.obtainMessage(MSG_STATUS, te).sendToTarget();
		}
	}

	@Override
	public void onProgress(ZDMTask t, long done, long all) {
		TaskEvent te = new TaskEvent();
		te.status = t.status;
		te.task = t;
		te.bytesDone = done;
		te.bytesTotal = all;
		handler.obtainMessage(MSG_PROGRESS, te).sendToTarget();
	}

	@Override
	public void onSpeedChanged(ZDMTask t, float speed) {
		TaskEvent te = new TaskEvent();
		te.status = t.status;
		te.task = t;
		// Speed travels in the percent field and reaches listeners through onPercent.
		te.percent = speed;
		handler.obtainMessage(MSG_PERCENT, te).sendToTarget();
	}

	@Override
	public void onError(ZDMTask t, EDownloadErrorStatus err) {
		TaskEvent te = new TaskEvent();
		te.status = t.status;
		te.task = t;
		te.error = err;
		handler.obtainMessage(MSG_ERROR, te).sendToTarget();
	}

	/**
	 * Runs inside onQueued while the tasks lock is held. Listeners are called later on the
	 * handler's thread, which is also where totalCount is raised.
	 */
	public void onAdded(ZDMTask t) {
		eventHolder.status = t.status;
		eventHolder.task = t;
		handler.obtainMessage(MSG_ADDED, eventHolder).sendToTarget();
	}

	/**
	 * Both methods post MSG_CUSTOM, which EventHandler passes to onCustomMessage on the handler's
	 * thread; postEvent leaves arg1 and arg2 at zero.
	 */
	public void postMessage(int arg1, int arg2, Object obj) {
		handler.obtainMessage(MSG_CUSTOM, arg1, arg2, obj).sendToTarget();
	}

	public void postEvent(Object obj) {
		handler.obtainMessage(MSG_CUSTOM, obj).sendToTarget();
	}

	/**
	 * notification of a custom message
	 * 
	 * @param arg1
	 * @param arg2
	 * @param obj
	 */
	protected void onCustomMessage(int arg1, int arg2, Object obj) {
		// override me to do something
	}

	@Override
	public String resolvePath(Object obj, String... paths) {
		// No path is resolved here; it always returns null.
		return null;
	}

	@Override
	public void onRecordChanged(ZDMTask t) {
		onTaskChanged(t);
	}

	/**
	 * 保存和暂停所有的任务
	 */
	synchronized public void saveAndPause() {
		// Only tasks that were downloading are saved; pending ones are paused but not kept. After
		// the wait for idle, the saved tasks are set to pending before writing, so a later load
		// queues them again.
		List<ZDMTask> savedList = new ArrayList<ZDMTask>();
		synchronized (tasks) {
			for (ZDMTask task : tasks) {
				switch (task.status) {
                    case STAT_PENDING:
                        task.pause();
                        break;
                    case STAT_DOWNLOADING:
                        savedList.add(task);
                        task.pause();
                        break;
				}
			}
		}
		waitForIdle();
		for (ZDMTask t : savedList)
                t.status = EDownLoadStatus.STAT_PENDING;
		store.saveList(store.listKey, savedList);
		clearListeners();
	}

	/**
	 * 关闭 - 取消所有任务并移除监听
	 */
	synchronized public void shutdown() {

		// Temp files are deleted for downloading, canceled and failed tasks, while pending and
		// finished tasks keep theirs. After the wait, the stored list is deleted and all in-memory
		// state is reset.
		synchronized (tasks) {
			for (ZDMTask task : tasks) {
				switch (task.status) {
                    case STAT_PENDING:
                        task.pause();
                        break;
                    case STAT_DOWNLOADING:
                        task.pause();
                        task.deleteTempFile();
                        break;
                    case STAT_CANCELED:
                    case STAT_FAILED:
                        task.deleteTempFile();
                        break;
				}
			}
		}

		waitForIdle();
		clearListeners();
		store.deleteList(store.listKey);
		clearAll();
	}

	/**
	 * Persists tasks as JSON under the single registered list key; the id callbacks map the
	 * store's uuid onto taskId.
	 */
	class TaskStore extends DbHelperBase {
		final String listKey = "taskList";

		public TaskStore(Context context) {
            super(context, TAG);
            registerList(listKey);
        }

		@Override
		public String getId(Object object) {
			return getUuid((ZDMTask) object);
		}

		@Override
		public void setId(Object object, String uuid) {
			setUuid((ZDMTask) object, uuid);
		}

		@Override
		public byte[] toBytes(Object object) {
			ZDMTask task = (ZDMTask) object;
			// The ZDMTask-typed variable makes this call resolve to the overload below rather than
			// recurse into this method.
			return toBytes(task);
		}

		public byte[] toBytes(ZDMTask task) {
			try {
				JSONObject obj = new JSONObject();
				obj.put("uuid", task.taskId);
				obj.put("url", task.url);
				obj.put("path", task.path);
				// Status is stored as its enum ordinal, so reordering or inserting EDownLoadStatus
				// constants changes what saved records mean when read back.
				obj.put("status", task.status.ordinal());
				obj.put("mtime", task.lastModified);
				obj.put("progress", task.downloadedBytes);
				obj.put("size", task.totalSize);
				obj.put("parts", task.segmentsToJson());

				// get important parameters
				obj.put("objType", task.objType);
				obj.put("objId", task.objId);
				// Encoded with the platform default charset, which fromBytes also uses to decode;
				// any exception makes this return null.
				return obj.toString().getBytes();
			} catch (Exception e) {
				Logger.error(e);
			}
			return null;
		}

		public ZDMTask fromBytes(byte[] buffer) {

			ZDMTask task = null;

			try {
				String json = new String(buffer, 0, buffer.length);
				JSONObject obj = new JSONObject(json);
				task = new ZDMTask(DownloadManager.this);
				task.taskId = obj.getString("uuid");
				task.url = obj.getString("url");
				task.path = obj.getString("path");
				// An ordinal out of range throws here and, like a missing key, makes fromBytes log
				// the error and return null.
				task.status = EDownLoadStatus.values()[obj.getInt("status")];
				task.lastModified = obj.getLong("mtime");
				task.downloadedBytes = obj.getLong("progress");
				task.totalSize = obj.getLong("size");
				task.restoreSegments(obj.getJSONArray("parts"));

				task.objType = obj.getString("objType");
				task.objId = obj.getString("objId");
			} catch (Exception e) {
				Logger.error(e);
				task = null;
			}
			return task;
		}

		public String getUuid(ZDMTask value) {
			return value.taskId;
		}

		public void setUuid(ZDMTask value, String uuid) {
			value.taskId = uuid;
		}
	}

	/**
	 * Message payload read by EventHandler; which fields are filled depends on the message kind.
	 */
	class TaskEvent {
		ZDMTask task;
		EDownLoadStatus status;
		EDownloadErrorStatus error;
		float percent; // speed
		long bytesTotal;
		long bytesDone;
	}

	// --------------Task event listener class--------------
	public interface TaskListener {
		/**
		 * Every callback runs on the handler's thread while the listeners lock is held, so a
		 * callback that adds or removes a listener changes the list during iteration and triggers
		 * ConcurrentModificationException.
		 */
		void onAdded(ZDMTask t);

		void onRemoved(ZDMTask t);

		void onStatusChanged(ZDMTask t, EDownLoadStatus status);

		void onProgress(ZDMTask t, long bytesDone, long bytesTotal);

		void onPercent(ZDMTask t, float speed);

		void onError(ZDMTask t, EDownloadErrorStatus err);
	}
}
