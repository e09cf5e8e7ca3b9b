/*
 * Records microphone audio in segments and joins them into one sample file. start() creates the
 * sample file in RECORD_DIR when none exists and begins a first segment; each resumeRecording()
 * opens a new MediaRecorder on the next numbered file in TEMP_DIR, and pauseRecording() ends the
 * segment and adds its whole seconds to elapsedSeconds. combineTempFiles() appends the segments to
 * the sample file, dropping a format-dependent header from each after the first. State changes and
 * errors go to one RecorderListener, and saveState/restoreState carry the sample path and length
 * through a Bundle.
 */
package net.dx.cye.transmission.custom;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.text.TextUtils;

import net.talrolor.utils.DateUtil;
import net.talrolor.utils.Logger;
import net.dx.cye.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *录音功能
 */
@SuppressLint("InlinedApi")
public class Recorder implements MediaRecorder.OnErrorListener, MediaRecorder.OnInfoListener {

	/**
	 * Sample files live here; segments go in TEMP_DIR, all of whose files clearTempFiles()
	 * deletes.
	 */
	public static final String RECORD_DIR =AppConfig.ROOT_DIR+"/Smg";
	public static final String TEMP_DIR =AppConfig.ROOT_DIR+"/SmgTemp";
	public static final String REVIEW_DIR =AppConfig.ROOT_DIR+"/SmgRev";
	/**
	 * Marks a sample still being recorded; isTempFile and getBasePath search the path for it.
	 */
	public static final String TEMP_SUFFIX = ".temp";
	private static final String EMPTY = "";
	private static final String TAG = Recorder.class.getSimpleName();
	private State state = State.NEED_START_STATE;
	private RecorderListener listener = null;
	private long startTime = 0;
	/**
	 * Whole seconds of finished segments; the running segment is added only by pauseRecording, or
	 * live in getElapsedSeconds.
	 */
	private int elapsedSeconds = 0;
	private File sampleFile = null;
	private MediaRecorder mediaRecorder = null;
	/**
	 * Output format set by start() and reused by resumeRecording; combineTempFiles maps it back to
	 * a MediaRecorderType.
	 */
	private int outputFormat = -1;
	/**
	 * Segment paths in creation order; the list size names the next segment file.
	 */
	private List<String> tempFiles = new ArrayList<String>();
	private static final String KEY_SAMPLE_PATH = "sample_path";
	private static final String KEY_SAMPLE_LENGTH = "sample_length";

	private Context context;

	/**
	 * 语音文件命名方式类型
	 */
	public enum MediaRecorderType {

		/**
		 * Each constant carries a string returned by getValue; AMR_NB and DEFAULT share the same
		 * one.
		 */
		AAC_ATDS("aac"), AMR_NB("mp3"), AMR_WB("amrwb"), DEFAULT("mp3"), MPEG_4(
				"mp4"), RAW_AMR("raw"), THREE_GPP("3gpp");

		private String value;

		private MediaRecorderType(String v) {
			value = v;
		}

		public String getValue() {
			return value;
		}

		/**
		 * AMR_NB and RAW_AMR map to the same output format, so the reverse lookup in
		 * combineTempFiles resolves it to AMR_NB, which comes first in declaration order.
		 */
		public int getOutputFormat() {
			int outputFormat = 0;
			switch (this) {
			case DEFAULT:
				outputFormat = MediaRecorder.OutputFormat.DEFAULT;
				break;
			case AMR_NB:
			case RAW_AMR:
				outputFormat = MediaRecorder.OutputFormat.AMR_NB;
				break;
			case AMR_WB:
				outputFormat = MediaRecorder.OutputFormat.AMR_WB;
				break;
			case MPEG_4:
				outputFormat = MediaRecorder.OutputFormat.MPEG_4;
				break;
			case THREE_GPP:
				outputFormat = MediaRecorder.OutputFormat.THREE_GPP;
				break;
			case AAC_ATDS:
				outputFormat = MediaRecorder.OutputFormat.AAC_ADTS;
				break;
			}
			return outputFormat;
		}

		/**
		 * 语音文件头长度
		 */
		public int getHeadLength() {
			int headLength = 6;
			switch (this) {
			case DEFAULT:
				headLength = 33;
				break;
			case THREE_GPP:
				headLength = 32;
				break;
			case MPEG_4:
				headLength = 31;
				break;
			}
			return headLength;
		}
	};

	public enum State {
		// 录制状态
				NEED_START_STATE, PAUSE_STATE, RECORDING_STATE, ERROR_STATE, NEED_PLAY_STATE, PLAYING_STATE, PLAYER_PAUSE_STATE
	}

