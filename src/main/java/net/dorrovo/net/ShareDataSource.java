/*
 * Process-wide store of upload records, shared by the connections and the UI. Two separate
 * monitors guard the record list and the listener list. Every change records the event's values in
 * a Runnable posted to the main looper. The listener list is copied only when that Runnable runs,
 * so the listeners present at dispatch are the ones called. After release(), the next getInstance
 * builds a fresh store.
 */
package net.dorrovo.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import net.dx.cye.bean.ShareData;
import net.dx.cye.bean.ShareData.EKeySd;
import net.dx.cye.bean.ShareData.EStatusSd;
import net.dorrovo.net.HttpSocket.EUploadStatus;
import net.talrolor.utils.DateUtil;

/**
 * The sender's list of uploads. HttpSocket reports each upload here from its own thread; the
 * record and its status are updated at once, and the listeners hear of it on the main thread.
 */
public class ShareDataSource implements HttpSocket.UploadCallback {

    /**
     * Every callback runs on the main thread through post. onShareListChanged is only sent by
     * clearAll, and it always gets an empty list.
     */
    public interface Listener {
        void onProgress(ShareData shareData, long progress, long length);

        void onPercent(ShareData shareData, float Bps);

        void onStatusChanged(ShareData shareData, EUploadStatus status);

        void onAdded(ShareData shareData);

        void onRemoved(ShareData shareData);

        void onShareListChanged(List<? extends ShareData> list);
    }

    private static ShareDataSource instance;

    /**
     * Every access locks this list. Readers get copies, so callers never iterate the live list.
     */
    private final List<ShareData> shareDataList = new ArrayList<ShareData>();
    private final List<Listener> listeners = new ArrayList<Listener>();
    /**
     * Bound to the main looper, so listeners are called on the UI thread whichever thread reports
     * the upload.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Locks the class, the same lock that release uses, so creating and dropping the instance
     * cannot interleave.
     */
    public static synchronized ShareDataSource getInstance(Context context) {
        if (instance == null) {
            instance = new ShareDataSource();
        }
        return instance;
    }

    private ShareDataSource() {
    }

    public void addListener(Listener listener) {
        synchronized (listeners) {
            // A listener added twice is kept once, so it is not called twice for one event.
            if (!listeners.contains(listener))
                listeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public List<ShareData> getShareDataList() {
        synchronized (shareDataList) {
            // The copy lets callers iterate without the lock while upload threads change the list.
            return new ArrayList<ShareData>(shareDataList);
        }
    }

    /**
     * Returns the record already listed under one of the ids, so that a flag set on it (such as
     * isStopUpload) reaches the connection serving it; an unknown upload is listed as given.
     */
    @Override
    public ShareData refreshTask(ShareData shareData, String... ids) {
        // Ids are tried in the given order, and the first listed match wins. With ids ("a", "b")
        // both listed, record "a" is returned. A found record posts no ADDED event.
        synchronized (shareDataList) {
            for (String id : ids) {
                for (ShareData sd : shareDataList) {
                    if (sd.id.equals(id))
                        return sd;
                }
            }
            shareDataList.add(shareData);
        }
        // Posted after leaving the lock, so listeners never run while the list is locked.
        post(Event.ADDED, shareData, null, 0, 0, 0);
        return shareData;
    }

    @Override
    public void startUpload(ShareData shareData) {
        synchronized (shareDataList) {
            // A record already listed is neither added again nor announced twice.
            if (shareDataList.contains(shareData))
                return;
            shareDataList.add(shareData);
        }
        post(Event.ADDED, shareData, null, 0, 0, 0);
    }

    @Override
    public void onSpeedUpdate(ShareData shareData, float Bps) {
        post(Event.PERCENT, shareData, null, 0, 0, Bps);
    }

    @Override
    public void onProgressUpdate(ShareData shareData, long progress, long length) {
        post(Event.PROGRESS, shareData, null, progress, length, 0);
    }

    @Override
    public void onStatusChanged(ShareData shareData, EUploadStatus status) {
        // Only a finished upload changes the record's own status and time here. Any other status
        // is just forwarded.
        if (status == EUploadStatus.STAT_FINISHED) {
            shareData.status = EStatusSd.STAT_UPLOADED;
            shareData.finishedTime = DateUtil.currentTimeMillis();
        }
        post(Event.STATUS, shareData, status, 0, 0, 0);
    }

    /**
     * Called when an upload ends without finishing (cancelled or failed).
     */
    @Override
    public void finishUpload(ShareData shareData) {
        // No event is posted, so listeners are not told of this.
        shareData.finishedTime = DateUtil.currentTimeMillis();
    }

    /**
     * Sets the status from this side, such as a cancel by the receiver; a stopping status stops
     * the connection still sending it.
     */
    public void setUploadStatus(ShareData shareData, EUploadStatus status) {
        // Any other status leaves isStopUpload as it was; a stop already set is not undone.
        if (status == EUploadStatus.STAT_CANCELED || status == EUploadStatus.STAT_PASSIVE_CANCEL)
            shareData.isStopUpload = true;
        shareData.setTmpStatus(EKeySd.KEY_UPLAOD_STATUS.ordinal(), status.ordinal());
        post(Event.STATUS, shareData, status, 0, 0, 0);
    }

    public void remove(ShareData shareData) {
        boolean removed;
        synchronized (shareDataList) {
            // REMOVED is posted only when the record was listed, so removing it twice gives one
            // event.
            removed = shareDataList.remove(shareData);
        }
        if (removed)
            post(Event.REMOVED, shareData, null, 0, 0, 0);
    }

    public void clearAll() {
        synchronized (shareDataList) {
            shareDataList.clear();
        }
        // Listeners get an empty list in this event, not the records that were cleared.
        post(Event.LIST, null, null, 0, 0, 0);
    }

    /**
     * Drops the listeners and the instance; the next getInstance starts an empty list.
     */
    public void release() {
        synchronized (listeners) {
            listeners.clear();
        }
        // The identity check keeps an older instance's release from dropping a newer instance.
        // Events already posted still run, but they find no listeners.
        synchronized (ShareDataSource.class) {
            if (instance == this)
                instance = null;
        }
    }

    private enum Event { ADDED, REMOVED, STATUS, PROGRESS, PERCENT, LIST }

    /**
     * The values are captured as finals; those the event doesn't use are passed as 0 or null.
     */
    private void post(final Event event, final ShareData sd, final EUploadStatus status,
            final long progress, final long length, final float Bps) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<Listener> copy;
                synchronized (listeners) {
                    // A copy taken under the lock lets a listener remove itself during its
                    // callback without disturbing the loop.
                    copy = new ArrayList<Listener>(listeners);
                }
                for (Listener l : copy) {
                    switch (event) {
                    case ADDED:
                        l.onAdded(sd);
                        break;
                    case REMOVED:
                        l.onRemoved(sd);
                        break;
                    case STATUS:
                        l.onStatusChanged(sd, status);
                        break;
                    case PROGRESS:
                        l.onProgress(sd, progress, length);
                        break;
                    case PERCENT:
                        l.onPercent(sd, Bps);
                        break;
                    case LIST:
                        l.onShareListChanged(new ArrayList<ShareData>());
                        break;
                    }
                }
            }
        });
    }
}
