/*
 * Shows seven fixed recommendation categories as cards and opens AppListActivity for the tapped
 * one. onCreate builds the items from parallel arrays. It then wires a ListView with blank header
 * and footer rows to an adapter over those items. A click maps the list position back to the same
 * array index, which picks the title and class code passed on. Each start with a network
 * connection also launches an InstallRecordTask.
 */
package net.dx.cye.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseActivity;
import net.dx.widget.base.ItemListAdapter;
import net.talrolor.utils.NetworkUtils;

public class AppArrangeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private Context context; 
	private String[] titles ; 
	private String[] descriptions; 
	private int[] backgroundResIds ; 
	private int[] iconResIds;
	/**
	 * Built once by populateItems and handed to the adapter, so it must exist before setupListView
	 * runs.
	 */
	private List<ArrangeItem> items;
	
	private ListView listView;
	private View headerView;
	private View footerView; 
	/**
	 * Indexed in step with titles: entry i is sent as class_code when card i is tapped, so
	 * reordering one array without the other sends the wrong code.
	 */
	private static String[] CLASS_CODES = {"CY_BENZHOUREBANG", "CY_XIAOBIANJINGXUAN", "CY_LIUSHIDEJINGDIAN", "CY_XINQITE", "CY_ZHONGBANGXINPIN", "CY_NVSHENGZHUANSHU", "CY_ZHUANGJIBIBEI"}; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.activity_app_arrange); 
		// Must run before setupListView, which passes items to the adapter; swapping the two calls
		// would hand the adapter items while it is still null.
		populateItems(); 
		setTopBar(R.string.app_recommend, false); 
		setupListView() ; 
		
	}
	
	private void populateItems(){
		titles = new String[] {"本周热榜", "小编精选", "流逝经典", "新奇特", "重磅新品", "女生专属", "装机必备"}; 
		descriptions = new String[]{"这里，每周我们都会中把最受网友追捧、最受大家喜爱的应用和游戏呈现给您，无论春夏秋冬，雨雪雷暴，我们风雨无阻！",
				"我们的编辑美眉会不定时为大家送上精心挑选的应用、游戏。一定要常来看看呦！",
				"带我们重温那些伴随我们成长，给我们的童年带来无尽欢乐的经典游戏。", 
				"从全球近100万款的应用中为您发现最具创意、最具亮点的应用。好东西！记得与朋友一起分享偶！",
				"新鲜出炉、大制作，不具备这2点的APP我们都不好意思推荐给您！",
				"专为各位MM精心挑选的，妹子必备，你懂得!爷们请绕道！",
				"每一款都是官方正版、安全无毒！千万用户装了都说好！啥也别说了，装吧！"}; 
		backgroundResIds = new int[]{R.drawable.app_arrange_item_1, R.drawable.app_arrange_item_2, R.drawable.app_arrange_item_3, 
				R.drawable.app_arrange_item_4, R.drawable.app_arrange_item_5, R.drawable.app_arrange_item_6, R.drawable.app_arrange_item_7}; 
		iconResIds = new int[] {R.drawable.app_arrange_item_1_icon, R.drawable.app_arrange_item_2_icon, R.drawable.app_arrange_item_3_icon
				, R.drawable.app_arrange_item_4_icon, R.drawable.app_arrange_item_5_icon, R.drawable.app_arrange_item_6_icon, 
				R.drawable.app_arrange_item_7_icon}; 
		items = new ArrayList<ArrangeItem>();
		// The loop runs to titles.length, so descriptions, backgroundResIds and iconResIds need at
		// least as many entries or it throws ArrayIndexOutOfBoundsException.
		for(int i=0;i<titles.length;i++){
			ArrangeItem item = new ArrangeItem(); 
			item.title = titles[i]; 
			item.description = descriptions[i]; 
			item.backgroundResId = backgroundResIds[i]; 
			item.iconResId = iconResIds[i]; 
			items.add(item);
		}
	}
	
	private void setupListView() {
		LayoutInflater inflater = LayoutInflater.from(context);
		headerView = inflater.inflate(R.layout.padding_empty, null);
		footerView = inflater.inflate(R.layout.padding_empty, null);

		listView = (ListView) findViewById(R.id.ay_aa_list);
		// Header and footer are added before setAdapter; the header shifts every card's click
		// position up by one, which onItemClick undoes.
		listView.addHeaderView(headerView);
		listView.addFooterView(footerView);
		listView.setOnItemClickListener(this);
		listView.setAdapter(new AppArrangeAdapter(context, items));
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// 头部和底部的空白视图不对应任何条目
		if (position < 1 || position > titles.length) {
			return;
		}
		// Example: the third card arrives as position 3, so index 2 supplies both the title and
		// the class code; with seven items the footer sits at position 8.
		Intent intent = new Intent(context, AppListActivity.class); 
		intent.putExtra("top_title", titles[position - 1]); 
		intent.putExtra("class_code", CLASS_CODES[position-1]); 
		context.startActivity(intent);
	}
	
	public class AppArrangeAdapter extends ItemListAdapter<ArrangeItem> {
		public AppArrangeAdapter(Context context, List<ArrangeItem> items) {
			super(context, items);
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ItemViewHolder holder = null;
			// A new row is inflated only when no recycled view is given, and its children are
			// stored in a tag holder so reused rows skip findViewById.
			if (view == null) {
				holder = new ItemViewHolder();
				view = LayoutInflater.from(AppArrangeActivity.this.context)
						.inflate(R.layout.lv_item_app_arrange, null);
				holder.topImage = (ImageView) view
						.findViewById(R.id.item_aa_top_img);
				holder.topContent = (TextView) view
						.findViewById(R.id.item_aa_top_content);
				holder.content = (TextView) view.findViewById(R.id.item_aa_content);
				view.setTag(holder);
			} else {
				holder = (ItemViewHolder) view.getTag();
			}
			
			// The ListView's header wrapper passes positions that count cards only, so position
			// indexes items directly here.
			holder.topImage.setBackgroundResource(items.get(position).backgroundResId);
			holder.topContent.setText(items.get(position).title); 
			holder.topContent.setCompoundDrawablesWithIntrinsicBounds(items.get(position).iconResId, 0, 0, 0);
			holder.content.setText(items.get(position).description); 
			return view;
		}
	}

	private class ItemViewHolder {
		ImageView topImage;
		TextView topContent; 
		TextView content;
	}
	
	private class ArrangeItem{
		String title; 
		String description; 
		int backgroundResId ; 
		int iconResId ; 
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, including returns from AppListActivity, and only when a network
		// connection is reported; the task gets no arguments.
		if(NetworkUtils.isNetworkConnected(currentActivity)){
			InstallRecordTask task = new InstallRecordTask(currentActivity);
			task.execute(new String[0]);
		}
	}
	
}
