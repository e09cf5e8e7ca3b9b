/*
 * An AsyncTask that runs AppApi.checkInstallRecords on a background thread with the context given
 * to the constructor, then logs the result's text form under the BaseActivity tag.
 */
package net.dx.cye.app;

import android.content.Context;
import android.os.AsyncTask;

import net.dx.cye.bean.ResultBean;
import net.talrolor.utils.Logger;

public class InstallRecordTask extends AsyncTask<String, Void, ResultBean> {

	private Context context;

	public InstallRecordTask(Context context) {
		this.context = context;
	}

	@Override
	protected ResultBean doInBackground(String... params) {
		return logInstallRecords(params);
	}

	protected ResultBean logInstallRecords(String... params) {
		ResultBean result = AppApi.checkInstallRecords(context);
		Logger.warn("BaseActivity", result.toString());
		return null;
	}

}
