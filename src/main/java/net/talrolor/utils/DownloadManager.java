/*
 * Keeps a stored list of download tasks and runs at most maxConcurrent of them at once. It also
 * passes task events to registered listeners on the handler's thread. Tasks are loaded from
 * TaskStore's NewTaskList table at construction. onTaskAdded is the scheduler that adding,
 * resuming, resetting and finished downloads all go through. Task callbacks become TaskMessage
 * objects posted to MessageHandler, which hands them to each listener. The tasks and listeners
 * lists are each guarded by synchronizing on the list itself, and waitForIdle blocks on idleLock
 * until onTaskAdded or an IdleWatcher reports no work.
 */
package net.talrolor.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.dx.cye.bean.PkgBundleItem;

import org.json.JSONObject;

public class DownloadManager implements TaskListener {
	static final String TAG = DownloadManager.class.getSimpleName();
	/**
	 * Upper bound on tasks in status 1 that onTaskAdded will allow; it starts only enough waiting
	 * tasks to fill the gap.
	 */
	int maxConcurrent = 3;
	/**
	 * Set false by every onTaskAdded call; set true when onTaskAdded finds nothing waiting or
	 * running, or when IdleWatcher gives up.
	 */
	boolean idle = true;
	Object idleLock = new Object();
	/**
	 * These what-codes must match the case labels in MessageHandler.handleMessage.
	 */
	final int MSG_PART = -1, MSG_PROGRESS = -2, MSG_SPEED = -3,
			MSG_STATE = -4, MSG_COMPLETE = -5, MSG_DROP = -6, MSG_CUSTOM = -7;

	@SuppressLint("HandlerLeak")
	Handler handler = new MessageHandler(this); // 消息处理对象
	List<TaskListener> listeners = new ArrayList<TaskListener>(); // 激活的任务监听器
	
	List<DownloadTask> tasks;
	TaskStore store;

	protected DownloadManager(Context ctx) {
		this.store  = new TaskStore(ctx);
		// The store's records are the starting list; tasks added later are written back only
		// through onTaskStarted.
		tasks = store.loadAll("NewTaskList");
		List<DownloadTask> ll = new ArrayList<DownloadTask>();
		// tasks still marked as running (1) are put back to waiting (0)
		for (DownloadTask t : tasks) {
			if (t.status == 1) {
				t.status = 0;
				ll.add(t);
			}
		}
		// Only the reset records are rewritten, so a restart never leaves a task stuck in status 1
		// with no thread behind it.
		if (ll.size() > 0) store.updateAll("NewTaskList", ll);
	}

	public void scheduleNext() {
		// A null target adds nothing and only re-runs the scheduling pass.
		onTaskAdded (null);
	}
	
	/**
	 * Each wait round starts an IdleWatcher, and onTaskAdded can also notify. After one wakeup
	 * idle is forced true, so the loop ends even if tasks are still running.
	 */
	public void waitForIdle() {
		Logger.debug(TAG, "waitFor idle: " + idle);
		while (!idle) {
			Logger.debug(TAG, "wait...............before");
			// A new watcher starts on each round, so a wakeup comes even when no onTaskAdded call
			// happens.
			startIdleWatcher ();
			synchronized (idleLock) {
				try {
					idleLock.wait();
				} catch (InterruptedException e) {
					Logger.error(e);
				}
			}
			
			Logger.debug(TAG, "wait...............after");
			idle = true;
		}
	}

	private void startIdleWatcher() {
		if (!idle)
			new Thread(new IdleWatcher(this)).start();
	}

