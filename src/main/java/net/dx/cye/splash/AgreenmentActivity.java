/*
 * Shows the user agreement layout; the activity has no input handling of its own.
 */
package net.dx.cye.splash;

import android.os.Bundle;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;

public class AgreenmentActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_agreement);
	}

}
