/*
 * Shows the help screen. Unless the caller passes key_from_shortcut as false, the left title
 * button becomes an app-name label and back also calls finish().
 */
package net.dx.cye.myself;

import android.os.Bundle;
import android.view.View;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;

/**帮助界面*/
public class HelpActivity  extends BaseActivity implements View.OnClickListener {

    private boolean fromShortcut;// 是否从桌面连接启动

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
        setTopBar(R.string.help, 0);
        // The extra defaults to true, so a launch without it counts as coming from a shortcut.
        fromShortcut = getIntent().getBooleanExtra("key_from_shortcut", true);
        if (fromShortcut) {
            leftButton.setText(R.string.app_name_help);
            leftButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0,0);
            // All compound drawables are cleared and the label gets 20 px of left padding.
            leftButton.setPadding(20, 0, 0, 0);
            leftButton.setOnClickListener(this);
        }
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
        default :
            break;
		}
	}
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(fromShortcut){
            finish();
        }
    }
}
