/*
 * Completion listener registered by the ImageLoader constructor; it removes each finished view
 * from both pending collections, so the cap of 100 counts only loads still in flight.
 */
package net.daltarix.utils;

import android.widget.ImageView;

import net.dx.frameworks.imagecache.ImageRequest;
import net.dx.frameworks.imagecache.ImageWorker;

class PendingRemovalListener implements ImageWorker.OnLoadCompleteListener {
	
	final ImageLoader imageLoader;

	PendingRemovalListener(ImageLoader loader) {
		this.imageLoader = loader;
	}

	@Override
	public void onLoadComplete(ImageView view, ImageRequest request) {

		imageLoader.pendingViews.remove(view);
		imageLoader.pendingRequests.remove(view);

		Logger.warn(ImageLoader.TAG, "移除完成任务，当前队里还剩余=" + imageLoader.pendingViews.size());
	}
}
