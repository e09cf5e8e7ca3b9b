/*
 * Abstract base holding a Context, a wrapped View and public enabled, pressed and selected flags,
 * all initially false.
 */
package net.dx.cye.transmission.custom;

import android.content.Context;
import android.view.View;

public abstract class BaseCustomView implements EventSink{
	
	
	protected Context context;
	public boolean enabled = false;
	public boolean pressed = false;
	public boolean selected = false;
	
	protected View view;

	public View getView() {
		return view;
	}

}