	public void addListener(TaskListener listener) {
		synchronized (listeners) {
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

	/**
	 * Returns a snapshot copy, so callers can iterate while tasks are added or removed.
	 */
	public List<DownloadTask> getTasks() {
		List<DownloadTask> list = new ArrayList<DownloadTask>();
		synchronized (tasks) {
			list.addAll(tasks);
		}
		return list;
	}

	public List<DownloadTask> getTasksByType(String objType) {
		List<DownloadTask> list = new ArrayList<DownloadTask>();
		synchronized (tasks) {
			for (DownloadTask t : tasks)
				if (t.ownerName.equals(objType))
					list.add(t);
		}
		return list;
	}

	public DownloadTask findTaskByObj(String objType, String objId) {
		synchronized (tasks) {
			for (DownloadTask t : tasks) {
				if (t.taskId.equals(objId) && t.ownerName.equals(objType))
					return t;
			}
		}
		return null;
	}
	
	public DownloadTask findTaskByPackage (String objType, String packageId) {
		synchronized (tasks) {
			for (DownloadTask t : tasks) {
				// Compares on bundleItem.appPkg, so every task of this owner that is checked
				// before a match must have a bundleItem.
				if (t.bundleItem.appPkg.equals(packageId) && t.ownerName.equals(objType))
					return t;
			}
		}
		return null;		
	}

	public DownloadTask findTaskByIdOrUrl(String objType, String objId,
			String url) {
		synchronized (tasks) {
			for (DownloadTask t : tasks) {
				// A task matches on either its id or its URL. A non-matching task with an empty
				// taskId, url or ownerName stops the search with NullPointerException.
				if ((t.taskId.equals(objId) || t.url.equals(url))
						&& t.ownerName.equals(objType)) {
					return t;
				} else if ( t.taskId.equals("") || t.url.equals("") || t.ownerName.equals("")){
					throw new NullPointerException ("Exception: t.uuid: " + t.taskUuid + " t.path: " + t.savePath + " t.objId: " + t.taskId + " t.url: " + t.url + " t.objType: " + t.ownerName);
				}
			}
		}
		return null;
	}

	public boolean hasTask(String objType, String objId) {
		return findTaskByObj(objType, objId) != null;
	}

	public DownloadTask createTask(String objType, String objId) {
		// The task is appended with no duplicate check; call hasTask first to avoid two entries
		// for the same owner and id.
		DownloadTask t = new DownloadTask(this, objType, objId);
		addTask(t);

		return t;
	}

	public DownloadTask createTaskWithPath(String objType, String objId,
			String url, String path) {
		DownloadTask t = new DownloadTask(this, url, path);
		t.setIdentity(objType, objId);
		addTask(t);

		return t;
	}

	public void addTask(DownloadTask t) {
		onTaskAdded(t);
	}

	public void removeTask(DownloadTask t) {
		synchronized (tasks) {
			tasks.remove(t);
		}
		// Removal is by uuid, and listeners learn of it later through MSG_DROP on the handler
		// thread.
		store.delete("NewTaskList", t.taskUuid);
		TaskMessage msg = new TaskMessage();
		msg.task = t;
		handler.obtainMessage(MSG_DROP, msg).sendToTarget();
	}

	public void resetPending() {
		synchronized (tasks) {
			for (DownloadTask t : tasks) {
				// Every status except 1 and 5 goes back to 0, so the scheduling pass below can
				// pick them up again.
				if (t.status != 1 && t.status != 5)
					t.status = 0;
			}
		}
		onTaskAdded(null);
	}

	public void pauseAll() {
		synchronized (tasks) {
			for (final DownloadTask t : tasks)
				t.stop();			
		}
	}

	public void resumeAll() {
		synchronized (tasks) {
			for (DownloadTask t : tasks)
				if (t.status == 2)
					t.setStatus(0);
		}
		onTaskAdded(null);
	}

	public void removeFinished(boolean deleteFiles) {
		List<DownloadTask> ll = new ArrayList<DownloadTask>();
		synchronized (tasks) {
			for (DownloadTask t : tasks) {
				// Statuses 3, 4 and 5 are all treated as done and dropped from memory and the
				// store.
				switch (t.status) {
				case 3:
				case 4:
				case 5:
					ll.add(t);
				}
			}
			tasks.removeAll(ll);
		}
		store.deleteAll("NewTaskList", ll);
		if (deleteFiles)
			for (DownloadTask t : ll) {
				new File(t.savePath).delete();
				// The sidecar file savePath + ".dm!" is deleted along with the main file.
				new File(t.savePath + ".dm!").delete();
			}
	}

	@Override
	public synchronized void onTaskAdded(DownloadTask target) {
		idle = false;
		List<DownloadTask> ll = new ArrayList<DownloadTask>();
		int active = 0;
		synchronized (tasks) {
			if (target != null) {
				tasks.add(target);
				// Posts MSG_COMPLETE for the new task so listeners see it before it runs.
				onTaskPaused(target);
			}
			// 0: waiting, 1: running
			for (DownloadTask t : tasks) {
				if (t.status == 0) {
					ll.add(t);
				} else if (t.status == 1)
					active++;
			}
		}
		// Nothing waiting and nothing running means the queue is idle, so waitForIdle is woken.
		if (ll.size() < 1 && active == 0) {
			idle = true;
			synchronized (idleLock) {
				idleLock.notify();
			}
		}
		// Starts waiting tasks in list order. For example, with maxConcurrent 3, one task running
		// and four waiting, n starts at 2 and two tasks start. If more than 3 are running, n is
		// negative and none start.
		for (int n = this.maxConcurrent - active; n > 0 && ll.size() > 0; n--) {
			DownloadTask t = ll.remove(0);
			t.start();
		}
	}

	public void startPending() {
		// Starts every waiting task without the maxConcurrent limit that onTaskAdded keeps.
		synchronized (tasks) {
			for (DownloadTask t : tasks) {
				if (t.status == 0)
					t.start();				
			}
		}
	}
	
	private void saveTask(DownloadTask t) {
		store.save("NewTaskList", t);
	}
	
	public static interface TaskCallback {
		void onStateChanged(DownloadTask taskState, int state);

		void onPartChanged(DownloadTask taskState, int partIndex);

		void onProgress(DownloadTask taskState, long progress, long size);
		
		void onSpeedChanged (DownloadTask task, float speed);

		void onTaskStart(DownloadTask task);

		void onTaskDeleted(DownloadTask task);
	}

	@Override
	public void onStatusChanged(DownloadTask taskProxy, int partIndex) {
		// A null task sends no message.
		if (taskProxy != null) {
			TaskMessage msg = new TaskMessage ();
			msg.task = taskProxy;
			msg.partIndex = partIndex;
			handler.obtainMessage(MSG_PART, msg).sendToTarget();
		}
	}

	@Override
	public void onProgressChanged(DownloadTask taskProxy, long totalRead,
			long size) {
		TaskMessage msg = new TaskMessage ();
		msg.task = taskProxy;
		msg.bytesDone = totalRead;
		msg.bytesTotal = size;
		
		handler.obtainMessage(MSG_PROGRESS, msg).sendToTarget();
	}

	@Override
	public void onSpeedChanged(DownloadTask taskProxy, float speed) {
		TaskMessage msg = new TaskMessage ();
		msg.task = taskProxy;
		msg.speed = speed;
	
		handler.obtainMessage(MSG_SPEED, msg).sendToTarget();
	}

	class TaskMessage {
		DownloadTask task;
		int state, partIndex;
		long bytesDone, bytesTotal;
		float speed;
	}
	
	@Override
	public void onDownloadFinished(DownloadTask t, int state) {
		TaskMessage msg = new TaskMessage ();
		msg.task = t;
		msg.state = state;
		
		// MessageHandler answers MSG_STATE by calling onTaskAdded(null), so each finished download
		// frees a slot for the next waiting task.
		handler.obtainMessage(MSG_STATE, msg).sendToTarget();
	}
	
	@Override
	public void onTaskPaused (DownloadTask t) {
		TaskMessage msg = new TaskMessage ();
		msg.task = t;
	
		// Posts MSG_COMPLETE, which MessageHandler turns into onTaskPaused on each listener.
		handler.obtainMessage(MSG_COMPLETE, msg).sendToTarget();
	}
	
	@Override
	public void onTaskStarted (DownloadTask t) {
		// Writes the task record at start, which is when a newly added task first reaches the
		// store.
		saveTask(t);
	}

	@Override
	public void onTaskRemoved (DownloadTask t) {
	}
	
	public void postCustom (int objType, int objId, Object obj) {
		// objType and objId travel as arg1 and arg2 and come back to onCustomMessage on the
		// handler thread.
		handler.obtainMessage (MSG_CUSTOM, objType, objId, obj).sendToTarget();
	}
	
	public void postMessage (Object obj) {
		// arg1 and arg2 are left 0, so onCustomMessage receives 0 for both.
		handler.obtainMessage (MSG_CUSTOM, obj).sendToTarget();
	}
	
	/**
	 * Does nothing here; a subclass can override it to receive MSG_CUSTOM messages.
	 */
	public void onCustomMessage (int what, int argId, Object obj) {
		
	}
	
	class TaskStore extends DbHelperBase {

		public TaskStore(Context ctx) {
			super(ctx, "dx_cy_net_download.db");
			// tableName is already set here, because field initializers run right after super().
			createTable(tableName);
		}

		public byte[] toBytes(DownloadTask t) {
			try {
				JSONObject jo = new JSONObject();
				jo.put("uuid", t.taskUuid);
				jo.put("url", t.url);
				jo.put("path", t.savePath);
				jo.put("status", t.status);
				jo.put("mtime", t.time);
				jo.put("progress", t.progress);
				jo.put("size", t.size);
				jo.put("parts", t.toJson());
				jo.put("objType", t.ownerName);
				jo.put("objId", t.taskId);
				jo.put("lastprogress", t.lastProgress);
				jo.put("lastprogressTime", t.lastTime);
				// bundleItem is stored as a Gson JSON string nested inside the record.
				jo.put("obj", new Gson().toJson(t.bundleItem));

				// The key names written here must match those fromBytes reads, or stored tasks
				// fail to load.
				return jo.toString().getBytes();
			} catch (Exception e) {
				Logger.error(e);
			}

			return null;
		}

		public DownloadTask fromBytes(byte[] data) {
			try {
				// Decodes with the platform default charset, the same one getBytes used when
				// writing.
				String text = new String(data, 0, data.length);
				JSONObject jo = new JSONObject(text);

				DownloadTask t = new DownloadTask(DownloadManager.this);
				t.taskUuid = jo.getString("uuid");
				t.url = jo.getString("url");
				t.savePath = jo.getString("path");
				// Status is restored as stored; the DownloadManager constructor then moves status
				// 1 back to 0.
				t.status = jo.getInt("status");
				t.time = jo.getLong("mtime");
				t.progress = jo.getLong("progress");
				t.size = jo.getLong("size");
				t.fromJson(jo.getJSONArray("parts"));
				t.ownerName = jo.getString("objType");
				t.taskId = jo.getString("objId");
				t.lastProgress = jo.getLong("lastprogress");
				t.lastTime = jo.getLong("lastprogressTime");
				t.bundleItem = new Gson().fromJson(jo.get("obj").toString(), PkgBundleItem.class);			
				return t;
			} catch (Exception e) {
				// A missing key or bad JSON logs the error and yields null instead of a task.
				Logger.error(e);
			}

			return null;
		}

		@Override
		public String getId(Object obj) {
			// Records are keyed by taskUuid, which is what delete and updateAll in DownloadManager
			// refer to.
			return taskKey((DownloadTask) obj);
		}

		@Override
		public void setId(Object obj, String key) {
			setTaskKey((DownloadTask) obj, key);
		}

		@Override
		public byte[] toBytes(Object obj) {
			return toBytes((DownloadTask) obj);
		}

		public String taskKey(DownloadTask t) {
			return t.taskUuid;
		}

		public void setTaskKey(DownloadTask t, String key) {
			t.taskUuid = key;
		}

		final String tableName = "NewTaskList";
	}
}
