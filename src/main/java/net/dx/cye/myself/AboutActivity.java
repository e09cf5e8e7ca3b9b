/*
 * Shows the app version and, when the check-update row is clicked, asks the update agent to check
 * for a new version with its own popup turned off, routing the outcome to AboutUpdateListener.
 */
package net.dx.cye.myself;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.umeng.update.UmengUpdateAgent;

import net.dx.groupshare.CrashApplication;
import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;

/**
 * @description：app介绍界面,包括版本号，检查更新，检测到新版本时将触发AboutUpdateListener回调
 */
public class AboutActivity extends BaseActivity implements View.OnClickListener {

    private TextView versionTextView;// app当前版本号

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        setTopBar(R.string.myself_about, false);
        versionTextView = (TextView)findViewById(R.id.ay_about_tv_version);
        versionTextView.setText(" V" + CrashApplication.versionName);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ay_about_ll_check_update:// 检查更新
                // Auto popup is switched off and the listener registered before forceUpdate starts
                // the check, so the result reaches AboutUpdateListener rather than a default
                // dialog.
                UmengUpdateAgent.setUpdateAutoPopup(false);
                UmengUpdateAgent.setUpdateListener(new AboutUpdateListener(this));
                UmengUpdateAgent.forceUpdate(AboutActivity.this);
                break;
            default :
                break;
        }
    }
}
