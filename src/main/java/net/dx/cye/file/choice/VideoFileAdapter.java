/*
 * Sizes and binds cells for a grid of video thumbnails. The constructor derives one square cell
 * size from the screen width. getView applies that size to each newly inflated row, then binds the
 * item's thumbnail and check state on every call, reusing the holder kept in the view's tag.
 */
package net.dx.cye.file.choice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.file.ViewHolder;
import net.dx.views.CustomCheckBox;

/**
 * Grid adapter for video files, showing square thumbnails four to a row.
 */
public class VideoFileAdapter extends FileBaseAdapter {

    /**
     * Instantiates a new video file adapter.
     * 
     * @param context the context
     */
    public VideoFileAdapter(Context context) {
        super(context);
        // 根据屏幕宽度计算item宽高
        int screenWidth = preferences.getScreenWidth();
        float space = context.getResources().getDimension(R.dimen.topbar_margin);
        // The cell width and height are equal so thumbnails stay square.
        cellWidth = (int)((screenWidth - 4 * space) / 4);
        cellHeight = cellWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Layout sizes are set only when a row is first inflated; recycled rows keep the params
        // set here, so they only need the tag lookup.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_file_video, null);
            holder = new ViewHolder();
            holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.item_file_iv_flag);
            holder.checkBox = (CustomCheckBox) convertView.findViewById(R.id.item_file_cb_select);
            RelativeLayout.LayoutParams iconLp = (RelativeLayout.LayoutParams) holder.iconView.getLayoutParams();
            iconLp.width = cellWidth;
            iconLp.height = cellHeight;
            holder.iconView.setLayoutParams(iconLp);
            // The flag image is widened to the cell width but keeps its layout height.
            RelativeLayout.LayoutParams arwLp = (RelativeLayout.LayoutParams) holder.arrowView.getLayoutParams();
            arwLp.width = cellWidth;
            holder.arrowView.setLayoutParams(arwLp);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        FileInfoBean model = getItem(position);
        // With a null item nothing is bound and the row is returned as it was.
        if (model != null) {
            // The image is requested at the cell size, with default_image as the placeholder; the
            // check box then follows the base adapter's selection state for this item.
            imageLoader.displayImageInto(model.getFilePath(), holder.iconView, cellWidth,
                    cellHeight, R.drawable.default_image);
            holder.checkBox.setChecked(isSelected(model));
        }
        return convertView;
    }
}