	public enum Error {
		// 错误码==================
				SDCARD_ACCESS_ERROR, INTERNAL_ERROR, IN_CALL_RECORD_ERROR
	}

	public interface RecorderListener {
		public void onRecordStateChanged(State state);

		public void onRecordError(Error error);
	}

	public Recorder(Context context) {
		this.context = context;
	}

	public void saveState(Bundle recorderState) {
		
		// Requires sampleFile to be set, as after start().
		recorderState.putString(KEY_SAMPLE_PATH, sampleFile.getAbsolutePath());
		recorderState.putInt(KEY_SAMPLE_LENGTH, elapsedSeconds);
	}

	/**
	 * Adopts the saved sample only when path and length are both present, the file still exists
	 * and it differs from the current sample; otherwise nothing changes.
	 */
	public void restoreState(Bundle recorderState) {
		String samplePath = recorderState.getString(KEY_SAMPLE_PATH);
		if (samplePath == null) {
			return;
		}
		int sampleLength = recorderState.getInt(KEY_SAMPLE_LENGTH, -1);
		if (sampleLength == -1) {
			return;
		}
		File file = new File(samplePath);
		if (!file.exists()) {
			return;
		}
		if (sampleFile != null
				&& sampleFile.getAbsolutePath().compareTo(
						file.getAbsolutePath()) == 0) {
			return;
		}
		// Removes the current sample file and all temp segments before the saved file replaces it.
		delete();
		sampleFile = file;
		elapsedSeconds = sampleLength;
		setState(State.NEED_START_STATE);
	}

	/**
	 * 释放资源
	 */
	public void release() {
		if (mediaRecorder != null) {
			// MediaRecorder.stop() throws IllegalStateException unless recording is running, so it
			// is called only in RECORDING_STATE.
			if (state == State.RECORDING_STATE) {
				mediaRecorder.stop();
			}
			mediaRecorder.release();
			mediaRecorder = null;
			startTime = 0;
			setState(State.NEED_START_STATE);
		}
	}

	/**
	 * 录音完成
	 */
	public void finishRecording() {
		// Ends the current segment first so its seconds are counted, then marks the sample ready
		// to play.
		pauseRecording();
		setState(State.NEED_PLAY_STATE);
	}

	/**
	 * 播放状态暂停
	 */
	public void onPlayerPaused() {
		setState(State.PLAYER_PAUSE_STATE);
	}

	/**
	 * 待播放
	 */
	public void onPlayNeeded() {
		setState(State.NEED_PLAY_STATE);
	}

	/**
	 * 播放中
	 */
	public void onPlaying() {
		setState(State.PLAYING_STATE);
	}

	/**
	 * 删除录音文件
	 */
	public void delete() {
		// Unlike reset(), also deletes the sample file from disk; both empty TEMP_DIR and zero the
		// length.
		elapsedSeconds = 0;
		release();
		if (sampleFile != null) {
			sampleFile.delete();
		}

		sampleFile = null;
		clearTempFiles();
	}

	/**
	 * 重置录音状态
	 */
	public void reset() {
		elapsedSeconds = 0;
		release();
		sampleFile = null;
		clearTempFiles();
	}

