/*
 * Caches the child views of one inflated list row, so that a view looked up by id is found with
 * findViewById once. get either inflates a new row and tags it with its holder, or pulls the
 * holder back from a recycled row's tag. The setter methods return the holder so calls can be
 * chained.
 */
package net.dx.widget.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

    private final SparseArray<View> views;
    private int position;
    private View convertView;

    private ViewHolder(Context context, ViewGroup parent, int layoutId,
                       int position) {
        this.views = new SparseArray<View>();
        this.position = position;
        this.convertView = LayoutInflater.from(context).inflate(layoutId,
                parent, false);
        // Tagging the root view with this holder is what lets get recover it from a recycled view.
        this.convertView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView,
                                 ViewGroup parent, int layoutId,
                                 int position) {
        // A non-null convertView must have been created here, since its tag is cast to ViewHolder.
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutId, position);
        }

        // A reused holder takes the position of the row it is now bound to.
        ViewHolder holder = (ViewHolder) convertView.getTag();
        // Only the position is updated; the cached child views still belong to the same recycled
        // row.
        holder.position = position;
        return holder;
    }

    public View getConvertView() {
        return this.convertView;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * An id missing from the row yields null and is looked up again on the next call. The cast is
     * unchecked, so a wrong target type fails where the result is used.
     */
    public <T extends View> T findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = convertView.findViewById(viewId);
            views.put(viewId, view);
        }

        return (T) view;
    }

    public ViewHolder setTextAt(int viewId, String value) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        TextView view = findView(viewId);
        view.setText(value);

        return this;
    }

    public ViewHolder setImageResourceAt(int viewId, int resId) {
        ImageView view = findView(viewId);
        view.setImageResource(resId);

        return this;
    }

    public ViewHolder setImageDrawableAt(int viewId, Drawable drawable) {
        ImageView view = findView(viewId);
        view.setImageDrawable(drawable);

        return this;
    }

    public ViewHolder setImageBitmapAt(int viewId, Bitmap bitmap) {
        ImageView view = findView(viewId);
        view.setImageBitmap(bitmap);

        return this;
    }


}
