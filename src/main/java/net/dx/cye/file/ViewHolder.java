/*
 * Holds the views of a list row, the icon, arrow, text views and both check boxes, as filled by
 * whoever inflates the row.
 */
package net.dx.cye.file;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.views.CustomCheckBox;

public class ViewHolder {

	public ImageView iconView;
	public ImageView arrowView;
	public TextView titleView;
	public TextView subtitleView;
	public TextView timeView;
	public CheckBox selectBox;
	public CustomCheckBox checkBox;

}
