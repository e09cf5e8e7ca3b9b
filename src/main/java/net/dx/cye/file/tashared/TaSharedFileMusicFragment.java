/*
 * Lists the music files that online users share, lets the user filter them by name, and plays a
 * selected track as a preview. MusicLoadTask collects the music entries from every online user's
 * share info on a worker thread and publishes them as fileList, which the adapter shows. Typing in
 * the search box swaps the adapter's items for a case-insensitive name filter of fileList. Tapping
 * a row with a positive size builds a URL through the adapter and starts playback. MusicPlayer
 * then reports its states to onPlaybackUpdate, which drives the play bar and stores on flagView a
 * tag that decides what the next tap on the flag or name does.
 */
package net.dx.cye.file.tashared;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.dx.groupshare.R;
import net.dx.widget.base.BaseFragment;
import net.dx.cye.bean.FileInfoBean;
import net.dx.cye.bean.ShareInfoBean;
import net.dx.cye.bean.UserInfoBean;
import net.dx.cye.file.FileUtils;
import net.dx.cye.file.MusicPlayer;
import net.talrolor.utils.FileUtil;
import net.talrolor.utils.Logger;
import net.talrolor.utils.StringUtil;
import net.dx.views.ClearEditText;

/**
 * This class is the listener for clicks, search text, list taps and player state, so all of these
 * callbacks read and change the same fields below.
 */
