/*
 * Binds a grid of one user's shared photos, each with a square thumbnail loaded from a URL for
 * that user's file path and a checkbox. Selection lives in the application-wide selectedFiles map
 * keyed by file id, so it outlives this screen. setItems seeds selectedCount from that map,
 * PhotoDetailCheckListener updates map and count on each check, and updateSummary shows or hides
 * the summary text.
 */
package net.dx.cye.file.tashared;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import net.dx.groupshare.CrashApplication;
import net.dx.groupshare.R;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.file.FileManager;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.AppPreferences;
import net.daltarix.utils.ImageLoader;
import net.dx.widget.base.ItemListAdapter;

public class TaSharedPhotoDetailAdapter extends ItemListAdapter<FileInfoBean> {
	public static String pageTag;
	
	private AppPreferences preferences = null;
	public ImageLoader imageFetcher = null;
	
	private int thumbWidth = 0;
	private int thumbHeight = 0;
	
	/**
	 * This is the same map object as CrashApplication's field, so entries put here are seen
	 * wherever else that field is read.
	 */
	Map<String, FileInfoBean> selectedFiles;
	private String userId;
	int selectedCount;
	private TextView summaryView;
	
	
	public TaSharedPhotoDetailAdapter(Context context, String userId, TextView summaryView) {
		super(context);
		
		preferences = AppPreferences.getInstance(this.context);
		imageFetcher = ImageLoader.getInstance(context);
		imageFetcher.setLoadingPlaceholder(R.drawable.default_image, R.drawable.default_image);
		
		thumbWidth = (int)((preferences.getScreenWidth() - (context.getResources().getDimension(R.dimen.topbar_margin) * 4)) / 4);
		thumbHeight = thumbWidth;
		
		selectedFiles = CrashApplication.getInstance().selectedFiles;
		this.userId = userId;
		this.summaryView = summaryView;
		
		selectedCount = 0;
	}
	
	public boolean isSelected(FileInfoBean bean){
		return selectedFiles.containsKey(bean.getId());
	}
	
	@Override
	public void setItems(List<FileInfoBean> items) {
		super.setItems(items);
		
		// Adds one for each new item whose id is already in the shared map; 10 items with 3
		// selected earlier add 3.
		for(FileInfoBean bean : items){
			if(selectedFiles.get(bean.getId()) != null){
				selectedCount ++;
			}
		}
		updateSummary();
	}
	
	final void updateSummary(){
		// With nothing selected the summary is hidden; otherwise it shows the count and tells the
		// user to go back to the previous screen to download.
		if(selectedCount == 0){
			summaryView.setVisibility(View.GONE);
		}else{
			summaryView.setText("已选 " + selectedCount + " 张图片，返回上一界面下载！");
			summaryView.setVisibility(View.VISIBLE);
		}
	}
	
	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			convertView = inflater.inflate(R.layout.listitem_file_photo2, null);
			holder = new ViewHolder();
			holder.iconView = (ImageView) convertView.findViewById(R.id.item_file_iv_thumb);
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.item_file_cb_select2);
			
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)holder.iconView.getLayoutParams();
			lp.width = thumbWidth;
			lp.height = thumbHeight;
			holder.iconView.setLayoutParams(lp);
			
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		final FileInfoBean bean = getItem(position);
		
		imageFetcher.displayImageInto(FileManager.getFileUrl(userId, bean.getFilePath()), 
				holder.iconView, thumbWidth, thumbHeight, R.drawable.default_image);
		
		// The listener is replaced before setChecked, so a state change on a recycled box is
		// reported for this bean. Because the map already matches, the listener changes no count
		// and only refreshes the summary.
		holder.selectBox.setOnCheckedChangeListener(new PhotoDetailCheckListener(this, bean));
		holder.selectBox.setChecked(isSelected(bean));
		
		return convertView;
	}




}
