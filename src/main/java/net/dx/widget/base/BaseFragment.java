/*
 * Fragment base that logs each resume and pause and reports them to MobclickAgent as the start and
 * end of a page named by the runtime class's simple name.
 */
package net.dx.widget.base;

import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

import net.talrolor.utils.Logger;

public class BaseFragment extends Fragment {

	/** 用于友盟页面统计 **/
	public String tag = getClass().getSimpleName();

	@Override
	public void onResume() {
		super.onResume();
		Logger.error(tag, "onResume()");
		 MobclickAgent.onPageStart(tag);
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.error(tag, "onPause()");
		 MobclickAgent.onPageEnd(tag);
	}

}