public class TaSharedFileMusicFragment extends BaseFragment implements View.OnClickListener, TextWatcher,
		AdapterView.OnItemClickListener, MusicPlayer.StateListener {
	private View rootView;

	private ClearEditText searchView;
	private ListView listView;
	private View emptyView;
	private Button inviteButton;
	private TextView emptyHintView;
	private View loadingView;

	private View playView;
	private ProgressBar progressBar;
	private ProgressBar loadingBar;
	private ImageView flagView;
	private TextView nameView;
	private TextView closeView;

	// 播放按钮的 tag，决定点击时的动作
	private static final int TAG_START = 0;
	/**
	 * Set when the player reports Playing, so the next tap on the flag or name pauses.
	 */
	private static final int TAG_PLAYING = 1;
	/**
	 * Set when the player reports Pause, so the next tap resumes and shows a toast.
	 */
	private static final int TAG_RESUME = 2;

	private TaSharedFileMusicAdapter adapter;

	private TaSharedFileActivity activity;
	/**
	 * Created once in onCreate; only stopPlayer(true, ...) sets it back to null, and stopPlayer
	 * checks for null before using it.
	 */
	private MusicPlayer player;
	/**
	 * Set together with currentName on each valid row tap, and reused when a TAG_START tap replays
	 * the last track.
	 */
	private String currentPath;
	private String currentName;
	/**
	 * The full, unfiltered result of the latest load; each search filters from this list, so
	 * typing more letters never narrows an already narrowed list.
	 */
	private List<FileInfoBean> fileList = new ArrayList<FileInfoBean>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (TaSharedFileActivity) getActivity();
		player = new MusicPlayer();
		Logger.e(tag, "onCreate()");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_tashared_file_music, container, false);
		searchView = (ClearEditText) rootView.findViewById(R.id.ft_tashared_file_music_et_search);
		// 播放视图
		playView = rootView.findViewById(R.id.ft_tashared_file_music_rl_play);
		progressBar = (ProgressBar) rootView.findViewById(R.id.ft_tashared_file_music_pb_progress);
		loadingBar = (ProgressBar) playView.findViewById(R.id.ft_tashared_file_music_pb_loading);
		flagView = (ImageView) playView.findViewById(R.id.ft_tashared_file_music_iv_flag);
		nameView = (TextView) playView.findViewById(R.id.ft_tashared_file_music_tv_name);
		closeView = (TextView) playView.findViewById(R.id.ft_tashared_file_music_tv_close);
		// 主列表视图
		listView = (ListView) rootView.findViewById(R.id.ft_tashared_file_music_lv_data);
		emptyView = rootView.findViewById(R.id.ft_tashared_file_music_empty);
		emptyHintView = (TextView) emptyView.findViewById(R.id.ft_tashared_file_empty_tv_hint);
		// Zero for the left, right and bottom slots means only a top drawable is shown above the
		// hint text.
		emptyHintView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.listview_empty_music, 0, 0);
		emptyHintView.setText("没有发现共享音乐");
		loadingView = rootView.findViewById(R.id.ft_tashared_file_music_loading);
		inviteButton = (Button) emptyView.findViewById(R.id.ft_tashared_file_empty_btn_invite);

		inviteButton.setOnClickListener(this);
		flagView.setOnClickListener(this);
		nameView.setOnClickListener(this);
		closeView.setOnClickListener(this);
		searchView.addTextChangedListener(this);
		// The ListView shows emptyView when the adapter has no items, but MusicLoadTask hides it
		// by hand while a load runs.
		listView.setEmptyView(emptyView);
		listView.setOnItemClickListener(this);

		adapter = new TaSharedFileMusicAdapter(activity);
		listView.setAdapter(adapter);

		// Every new view starts a fresh load, so the list follows whoever is online when the page
		// is built.
		refreshList(true);
		return rootView;
	}

	/**
	 * True starts a new MusicLoadTask, which replaces fileList; false keeps the current data and
	 * only redraws the rows and recomputes the bottom bar.
	 */
	public void refreshList(boolean needReload) {
		if (needReload) {
			// executeOnExecutor exists from API 11 on and runs the task on FileUtils.threadPool;
			// older versions use the default execute.
			if (Build.VERSION.SDK_INT > 10) {
				new MusicLoadTask().executeOnExecutor(FileUtils.threadPool);
			} else {
				new MusicLoadTask().execute();
			}
		} else {
			adapter.notifyDataSetChanged();
			updateEmptyState(false);
		}
	}

	/**
	 * With beginRefresh true the bottom bar is hidden for the whole load; with false it is shown
	 * only if fileList holds at least one file. Both apply only while this page is the activity's
	 * current page.
	 */
	private void updateEmptyState(boolean beginRefresh) {
		// 1 是音乐页
		if (activity.currentPage == 1) {
			if (beginRefresh) {
				activity.setBottomBarVisibility(View.GONE);
			} else {
				if (null != fileList && fileList.size() > 0) {
					activity.setBottomBarVisibility(View.VISIBLE);
				} else {
					activity.setBottomBarVisibility(View.GONE);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ft_tashared_file_music_iv_flag :
			case R.id.ft_tashared_file_music_tv_name :
				// The tag stays null until the first playback update, for example while the track
				// is still loading, so taps in that window do nothing.
				if (null == flagView.getTag()) {
					break;
				}
				switch ((Integer) flagView.getTag()) {
					case TAG_START :
						// After a track has ended this replays currentPath from the start.
						startPlayback();
						break;
					case TAG_PLAYING :
						player.pause();
						break;
					case TAG_RESUME :
						player.resume();
						activity.showShortToast("音乐试听继续！");
						break;
				}
				break;
			case R.id.ft_tashared_file_music_tv_close :
				// The player is stopped but kept, so a later row tap can use it again.
				stopPlayer(false, true);
				break;
			case R.id.ft_tashared_file_empty_btn_invite :
				activity.updateNotificationBar();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		FileInfoBean fileInfoBean = adapter.getItem(position);
		// A size of zero or less is treated as a broken file: any playback stops, the play bar is
		// hidden and a toast is shown.
		if (fileInfoBean.getSize() > 0) {
			currentPath = adapter.getHttpUrl(fileInfoBean);
			currentName = fileInfoBean.getName();
			startPlayback();
		} else {
			stopPlayer(false, true);
			activity.showShortToast("该文件不正常，无法试听！");
		}
	}

	/**
	 * stopPlayer runs first so any previous track ends before the new one is prepared. Its
	 * hideView argument is false because the bar is about to be shown again. The spinner replaces
	 * the flag until the first Playing update arrives.
	 */
	private void startPlayback() {
		stopPlayer(false, false);
		player.setListener(this);
		playView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setProgress(0);
		loadingBar.setVisibility(View.VISIBLE);
		flagView.setVisibility(View.INVISIBLE);
		nameView.setText(currentName);
		player.prepare(currentPath);
	}

	@Override
	public void onPlaybackUpdate(MusicPlayer.PlaybackInfo info) {
		switch (info.state) {
			case Playing :
				// Only the first Playing update after prepare swaps the spinner for the flag;
				// later updates just refresh the icon and progress.
				if (loadingBar.getVisibility() == View.VISIBLE) {
					loadingBar.setVisibility(View.GONE);
					flagView.setVisibility(View.VISIBLE);
				}
				flagView.setTag(TAG_PLAYING);
				flagView.setImageResource(R.drawable.music_flag_pause);
				// The float cast keeps the division from truncating; for example a position of
				// 30000 and a duration of 120000 give 0.25 * 100 = 25 percent.
				int percent = (int) (((float) info.position) / info.duration * 100);
				progressBar.setProgress(percent);
				break;
			// If the player gives no message, a generic failure toast is shown. In every case the
			// player is stopped and the play bar hidden.
			case Error :
				String errorMsg = info.errorMessage;
				if (TextUtils.isEmpty(errorMsg)) {
					activity.showShortToast("音乐试听失败！");
				} else {
					activity.showShortToast(errorMsg);
				}
				stopPlayer(false, true);
				break;
			case Pause :
				flagView.setTag(TAG_RESUME);
				flagView.setImageResource(R.drawable.music_flag_play);
				activity.showShortToast("音乐试听暂停！");
				break;
			// The track has finished: the bar stays visible with progress reset, and the TAG_START
			// tag lets a tap replay the same track.
			case Need_Start :
				flagView.setTag(TAG_START);
				flagView.setImageResource(R.drawable.music_flag_play);
				progressBar.setProgress(0);
				activity.showShortToast("音乐试听结束！");
				break;
			default :
				Logger.e(tag, "音乐试听其它异常状态！");
				stopPlayer(false, true);
				break;
		}
	}

	/**
	 * The listener is detached before stop, so this fragment stops handling updates for that
	 * track. release drops the player reference; hideView hides the progress bar and the play bar.
	 */
	public void stopPlayer(boolean release, boolean hideView) {
		if (null != player) {
			player.setListener(null);
			player.stop();
			if (hideView) {
				progressBar.setVisibility(View.GONE);
				playView.setVisibility(View.GONE);
			}
			if (release) {
				player = null;
			}
		}
	}

	public ClearEditText getSearchView() {
		return searchView;
	}

	/**
	 * Pattern.quote makes the filter match literally, so characters such as "." or "(" match
	 * themselves. find() accepts a match anywhere in the name, so "ab" keeps "xAbc.mp3". Returns a
	 * new list and leaves items unchanged.
	 */
	public List<FileInfoBean> filterFiles(String filterStr, List<FileInfoBean> items) {
		List<FileInfoBean> filterList = new ArrayList<FileInfoBean>();
		Pattern pattern = Pattern.compile(Pattern.quote(filterStr), Pattern.CASE_INSENSITIVE);
		for (int i = 0; i < items.size(); i++) {
			Matcher matcher = pattern.matcher(items.get(i).getName());
			if (matcher.find()) {
				filterList.add(items.get(i));
			}
		}
		return filterList;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Each text change re-filters the full fileList from scratch.
		String filterStr = s.toString();
		if (StringUtil.isEmpty(filterStr)) {
			adapter.setItems(fileList);
		} else {
			List<FileInfoBean> filterList = filterFiles(filterStr, fileList);
			adapter.setItems(filterList);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	/**
	 * onPreExecute runs before the load and hides the bottom bar and the empty view while showing
	 * the spinner. doInBackground collects the files. onPostExecute publishes the result.
	 */
	class MusicLoadTask extends AsyncTask<Object, Object, Integer> {
		private List<FileInfoBean> loadedList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			updateEmptyState(true);
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Object... params) {
			return loadFiles(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			showLoadResult(result);
		}

		// 返回邀请按钮的可见性
		protected Integer loadFiles(Object... params) {
			// The new list is filled on the worker thread. showLoadResult makes it fileList and
			// hands it to the adapter.
			loadedList = new ArrayList<FileInfoBean>();
			// Each online user is also recorded in the activity via putUserInfo; users without
			// share info add no files.
			List<UserInfoBean> userList = activity.manageCenter.getOnlineUsers();
			for (UserInfoBean user : userList) {
				activity.putUserInfo(user.id, user);
				ShareInfoBean shareInfoBean = user.getShareInfoBean();
				if (null != shareInfoBean) {
					loadedList.addAll(shareInfoBean.getFileList(FileUtil.FILE_TYPE.MUSIC));
				}
			}
			// At least one online user gives VISIBLE even if nobody shares music, while zero users
			// gives GONE.
			return userList.size() > 0 ? View.VISIBLE : View.GONE;
		}

		protected void showLoadResult(Integer inputVisible) {
			super.onPostExecute(inputVisible);
			// The old list is replaced, not merged, so files from users who went offline drop out.
			fileList = loadedList;
			inviteButton.setVisibility(inputVisible);
			loadingView.setVisibility(View.GONE);
			// An empty list has nothing to search, so the search box is hidden until a load finds
			// files.
			if (fileList.size() == 0) {
				searchView.setVisibility(View.GONE);
			} else {
				searchView.setVisibility(View.VISIBLE);
			}
			adapter.setItems(fileList);
			// Runs last, once fileList holds the new result, so the bottom bar reflects the loaded
			// count.
			updateEmptyState(false);
		}
	}
}
