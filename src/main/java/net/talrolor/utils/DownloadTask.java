package net.talrolor.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import net.dx.cye.bean.PkgBundleItem;

/**
 * One download of url into savePath, written to savePath + ".dm!" and renamed when complete. The
 * byte ranges already written are kept in parts, so a stopped task goes on from where it stopped.
 * status: 0 waiting, 1 downloading, 2 stopped, 3 cancelled, 4 failed, 5 finished. Every change is
 * reported to the manager, which saves the record in onTaskStarted.
 */
public class DownloadTask {
    static final String TAG = DownloadTask.class.getSimpleName();
    static final String DOWNLOAD_SUFFIX = ".dm!";

    final DownloadManager manager;
    public String taskUuid = "";
    public String url = "";
    public String savePath = "";
    public String ownerName = "";
    public String taskId = "";
    public int status = 0;
    public long time, progress, size, lastProgress, lastTime;
    public PkgBundleItem bundleItem;
    public boolean active;

    /**
     * One byte range each: bytesTotal is its first byte, bytesDone its last byte (inclusive) and
     * lastBytes the next byte to write.
     */
    private final List<Progress> parts = new ArrayList<Progress>();
    private TaskThread thread;

    public DownloadTask(DownloadManager mgr) {
        manager = mgr;
    }

    public DownloadTask(DownloadManager mgr, String url, String savePath) {
        this(mgr);
        this.taskUuid = UUID.randomUUID().toString();
        this.time = System.currentTimeMillis();
        this.url = url;
        this.savePath = savePath;
    }

    public void setIdentity(String objType, String objId) {
        ownerName = objType;
        taskId = objId;
    }

    public JSONArray toJson() throws Exception {
        JSONArray result = new JSONArray();
        for (Progress p : parts) {
            JSONObject o = new JSONObject();
            o.put("begin", p.bytesTotal);
            o.put("end", p.bytesDone);
            o.put("progress", p.lastBytes);
            result.put(o);
        }
        return result;
    }

    public void fromJson(JSONArray arr) throws Exception {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Progress p = new Progress();
            p.bytesTotal = o.getLong("begin");
            p.bytesDone = o.getLong("end");
            p.lastBytes = o.getLong("progress");
            parts.add(p);
        }
    }

    void setStatus(int s) {
        status = s;
        if (s != 3)
            manager.onTaskStarted(this);
        manager.onStatusChanged(this, s);
    }

    /**
     * Called by the manager when a slot is free: the transfer starts on its own thread.
     */
    public synchronized void start() {
        setStatus(1);
        thread = new TaskThread();
        thread.start();
    }

    /**
     * Puts the task back in the queue, unless it is downloading now.
     */
    public void pause() {
        synchronized (this) {
            if (status == 1)
                return;
            setStatus(0);
        }
        manager.onTaskAdded(null);
    }

    /**
     * Stops a waiting or downloading task; the written ranges stay for a later start.
     */
    public synchronized void stop() {
        if (status == 0) {
            setStatus(2);
        } else if (status == 1) {
            thread.stopped = true;
            setStatus(2);
        }
    }

    public synchronized void cancel() {
        if (status == 0 || status == 2 || status == 4) {
            setStatus(3);
        } else if (status == 1) {
            thread.stopped = true;
            setStatus(3);
        }
    }

    /**
     * Reports at most every 2 seconds, and when the last byte is written. Speed is in kB/s.
     */
    synchronized void addProgress(long bytes) {
        progress += bytes;
        long now = System.currentTimeMillis();
        long elapsed = now - lastTime;
        if (elapsed > 2000 || lastProgress == 0 || progress >= size) {
            float speed = elapsed > 0 ? (progress - lastProgress) / 1024f / (elapsed / 1000f) : 0;
            lastProgress = progress;
            lastTime = now;
            manager.onTaskStarted(this);
            manager.onSpeedChanged(this, speed);
            manager.onProgressChanged(this, progress, size);
        }
    }

    private HttpURLConnection open(String method) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        con.setRequestProperty("Accept-Encoding", "identity");
        con.setRequestMethod(method);
        return con;
    }

    class TaskThread extends Thread {
        volatile boolean stopped = false;
        RandomAccessFile file;
        // Its own, so that a thread still ending after stop() does not take the wakeup of the
        // thread that resumed the task.
        final ThreadTracker tracker = new ThreadTracker();

        @Override
        public void run() {
            boolean finished = false;
            File temp = new File(savePath + DOWNLOAD_SUFFIX);
            try {
                if (size <= 0) {
                    HttpURLConnection con = open("HEAD");
                    size = Long.parseLong(con.getHeaderField("content-length"));
                    con.disconnect();
                }
                if (!temp.isFile()) {
                    // A new file holds nothing yet, so every range starts over.
                    parts.clear();
                    progress = 0;
                }
                if (parts.isEmpty()) {
                    Progress p = new Progress();
                    p.bytesTotal = 0;
                    p.bytesDone = size - 1;
                    parts.add(p);
                }
                file = new RandomAccessFile(temp, "rw");
                for (Progress p : parts)
                    if (p.lastBytes <= p.bytesDone && !stopped)
                        new PartThread(this, p).start();
                tracker.awaitEmpty();
                file.close();
                finished = !stopped && progress >= size;
            } catch (Exception e) {
                Logger.e(TAG, "download " + url + ": " + e);
                Logger.error(e);
                try {
                    if (file != null)
                        file.close();
                } catch (IOException e2) {
                    Logger.error(e2);
                }
            }
            // stop() and cancel() have set the status already.
            if (stopped)
                return;
            time = System.currentTimeMillis();
            if (finished)
                temp.renameTo(new File(savePath));
            setStatus(finished ? 5 : 4);
            manager.onDownloadFinished(DownloadTask.this, status);
        }

        synchronized boolean write(long offset, byte[] buffer, int len) {
            try {
                file.seek(offset);
                file.write(buffer, 0, len);
                return true;
            } catch (IOException e) {
                Logger.error(e);
                return false;
            }
        }
    }

    class PartThread extends Thread {
        final TaskThread owner;
        final Progress part;

        PartThread(TaskThread owner, Progress part) {
            this.owner = owner;
            this.part = part;
            owner.tracker.addThread(this);
        }

        @Override
        public void run() {
            byte[] buffer = new byte[10240];
            for (int retries = 3; retries > 0 && !owner.stopped && part.lastBytes <= part.bytesDone; retries--) {
                HttpURLConnection con = null;
                InputStream in = null;
                try {
                    con = open("GET");
                    con.setRequestProperty("Range", "bytes=" + part.lastBytes + "-" + part.bytesDone);
                    if (part.lastBytes > 0 && con.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        Logger.e(TAG, "part " + part.lastBytes + "-" + part.bytesDone + ": range not served");
                        break;
                    }
                    in = con.getInputStream();
                    int len;
                    while (!owner.stopped && part.lastBytes <= part.bytesDone
                            && (len = in.read(buffer)) > 0) {
                        if (!owner.write(part.lastBytes, buffer, len))
                            break;
                        part.lastBytes += len;
                        addProgress(len);
                    }
                    in.close();
                    con.disconnect();
                } catch (Exception e) {
                    Logger.e(TAG, "part " + part.lastBytes + "-" + part.bytesDone + ": " + e);
                } finally {
                    try {
                        if (in != null)
                            in.close();
                    } catch (IOException e2) {
                        Logger.error(e2);
                    }
                    if (con != null)
                        con.disconnect();
                }
            }
            owner.tracker.removeThread(this);
        }
    }
}
