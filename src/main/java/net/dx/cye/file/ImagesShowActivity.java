/*
 * Shows a full-screen, swipeable gallery of the image paths passed in the launching intent, with
 * one zoomable MyImgView per path, and lets the user download the image on screen. onCreate builds
 * every page view up front, loads the starting image at once and hands the views to a ViewPager
 * through ImagePagerAdapter. On each page change, onPageSelected resets the zoom, updates the
 * counter text and posts a delayed message to PreloadHandler. That handler loads the selected
 * image plus one neighbour in the swipe direction recorded by onPageScrolled. The bottom button
 * starts a DownloadTask whose progress and result feed a DownloadProgressDialog and toasts.
 */
package net.dx.cye.file;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.cye.config.AppConfig;
import net.talrolor.utils.FileDownloader;
import net.talrolor.utils.Logger;
import net.dx.views.DownloadProgressDialog;

public class ImagesShowActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
	public static final String TAG = ImagesShowActivity.class.getSimpleName();
	/**
	 * Swipe directions stored in direction; its starting value 0 matches neither, so no neighbour
	 * is preloaded until a scroll has been seen.
	 */
	private static int DIRECTION_FORWARD = 1;
	private static int DIRECTION_BACKWARD = 2;
	private FrameLayout progressLayout;
	private TextView progressNumText;
	private ViewPager viewPager;
	/**
	 * One view per path, in path order, so a page index, a path index and a view index are the
	 * same number; the modulo uses below leave in-range indexes unchanged.
	 */
	private List<MyImgView> imageViews;
	private Context context;

	private View bottomView;
	private View bottomButton;
	private TextView currentAllText;
	private DownloadProgressDialog progressDialog;
	private int imageCount;
	private List<String> pathList;
	private int position;
	private boolean hideButton;

	public int pageIndex = 0;
	public ImageLoader imageLoader;

	private LinearLayout.LayoutParams imageLayoutParams;
	private PreloadHandler handler;

	private int direction = 0;
	/**
	 * Last non-zero pixel offset seen by onPageScrolled; starting at -1 makes the first non-zero
	 * offset count as forward.
	 */
	private int lastScrollOffset = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_images_show);
		this.context = this;
		this.handler = new PreloadHandler(this);
		this.pathList = new ArrayList<String>();
		this.pathList = getIntent().getStringArrayListExtra("pathList");
		// The position defaults to 0 when the extra is absent, so the first image is shown first.
		// Indexes below are taken modulo the image count.
		this.position = getIntent().getIntExtra("position", 0);
		this.hideButton = getIntent().getBooleanExtra("isGoneBtn", false);
		// With no paths there is nothing to page through, so the activity closes before any view
		// is looked up.
		if (null == this.pathList || this.pathList.size() == 0) {
			finish();
			return;
		}
		viewPager = (ViewPager) findViewById(R.id.images_show_viewpager);
		bottomView = findViewById(R.id.images_show_bottom);
		bottomButton = findViewById(R.id.images_show_bottom_btn);
		if (this.hideButton) {
			this.bottomButton.setVisibility(View.INVISIBLE);
		}
		progressLayout = (FrameLayout) findViewById(R.id.show_progress);
		progressNumText = (TextView) findViewById(R.id.show_progress_num);
		currentAllText = (TextView) findViewById(R.id.images_show_curr_all);
		imageLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The scale state is static and shared by every MyImgView, so a zoom left over from an
		// earlier gallery is cleared before the views are made.
		MyImgView.resetScaleState();
		imageViews = new ArrayList<MyImgView>();
		imageCount = this.pathList.size();
		for (int i = 0; i < imageCount; i++) {
			MyImgView imgView = new MyImgView(context, bottomView,
					progressLayout, progressNumText);
			imgView.setLayoutParams(imageLayoutParams);
			this.imageViews.add(imgView);
		}
		imageLoader = new ImageLoader(context, 3);
		currentAllText.setText(String.format(
				getString(R.string.shared_img_curr_and_all_num), position + 1,
				imageCount));
		// The starting image is loaded here directly, rather than waiting for the 500 ms preload
		// delay.
		imageLoader.display(this.pathList.get(position % imageViews.size()),
				imageViews.get(position % imageViews.size()), position);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setOnPageChangeListener(this);
		viewPager.setCurrentItem(this.position);
		bottomButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.images_show_bottom_btn:
			// The path of the page now shown is passed through FileManager.resolvePath and
			// downloaded in the background; the dialog receives the task, and the bottom bar is
			// hidden while the dialog shows.
			DownloadTask downloadTask = new DownloadTask(
					FileManager.resolvePath(pathList.get(viewPager.getCurrentItem()
							% imageViews.size())));
			downloadTask.execute();
			this.progressDialog = new DownloadProgressDialog(context,
					R.style.FullscreenDialog, downloadTask);
			bottomView.setVisibility(View.GONE);
			this.progressDialog.show();
			
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the activity only weakly, so a pending delayed preload does not keep a finished
	 * activity alive; once the activity is gone, the message is dropped.
	 */
	static class PreloadHandler extends Handler {
		WeakReference<ImagesShowActivity> activityRef;

		PreloadHandler(ImagesShowActivity activity) {
			activityRef = new WeakReference<ImagesShowActivity>(activity);
		}

		private static final int MSG_PRELOAD = 1;

		@Override
		public void handleMessage(Message msg) {
			ImagesShowActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			switch (msg.what) {
			case MSG_PRELOAD:
				int current = msg.arg1;
				// The log names pages 1-based: for current 4 it reports image 5, and the left or
				// right neighbour as 4 or 6.
				String logContent = "正在加载第 " + (current + 1) + " 张图片";
				activity.imageLoader.display(activity.pathList.get(current
						% activity.imageViews.size()),
						activity.imageViews.get(current
								% activity.imageViews.size()), current);
				// Only the neighbour in the last scroll direction is loaded, and only if it
				// exists: moving forward onto page 0 of 3 also loads page 1, while moving backward
				// onto page 0 loads nothing more.
				if (activity.direction == DIRECTION_BACKWARD) {
					if (current - 1 >= 0) {
						activity.imageLoader.display(activity.pathList
								.get((current - 1)
										% activity.imageViews.size()),
								activity.imageViews.get((current - 1)
										% activity.imageViews.size()),
								current - 1);
						logContent += "，预加载(left)第 " + current + " 张图片";
					}
				}
				if (activity.direction == DIRECTION_FORWARD) {
					if (current + 1 < activity.imageViews.size()) {
						activity.imageLoader.display(activity.pathList
								.get((current + 1)
										% activity.imageViews.size()),
								activity.imageViews.get((current + 1)
										% activity.imageViews.size()),
								current + 1);
						logContent += "，预加载(right)第 " + (current + 2) + " 张图片";
					}
				}
				Logger.info(TAG, logContent);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	}

	public class DownloadTask extends AsyncTask<String, Integer, Integer>
			implements FileDownloader.ProgressListener {
		private FileDownloader downloader;
		private String imagePath;

		public DownloadTask(String imagePath) {
			this.imagePath = imagePath;
			downloader = new FileDownloader(currentActivity);
		}

		/**
		 * Forwards the cancel flag to the downloader so that a running download can be stopped.
		 */
		public void setCancelled(boolean cancelled) {
			downloader.setCancelled(cancelled);
		}

		@Override
		protected Integer doInBackground(String... params) {
			return download(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			updateProgress(values);
		}

		/**
		 * Called by the downloader while download runs inside doInBackground; publishProgress
		 * hands the value to the UI thread, where onProgressUpdate passes it to the dialog.
		 */
		@Override
		public void onProgress(int progress) {
			publishProgress(progress);
		}

		protected Integer download(String... params) {
			return downloader.download(imagePath, 0, this);
		}

		protected void updateProgress(Integer... progress) {
			super.onProgressUpdate(progress);
			if (progressDialog != null)
				progressDialog.setProgress(progress[0]);
		}

		/**
		 * Runs on the UI thread after the download and closes the dialog first. Each known code
		 * then maps to a toast: -3 cancelled, -1 failed, 2 done, -2 file already exists in the
		 * AppConfig download folder. Any other code shows nothing.
		 */
		protected void showResult(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// result codes of FileDownloader.download
			switch (result) {
			case -3:
				showShortToast("下载取消");
				break;
			case -1:
				showShortToast("下载失败");
				break;
			case 2:
				showShortToast("下载完成");
				break;
			case -2:
				showShortToast("文件已存在，请查看" + AppConfig.NET_DOWNLOAD_DIR);
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		MyImgView.resetScaleState();
		// The newly selected view goes back to FIT_CENTER, undoing a MATRIX scale type left on it
		// by an earlier zoom gesture.
		imageViews.get(position).setScaleType(ImageView.ScaleType.FIT_CENTER);
		currentAllText.setText(String.format(
				getString(R.string.shared_img_curr_and_all_num), position + 1,
				imageViews.size()));

		// Any preload still waiting is dropped and a new one is posted 500 ms later, so swiping
		// from page 2 to 5 within that time loads only page 5 and its neighbour.
		handler.removeMessages(PreloadHandler.MSG_PRELOAD);
		Message msg = handler.obtainMessage(PreloadHandler.MSG_PRELOAD);
		msg.arg1 = position;
		handler.sendMessageDelayed(msg, 500);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		// Zero offsets, seen when a page settles, are ignored so the last direction stays set. A
		// growing offset, such as 120 after 40, means a forward swipe, and a shrinking one means
		// backward.
		if (positionOffsetPixels != 0) {
			if (lastScrollOffset < positionOffsetPixels) {
				direction = DIRECTION_FORWARD;
			} else if (lastScrollOffset > positionOffsetPixels) {
				direction = DIRECTION_BACKWARD;
			}
			lastScrollOffset = positionOffsetPixels;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	private class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
		}

		/**
		 * Removes the page's view from the pager and lets the loader recycle what it holds for
		 * that index.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object obj) {
			((ViewPager) container).removeView((View) obj);
			imageLoader.recycle(position);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The placeholder is set each time a page is created; the real image arrives from the
			// loader in onCreate or the preload handler. The view itself is returned as the page
			// key, which isViewFromObject matches by identity.
			imageViews.get(position % imageViews.size()).setImageResource(
					R.drawable.default_image);
			((ViewPager) container).addView(
					imageViews.get(position % imageViews.size()), 0);
			return imageViews.get(position % imageViews.size());
		}
	}
}