	/**
	 * 是否是缓存文件
	 */
	public boolean isTempFile() {
		boolean ret = false;
		if (sampleFile != null) {
			String path = sampleFile.getPath();
			// Matches ".temp" anywhere in the path, not only at its end.
			int suffixIndex = path.lastIndexOf(TEMP_SUFFIX);
			if (suffixIndex >= 0) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 获取录音文件路径
	 * @return 录音文件路径
	 */
	public String getBasePath() {
		String path = null;
		if (sampleFile == null) {
			Logger.error(TAG, "mSampleFile == null");
		} else {
			path = sampleFile.getPath();
			// Cuts at the last ".temp", e.g. ".../Smg/<time>abc.temp" gives ".../Smg/<time>abc";
			// null with no sample or no marker.
			int suffixIndex = path.lastIndexOf(TEMP_SUFFIX);

			if (suffixIndex < 0) {
				path = null;
				Logger.error(TAG, "suffixIndex <0");
			} else {
				path = path.substring(0, suffixIndex);
			}
		}
		return path;
	}

	/**
	 * 暂停录制
	 */
	public void pauseRecording() {
		if (mediaRecorder == null) {
			return;
		}
		// Returning unless recording keeps a segment's seconds from being added twice.
		if (state != State.RECORDING_STATE) {
			return;
		}
		// The released recorder stays in the field; resumeRecording replaces it and release()
		// still sees it as non-null.
		mediaRecorder.stop();
		mediaRecorder.release();
		// Adds whole seconds only: a 2.9 s segment adds 2, so three 1.9 s segments total 3, not 5.
		elapsedSeconds += (int) ((System.currentTimeMillis() - startTime) / 1000L);
		startTime = System.currentTimeMillis();
		setState(State.PAUSE_STATE);
	}

	/**
	 * 开始录制
	 */
	public void resumeRecording() {
		// Closing the running segment first means each call starts a new temp file instead of
		// writing over one.
		pauseRecording();
		if (mediaRecorder != null) {
			mediaRecorder = null;
		}
		// Unlike start(), no error or info listener is set here, and outputFormat is whatever
		// start() last stored.
		mediaRecorder = new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(outputFormat);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setOutputFile(createTempFile().getAbsolutePath());

		try {
			mediaRecorder.prepare();
		} catch (IOException e) {
			notifyError(Error.INTERNAL_ERROR);
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			Logger.error(TAG, e.toString());
			e.printStackTrace();
			return;
		}
		// This can happen if a recording is in progress and a call is
		// received.
		// After the call, the calling activity will clear up this valid
		// recording
		// session and the user has to resume again. Hence this message is
		// good 2 say
		try {
			mediaRecorder.start();
		} catch (RuntimeException e) {
			// A start failure while the phone is in call or communication mode becomes
			// IN_CALL_RECORD_ERROR, any other INTERNAL_ERROR; the recorder is dropped and the
			// state left as it was.
			AudioManager manager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			boolean isInCall = (manager.getMode() == AudioManager.MODE_IN_CALL)
					|| (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
			if (isInCall) {
				notifyError(Error.IN_CALL_RECORD_ERROR);
			} else {
				notifyError(Error.INTERNAL_ERROR);
			}

			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			Logger.error(TAG, e.toString());
			e.printStackTrace();
			return;
		}
		startTime = System.currentTimeMillis();
		setState(State.RECORDING_STATE);
	}

	/**
	 * 开始录制
	 * @param outputFormat 输出文件格式(MediaRecorder.OutputFormat.xx)
	 * @param prefix 文件名前缀
	 * @param context 上下文
	 */
	public void start(int outputFormat, String prefix, Context context) {
		// Stops and frees a recorder left from an earlier start.
		release();
		// A new sample named from the current time, the prefix and TEMP_SUFFIX is made only when
		// none exists, clearing temp segments with it; an existing sample, as after restoreState,
		// keeps its segments and elapsedSeconds.
		if (sampleFile == null) {
			clearTempFiles();
			try {
				File sampleDir = new File(RECORD_DIR);
				sampleDir.mkdirs();
				String timprStr = DateUtil.getCurrentDate("yyyyMMddHHmmss");
				sampleFile = new File(sampleDir, timprStr + prefix + TEMP_SUFFIX);
				sampleFile.createNewFile();

			} catch (IOException e) {
				notifyError(Error.SDCARD_ACCESS_ERROR);
				Logger.error(TAG, e.toString());
				e.printStackTrace();
				return;
			}
		}
		this.outputFormat = outputFormat;
		// Construction is wrapped on its own so a failure reports INTERNAL_ERROR before any setup.
		try {
			mediaRecorder = new MediaRecorder();
		} catch (Exception e) {
			notifyError(Error.INTERNAL_ERROR);
			mediaRecorder = null;
			Logger.error(TAG, e.toString());
			e.printStackTrace();
			return;
		}
		// Setters follow the order MediaRecorder requires: source, format, encoder, output file,
		// then prepare and start.
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(this.outputFormat);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mediaRecorder.setOutputFile(createTempFile().getAbsolutePath());
		mediaRecorder.setOnErrorListener(this);
		mediaRecorder.setOnInfoListener(this);
		try {
			mediaRecorder.prepare();
		} catch (IOException e) {
			notifyError(Error.INTERNAL_ERROR);
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			Logger.error(TAG, e.toString());
			e.printStackTrace();
			return;
		}
		// This can happen if a recording is in progress and a call is
		// received.
		// After the call, the calling activity will clear up this valid
		// recording
		// session and the user has to resume again. Hence this message is
		// good 2 say
		try {
			mediaRecorder.start();
		} catch (RuntimeException e) {
			AudioManager manager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			boolean isInCall = (manager.getMode() == AudioManager.MODE_IN_CALL)
					|| (manager.getMode() == AudioManager.MODE_IN_COMMUNICATION);
			if (isInCall) {
				notifyError(Error.IN_CALL_RECORD_ERROR);
			} else {
				notifyError(Error.INTERNAL_ERROR);
			}

			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
			Logger.error(TAG, e.toString());
			e.printStackTrace();
			return;
		}
		startTime = System.currentTimeMillis();
		setState(State.RECORDING_STATE);
	}

	public int getMaxAmplitude() {
		// The amplitude is read only from a running recorder; otherwise 0.
		if (state != State.RECORDING_STATE) {
			return 0;
		}
		return mediaRecorder.getMaxAmplitude();
	}

	public int getElapsedSeconds() {
		// Live total, e.g. 5 stored seconds plus 3.7 s of the current segment gives 8; outside
		// recording it returns 0 and getRecordedLength gives the stored total.
		if (state == State.RECORDING_STATE) {
			return (int) ((System.currentTimeMillis() - startTime) / 1000L)
					+ elapsedSeconds;
		}
		return 0;
	}

	public int getRecordedLength() {
		return elapsedSeconds;
	}

	public File getSampleFile() {
		return sampleFile;
	}

	private void setState(State state) {
		// Skips repeated states so the listener hears each change once.
		if (state == this.state) {
			return;
		}
		this.state = state;
		notifyState(this.state);
	}

	public State getState() {
		return state;
	}

	public void setListener(RecorderListener listener) {
		this.listener = listener;
	}

	private void notifyState(State state) {
		if (listener != null) {
			listener.onRecordStateChanged(state);
		}
	}

	private void notifyError(Error error) {
		if (listener != null) {
			listener.onRecordError(error);
		}
	}

	/**
	 * Both recorder callbacks only log; neither changes state.
	 */
	@Override
	public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
		Logger.error(TAG, "onInfo---what: "+what+" // extra: "+extra);
		
	}

	@Override
	public void onError(MediaRecorder mediaRecorder, int what, int extra) {
		Logger.error(TAG, "onError---what: "+what+" // extra: "+extra);
		
	}

	/**
	 * 生成缓存文件
	 */
	private File createTempFile() {
		File sampleDir = new File(TEMP_DIR);
		sampleDir.mkdirs();
		// Segments are named 0.temp, 1.temp and so on by list size; a failed createNewFile is only
		// logged and the path is still recorded and returned.
		File tempFile = new File(sampleDir, tempFiles.size() + TEMP_SUFFIX);
		try {
			tempFile.createNewFile();
		} catch (IOException e) {
			Logger.error(TAG, e.toString());
			e.printStackTrace();
		}
		tempFiles.add(tempFile.getPath());
		return tempFile;
	}

	/**
	 * 清空缓存文件
	 */
	private void clearTempFiles() {
		// Deletes every file in TEMP_DIR, tracked or not, then empties the list so names restart
		// at 0.
		File tempDir = new File(TEMP_DIR);
		if (tempDir.exists()) {
			File[] files = tempDir.listFiles();
			if (files != null) {
				for (File f : files) {
					f.delete();
				}
			}
		}
		tempFiles.clear();
	}

	/**
	 * 录音文件是否超过指定声音大小，默认1M
	 * @return true为超过了声音大小，否则为false
	 */
	public boolean exceedsSizeLimit() {

		// Sums tracked segment sizes, counting missing files as 0 bytes; exactly 1048576 bytes is
		// not over the limit.
		long fileSize = 0;
		for (String s : tempFiles) {
			fileSize += new File(s).length();
		}
		if (fileSize > 1024 * 1024 * 1) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 合并缓存文件
	 * @return true为缓存文件合并成功，否则为false
	 */

	public boolean combineTempFiles() {
		boolean isOk = true;
		FileOutputStream ops = null;
		try {
			// Opens the sample for appending, so a second call appends the segments again.
			ops = new FileOutputStream(sampleFile, true);
		} catch (FileNotFoundException e) {
			Logger.error(TAG, e.toString());
			e.printStackTrace();
			return false;
		}
		// Falls back to DEFAULT when no type matches, as for the initial -1 format.
		MediaRecorderType type = MediaRecorderType.DEFAULT;
		for (MediaRecorderType t : MediaRecorderType.values()) {
			if (t.getOutputFormat() == outputFormat) {
				type = t;
				break;
			}
		}
		Logger.debug(TAG, "before combine tempFile to target File ,length: "+sampleFile.length());
		// Sorts by last-modified time; Collections.sort is stable, so equal times keep creation
		// order.
		Collections.sort(tempFiles, new FileTimeComparator());
		int count = 0;
		for (String tempPath : tempFiles) {
			File tempFile = new File(tempPath);
			Logger.debug(TAG, "tempPath:" + tempFile.getPath() + " // length: "
					+ tempFile.length());
			if (!tempFile.exists()) {
				Logger.error(TAG,"tempFile is not exists!!! ");
				// Stops at the first missing or unreadable segment; segments already appended stay
				// in the sample and the result is false.
				isOk = false;
				break;
			}
			FileInputStream ips = null;
			try {
				ips = new FileInputStream(tempFile);
				// The buffer is sized to the bytes available, so one read normally takes the whole
				// segment, and an empty segment gives a zero-length buffer that writes nothing.
				byte[] buffer = new byte[ips.available()];
				int len = buffer.length;
				// The first segment is written whole; later ones skip getHeadLength() bytes, e.g.
				// a 1000-byte THREE_GPP segment contributes bytes 32 to 999, 968 bytes.
				if (count == 0) {
					while (ips.read(buffer) > 0) {
						ops.write(buffer, 0, len);
					}
				} else {
					while (ips.read(buffer) > 0) {
						// 去除头部
						ops.write(buffer, type.getHeadLength(), len
								- type.getHeadLength());
					}
				}
				ops.flush();
				count++;
			} catch (FileNotFoundException e) {
				Logger.error(TAG, e.toString());
				e.printStackTrace();
				isOk = false;
				break;
			} catch (IOException e) {
				Logger.error(TAG, e.toString());
				e.printStackTrace();
				isOk = false;
				break;
			} finally {
				if (ips != null) {
					try {
						ips.close();
					} catch (IOException e) {
						Logger.error(TAG, e.toString());
					}
				}
			}
		}
		try {
			// Runs after every exit from the loop, including the breaks.
			ops.close();
		} catch (IOException e) {
			Logger.error(TAG, e.toString());
			e.printStackTrace();
			isOk = false;
		}
		Logger.debug(TAG, "isOk --- " + isOk + " total length: " + sampleFile.length() + " // path: "+sampleFile.getPath());
		return isOk;
	}

	/**
	 * 比较文件的最后修改时间，升序排序。
	 * @return 按升序排列文件的修改时间。
	 */
	private class FileTimeComparator implements Comparator {
		/**
		 * Raw Comparator over the path strings in tempFiles; earlier modification sorts first.
		 */
		@Override
		public int compare(Object arg0, Object arg1) {
			return compareByModified((String) arg0, (String) arg1);
		}

		public int compareByModified(String path1, String path2) {
			File file1 = new File(path1);
			File file2 = new File(path2);
			long f1l = file1.lastModified();
			long f2l = file2.lastModified();
			if (f1l > f2l)
				return 1; // f1l最后更改，则为更大，则f1应该在f2之后
			if (f1l < f2l)
				return -1; // f1l第一次被修改，则更小，则f1应该在f2之前
			return 0; // f1 lastmodified = f2 lastmodified，因此它们应该是平等的
		}
	}

	/**
	 * 获取时长
	 * @param path path: 音频文件的路径
	 * @return String[] 现时间（总时间 和总时间s)
	 */
	public String[] getAudioInfo(String path) {

		// Index 0 holds the duration formatted by DateUtil from whole seconds, index 1 the
		// milliseconds, e.g. 65400 ms gives formatDurationShort(65) and "65400"; an empty path or
		// any failure counts as 0.
		String[] result = new String[] { "", "" };
		int duration ;
		if (!TextUtils.isEmpty(path)) {
			// 总时间
			MediaPlayer mp = null;
			FileInputStream fis = null;
			try {
				mp = new MediaPlayer();
				fis = new FileInputStream(path);
				mp.setDataSource(fis.getFD());
				mp.prepare();
				duration = mp.getDuration();
			} catch (Exception e) {
				Logger.logException(e);
				duration = 0;
			} finally {
				// The player is released and the stream closed whether or not prepare succeeded.
				if (mp != null) {
					mp.release();
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						Logger.logException(e);
					}
				}
			}
		}else{
			duration = 0;
		}
		result[0] = DateUtil.formatDurationShort(duration / 1000);// 以秒为单位
		Logger.debug(TAG, "path: "+path+" // total time: "+result[0]);
		// 用于存储语音消息时长
	    result[1] = String.valueOf(duration);

		return result;
	}

}
