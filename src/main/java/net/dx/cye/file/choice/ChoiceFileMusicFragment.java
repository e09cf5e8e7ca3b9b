/*
 * Lets the user pick music to share by querying the MediaStore audio table in a background task
 * and showing the results with a search box. MusicLoadTask first loads the music already shared
 * and sets the activity's counts from it. It then calls queryMusicFiles, which builds entries for
 * every track not yet shared, and onPostExecute hands the result to the adapter. Typing narrows
 * that list by name, using a literal, case-insensitive match. Taps toggle a checkbox and report
 * the file to the activity; in share mode, selections are capped at 200 tracks.
 */
package net.dx.cye.file.choice;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.Media;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.config.AppConfig;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.ViewHolder;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.talrolor.utils.StringUtil;
import net.dx.views.ClearEditText;

public class ChoiceFileMusicFragment extends BaseFragment implements TextWatcher,OnItemClickListener{
	
	private View rootView;
	private ClearEditText searchEdit;
	private ListView listView;
	private TextView emptyView;
	private View loadingView;
	
	private ChoiceFileActivity activity;
	
	private FileBaseAdapter adapter;
	/**已存在于共享列表中的文件*/
	private List<FileInfoBean> scannedFiles;
	/**当前扫描的所有文件*/
	private List<FileInfoBean> allFiles;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ChoiceFileActivity) getActivity();		
		Logger.e(tag, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_choice_file_music, container, false);
		
		searchEdit = (ClearEditText) rootView.findViewById(R.id.ft_choice_file_music_et_search);
		listView = (ListView) rootView.findViewById(R.id.ft_choice_file_music_lv_data);
		emptyView = (TextView) rootView.findViewById(R.id.ft_choice_file_music_empty);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_music, 0, 0);
		loadingView = rootView.findViewById(R.id.ft_choice_file_music_loading);
		searchEdit.addTextChangedListener(this);
		if(activity.shareMode){
			emptyView.setText("未搜索到可共享的音乐！");
		}
		// onPreExecute hides this view and shows loadingView for the duration of each load.
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);
		adapter = new ChoiceMusicAdapter(activity);
		listView.setAdapter(adapter);
		
		startLoad();
		return rootView;
	}
	
	private void startLoad(){
		// On API levels above 10, loads run on FileUtils.threadPool; older levels use the default
		// execute().
		if(Build.VERSION.SDK_INT> 10){
			new MusicLoadTask().executeOnExecutor(FileUtils.threadPool);
		}else{
			new MusicLoadTask().execute();
		}
	}

	public ClearEditText getSearchEdit() {
		return searchEdit;
	}

	public List<FileInfoBean> queryMusicFiles(Context context) {
		List<FileInfoBean> musics = new ArrayList<FileInfoBean>();
	    // Rows are ordered by TITLE_KEY; a null cursor yields an empty list.
	    Cursor cursor = context.getContentResolver().query(Media.EXTERNAL_CONTENT_URI, null, null,null,
	            Media.TITLE_KEY);
	      if (cursor == null) return musics;
	      while (cursor.moveToNext()) {
	    	  String filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
	    	  String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME));
	    	  long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
	    	  long modifyTime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_ADDED));
	    	  FileInfoBean file = new FileInfoBean(AppConfig.APP_PACKAGE_NAME, filePath);
	    	  file.setName(fileName);
	    	  file.setFilePath(filePath);
	    	  file.setSize(size);
	    	  file.setType(FileUtil.FILE_TYPE.MUSIC);
	    	  file.setMime(FileUtil.FILE_TYPE_MIME.MUSIC);
	    	  // DATE_ADDED is in seconds; for example, 1,500,000,000 s becomes 1,500,000,000,000
	    	  // ms.
	    	  file.setTime(modifyTime*1000);
	    	  // scannedFiles must already be loaded; doInBackground sets it before calling this
	    	  // method.
	    	  if (!scannedFiles.contains(file)) {
			      musics.add(file);
	    	  }
	      }
	      cursor.close();
	      return musics;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		ViewHolder holder = (ViewHolder) view.getTag();
		if(activity.shareMode){
			// Same rule as for documents, with a cap of 200: at 200 selected, checking another is
			// refused, while unchecking is allowed.
			int count = holder.checkBox.isChecked() ? -1 : 1;
			if(activity.musicCount + count > 200 ){//不能超过200首音乐
				activity.showLimitToast("音乐", 200);
			}else{
				holder.checkBox.toggle();
				FileInfoBean file = adapter.getItem(position);
				activity.onFileChecked(file, holder);
				Logger.e(tag, "onItemClick() sharedCount = " + activity.musicCount);
			}
		}else{
			holder.checkBox.toggle();
			FileInfoBean file = adapter.getItem(position);
			activity.onFileChecked(file, holder);
		}
	}
	
	/** 设备变化时重新加载，否则直接刷新列表*/
	public void refresh(boolean isDeviceChange) {
		if(isDeviceChange){
			// Each device change starts a new MusicLoadTask, which reloads both the shared list
			// and the MediaStore rows.
			startLoad();
		}else{
			adapter.notifyDataSetChanged();
		}
	}

	class MusicLoadTask extends AsyncTask<Object, Integer, List<FileInfoBean>>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<FileInfoBean> doInBackground(Object... params) {
			// Counts start from the tracks already shared, so they count toward the 200 limit.
			scannedFiles = activity.getShareInfo().getFileList(FileUtil.FILE_TYPE.MUSIC);
			activity.musicCount = scannedFiles.size();
			activity.baseMusicCount = activity.musicCount;
			allFiles = queryMusicFiles(activity);
			return allFiles;
		}
		
		@Override
		protected void onPostExecute(List<FileInfoBean> result) {
			super.onPostExecute(result);
			loadingView.setVisibility(View.GONE);
			// The search box is hidden when nothing was found, since there is nothing to filter.
			if(result.size() == 0){
				searchEdit.setVisibility(View.GONE);
			}else{
				searchEdit.setVisibility(View.VISIBLE);
			}
			// The adapter receives the full list; onTextChanged later narrows it from the same
			// allFiles.
			adapter.setItems(allFiles);
		}
		
	}
	
	public List<FileInfoBean> filterFiles(String filterStr,List<FileInfoBean> allFiles) {

		List<FileInfoBean> filterFiles = new ArrayList<FileInfoBean>();

		// 按字面文本匹配，忽略大小写
		Pattern pattern = Pattern.compile(Pattern.quote(filterStr), Pattern.CASE_INSENSITIVE);

		for (int i = 0; i < allFiles.size(); i++) {
			FileInfoBean scanInfo = allFiles.get(i);
			Matcher m = pattern.matcher(scanInfo.getName());
			// find() matches anywhere in the name; for example, "love" matches "My Love.mp3".
			if (m.find()) {
				filterFiles.add(scanInfo);
			}
		}
		return filterFiles;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Typing before the first load finishes does nothing, because allFiles is still null.
		if(allFiles == null){
			return;
		}
		String filterStr = s.toString();
		// Clearing the search text restores the full list.
		if(StringUtil.isEmpty(filterStr)){
			adapter.setItems(allFiles);
		}else{
			List<FileInfoBean> files = filterFiles(filterStr, allFiles);
			adapter.setItems(files);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		
	}
}
