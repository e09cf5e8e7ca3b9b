/*
 * A non-cancelable dialog with a progress bar and a cancel button. Clicking cancel only sets the
 * cancelled flag on the download task passed to the constructor and does not dismiss the dialog
 * itself.
 */
package net.dx.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import net.dx.groupshare.R;
import net.dx.cye.file.ImagesShowActivity;

/**
 * Shows the progress of an image download, 0 to 100; its cancel button stops the download.
 */
public class DownloadProgressDialog extends Dialog implements View.OnClickListener {
	private ImagesShowActivity.DownloadTask task;
	private ProgressBar progressBar;

	public DownloadProgressDialog(Context context, int theme, ImagesShowActivity.DownloadTask task) {
		super(context, theme);
		this.task = task;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transparent_layout);
		// The back key and touches outside do not close the dialog.
		setCancelable(false);
		progressBar = (ProgressBar) findViewById(R.id.download_progress);
		findViewById(R.id.download_cancel).setOnClickListener(this);
	}

	/**
	 * Calls made before onCreate has found the bar are dropped, not stored for later.
	 */
	public void setProgress(int progress) {
		if (progressBar != null) {
			progressBar.setProgress(progress);
		}
	}

	@Override
	public void onClick(View v) {
		task.setCancelled(true);
	}
}
