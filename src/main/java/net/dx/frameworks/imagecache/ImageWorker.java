package net.dx.frameworks.imagecache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.util.Map;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads images into ImageViews off the main thread: the memory cache is asked on the caller's
 * thread, the disk cache and {@link #processBitmap} on worker threads, and the result is set on
 * the main thread if the view still wants it. Work waits while a list scrolls.
 */
public abstract class ImageWorker {

    /** Told on the main thread when a load for a view has ended, with or without a picture. */
    public interface OnLoadCompleteListener {
        void onLoadComplete(ImageView view, ImageRequest request);
    }

    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<ImageView, LoadTask> tasks = new HashMap<ImageView, LoadTask>();
    private final Object pauseLock = new Object();
    private boolean paused;
    private volatile boolean exitTasksEarly;
    private ImageCache imageCache;
    private int loadingImageResId;
    private OnLoadCompleteListener onLoadCompleteListener;

    protected ImageWorker(Context context) {
    }

    /** Makes the picture for a request that is in neither cache; runs on a worker thread. */
    protected abstract Bitmap processBitmap(ImageRequest request);

    public void addImageCache(ImageCache.CacheParams cacheParams) {
        imageCache = new ImageCache(cacheParams);
    }

    public ImageCache getImageCache() {
        return imageCache;
    }

    /** Shown while a picture loads. */
    public void setLoadingImage(int resId) {
        loadingImageResId = resId;
    }

    public void setOnLoadCompleteListener(OnLoadCompleteListener listener) {
        onLoadCompleteListener = listener;
    }

    public void loadImage(ImageRequest request, ImageView imageView) {
        Bitmap bitmap = imageCache == null ? null : imageCache.getBitmapFromMemCache(request.url);
        synchronized (tasks) {
            LoadTask old = tasks.remove(imageView);
            if (old != null) {
                old.cancel();
            }
            if (bitmap == null) {
                LoadTask task = new LoadTask(request, imageView);
                tasks.put(imageView, task);
                task.future = EXECUTOR.submit(task);
            }
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        } else if (loadingImageResId > 0) {
            imageView.setImageResource(loadingImageResId);
        } else if (request.defaultImageResId > 0) {
            imageView.setImageResource(request.defaultImageResId);
        }
    }

    /** Drops the load of this request into this view, if it is still under way. */
    public void cancelWork(ImageRequest request, ImageView imageView) {
        synchronized (tasks) {
            LoadTask task = tasks.get(imageView);
            if (task != null && task.request == request) {
                tasks.remove(imageView);
                task.cancel();
            }
        }
    }

    /** While true (the list is scrolling), workers wait before they load. */
    public void setScrolling(boolean scrolling) {
        synchronized (pauseLock) {
            paused = scrolling;
            if (!paused) {
                pauseLock.notifyAll();
            }
        }
    }

    /** When true, loads under way end without setting their picture. */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        setScrolling(false);
    }

    public void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    public void closeCache() {
        if (imageCache != null) {
            imageCache.close();
        }
    }

    private class LoadTask implements Runnable {
        final ImageRequest request;
        final ImageView imageView;
        Future<?> future;
        volatile boolean cancelled;

        LoadTask(ImageRequest request, ImageView imageView) {
            this.request = request;
            this.imageView = imageView;
        }

        void cancel() {
            cancelled = true;
            if (future != null) {
                future.cancel(false);
            }
        }

        @Override
        public void run() {
            synchronized (pauseLock) {
                while (paused && !cancelled) {
                    try {
                        pauseLock.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            Bitmap bitmap = null;
            if (!cancelled && !exitTasksEarly && imageCache != null) {
                bitmap = imageCache.getBitmapFromDiskCache(request);
            }
            if (bitmap == null && !cancelled && !exitTasksEarly) {
                bitmap = processBitmap(request);
                if (bitmap != null && imageCache != null) {
                    imageCache.addBitmapToCache(request, bitmap);
                }
            }
            final Bitmap result = bitmap;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(result);
                }
            });
        }

        private void deliver(Bitmap bitmap) {
            synchronized (tasks) {
                if (cancelled || exitTasksEarly || tasks.get(imageView) != this) {
                    return;
                }
                tasks.remove(imageView);
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else if (request.defaultImageResId > 0) {
                imageView.setImageResource(request.defaultImageResId);
            }
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.onLoadComplete(imageView, request);
            }
        }
    }
}
