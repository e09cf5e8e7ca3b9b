/*
 * Builds file-transfer rows, each wrapped in a SlideView that can slide open to reveal a delete
 * button. getView inflates and looks up a row once and keeps its holder on the SlideView under the
 * selectedPosition key. It rewires the slide and delete listeners on every bind and leaves the
 * rest to fillItemView. onSlide keeps at most one row open by closing the previous one, and a
 * delete tap closes the open row. setItemBusy switches a row between its progress block and its
 * file-info block.
 */
package net.dx.cye.transmission.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.cye.bean.ShareData;
import net.dx.cye.transmission.custom.BaseListAdapter;
import net.dx.views.SlideView;

/**
 * 滑动删除项目
 */
public abstract class FileListAdapter extends BaseListAdapter<ShareData> implements View.OnClickListener, SlideView.OnSlideListener {
    /**
     * The row last reported open (status 2); onSlide and onClick close it.
     */
    protected SlideView oSlideView;

    public FileListAdapter(Context context, View headerView) {
        super(context, headerView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        FileViewHolder viewHolder = null;
        // A recycled convertView must be a SlideView that this method returned earlier.
        SlideView slideView = (SlideView) convertView;
        if (slideView == null) {
            viewHolder = new FileViewHolder();
            view = inflater.inflate(R.layout.listitem_file_transmission, null);
            // 文件图标
            viewHolder.icon = (ImageView) view.findViewById(R.id.ay_tm_detail_item_im_icon);
            // 文件名称
            viewHolder.name = (TextView) view.findViewById(R.id.ay_tm_detail_tv_name);
            // 正在传输
            viewHolder.transingLayout = (RelativeLayout) view.findViewById(R.id.ay_tm_detail_isTransing_layout);
            // 当前进度
            viewHolder.percent = (TextView) view.findViewById(R.id.ay_tm_detail_item_tv_percent);
            // 传输速度
            viewHolder.status = (TextView) view.findViewById(R.id.ay_tm_detail_item_tv_speed);
            // 传输进度条
            viewHolder.progress = (ProgressBar) view.findViewById(R.id.custome_progress);
            // 文件基本信息
            viewHolder.infoLayout = (RelativeLayout) view.findViewById(R.id.ay_tm_detail_layout_fileinfo);
            // 文件大小
            viewHolder.size = (TextView) view.findViewById(R.id.ay_tm_detail_item_size);
            // 开始时间
            viewHolder.time = (TextView) view.findViewById(R.id.ay_tm_detail_item_time);

            // The inflated row becomes the SlideView's content; the SlideView, not the inner row,
            // is what the list holds and recycles.
            slideView = new SlideView(context);
            slideView.setContentView(view);
            slideView.setTag(selectedPosition, viewHolder);
        } else {
            viewHolder = (FileViewHolder) slideView.getTag(selectedPosition);
        }
        // Set again on every bind, for new and recycled rows alike.
        slideView.setOnSlideListener(this);
        slideView.findViewById(R.id.slide_view_delete).setOnClickListener(this);
        // 其它操作
        fillItemView(position, slideView, parent, viewHolder);
        return slideView;
    }

    public static class FileViewHolder {
        // 文件图标
        ImageView icon;
        // 文件名称
        TextView name;

        RelativeLayout transingLayout;

        // 文件正在传输
        TextView percent;
        TextView status;
        ProgressBar progress;

        /**
         * 其它文件数据
         */
        RelativeLayout infoLayout;

        TextView size;
        // 传输完成时间
        TextView time;
    }

    /**
     * Exactly one block is visible: true shows transingLayout and hides infoLayout, false does the
     * reverse.
     */
    public void setItemBusy(boolean isTransing, FileViewHolder viewHolder) {
        if (isTransing) {
            viewHolder.transingLayout.setVisibility(View.VISIBLE);
            viewHolder.infoLayout.setVisibility(View.GONE);
        } else {
            viewHolder.transingLayout.setVisibility(View.GONE);
            viewHolder.infoLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSlide(View view, int status) {
        // Sliding row B while row A is open closes A first; B is then stored once it reports
        // status 2.
        if (oSlideView != null && oSlideView != view) {
            oSlideView.close();
        }
        if (status == 2) {// 展开状态
            oSlideView = (SlideView) view;
        }
    }

    @Override
    public void onClick(View v) {
        // Any exception from close is swallowed, so this tap never throws.
        if (oSlideView != null) {
            try {
                oSlideView.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * 完善文件列表item
     */
    public abstract View fillItemView(int position, SlideView slideView, ViewGroup parent, FileViewHolder viewHolder);

}
