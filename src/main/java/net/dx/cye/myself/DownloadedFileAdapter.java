/*
 * Adapts a list of downloaded-file beans into swipeable rows. Each row is a SlideView wrapping the
 * inflated item layout, and a holder of its child views is cached in the SlideView's tag so
 * recycled rows skip the view lookups. Call setListeners before the list first asks for views,
 * because the slide listener is attached only when a row is created, while the click listener is
 * re-attached on every bind. Every notifyDataSetChanged also shows or hides the divider passed to
 * the constructor.
 */
package net.dx.cye.myself;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.dx.groupshare.R;
import net.dx.widget.base.ItemListAdapter;
import net.dx.cye.bean.DownloadedFileInfoBean;
import net.daltarix.utils.ImageLoader;
import net.talrolor.utils.DateUtil;
import net.talrolor.utils.StringUtil;
import net.dx.views.SlideView;

public class DownloadedFileAdapter extends ItemListAdapter<DownloadedFileInfoBean> {    
    public ImageLoader imageLoader;
    
	private SlideView.OnSlideListener slideListener;
	private View.OnClickListener clickListener;
	private ImageView dividerView;
    
    /**
     * dividerView is the divider line under the top bar. It is updated on every
     * notifyDataSetChanged: shown while the list has items, gone when it is empty.
     */
    public DownloadedFileAdapter(Context context, ImageView dividerView) {
		super(context);

		imageLoader = ImageLoader.getInstance(this.context);
		imageLoader.setLoadingPlaceholder(R.drawable.default_image, R.drawable.default_image);
		
		this.dividerView = dividerView;
	}
    
    /**
     * The slide listener reaches only rows created after this call, since getView sets it on new
     * SlideViews alone; the click listener is applied on every bind, so changing it here affects
     * existing rows too.
     */
    public void setListeners(SlideView.OnSlideListener slideListener, View.OnClickListener clickListener) {
		this.slideListener = slideListener;
		this.clickListener = clickListener;
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Runs on every data change, e.g. 3 items gives VISIBLE and 0 items gives GONE.
		dividerView.setVisibility(getCount() > 0 ? View.VISIBLE : View.GONE) ;
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
    	// The cast holds because every convertView the list hands back was built as a SlideView
    	// below.
    	SlideView slideView = (SlideView) convertView;
    	DownloadedFileHolder holder;
		if (null == slideView) {			
			View itemView = inflater.inflate(R.layout.listitem_downloaded_file, null);
			
			slideView = new SlideView(context);
			slideView.setContentView(itemView);
			
			holder = new DownloadedFileHolder(slideView);
			slideView.setOnSlideListener(slideListener);
			
			// The holder is kept in the tag so a recycled row gets its child views from the tag
			// instead of from findViewById.
			slideView.setTag(holder);
		} else {
			holder = (DownloadedFileHolder) slideView.getTag();
		}
		
    	DownloadedFileInfoBean fileInfo = getItem(position);
        // A null item leaves a recycled row showing whatever it last displayed.
        if (null != fileInfo) {
        	bindThumbnail(holder.thumbView, position, fileInfo);
        	holder.nameView.setText(fileInfo.name);
        	holder.sizeView.setText(StringUtil.formatFileSize(fileInfo.size));
        	
            holder.timeView.setText(DateUtil.formatTimestamp(fileInfo.time, DateUtil.FORMAT_DATE_MINUTE));
            // The row position goes into the tag so one shared click listener can tell which row
            // was tapped.
            holder.holderView.setTag(position);
            holder.holderView.setOnClickListener(clickListener);
        }
        return slideView;
    }
    
    /**
     * Chooses the thumbnail by mime type. APP, VIDEO and PHOTO load an image from the file's path
     * through imageLoader with file_thumb_default passed along; the other listed types get a fixed
     * icon, and any type not listed gets file_thumb_other.
     */
    private void bindThumbnail(final ImageView imageView, int position, DownloadedFileInfoBean fileInfoBean) {
    	switch (fileInfoBean.mime) {
		case APP:
			imageLoader.displayImage(fileInfoBean.path, imageView, R.drawable.file_thumb_default);
			break;
			
		case MUSIC:
			imageView.setImageResource(R.drawable.file_thumb_music);
			break;
			
		case VIDEO:
		case PHOTO:
			imageLoader.displayImage(fileInfoBean.path, imageView, R.drawable.file_thumb_default);
			break;
					
		case TXT:
			imageView.setImageResource(R.drawable.file_thumb_document_txt);
			break;
			
		case WORD:
			imageView.setImageResource(R.drawable.file_thumb_document_word);
			break;
			
		case EXCEL:
			imageView.setImageResource(R.drawable.file_thumb_document_xls);
			break;
			
		case PPT:
			imageView.setImageResource(R.drawable.file_thumb_document_ppt);
			break;
			
		case PDF:
			imageView.setImageResource(R.drawable.file_thumb_document_pdf);
			break;
			
		case ZIP:
			imageView.setImageResource(R.drawable.file_thumb_zip);
			break;

		default:
			imageView.setImageResource(R.drawable.file_thumb_other);
			break;
		}
    }
    
    static class DownloadedFileHolder {
    	ImageView thumbView;
    	TextView nameView;
    	TextView sizeView;
    	TextView timeView;
    	ViewGroup holderView;
    	
    	/**
    	 * The ids are looked up on the whole SlideView, so they must exist within the view tree it
    	 * holds after setContentView.
    	 */
    	DownloadedFileHolder(View view) {
    		thumbView = (ImageView) view.findViewById(R.id.item_downloaded_file_iv_thumb);
    		nameView = (TextView) view.findViewById(R.id.item_downloaded_file_tv_name);
    		sizeView = (TextView) view.findViewById(R.id.item_downloaded_file_tv_size);
    		timeView = (TextView) view.findViewById(R.id.item_downloaded_file_tv_time);
    		holderView = (ViewGroup) view.findViewById(R.id.slide_view_holder);
    	}
    }
}
