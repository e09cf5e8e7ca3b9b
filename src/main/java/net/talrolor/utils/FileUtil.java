package net.talrolor.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import net.dx.groupshare.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * File kinds by extension (the app's *_filter arrays), mime types, opening and deleting files.
 */
public class FileUtil {

	public static enum FILE_TYPE {
		APP, MUSIC, VIDEO, PHOTO, DOC, FOLDER, OTHER, MEDIA_PHOTO_GROUP;
	}

	public static enum FILE_TYPE_MIME {
		APP, MUSIC, VIDEO, PHOTO, TXT, WORD, EXCEL, PPT, PDF, ZIP, FOLDER, OTHER;
	}

	/** Filled once from the string arrays, on first lookup. */
	static HashMap<String, FILE_TYPE> typeByExtension;
	static HashMap<String, FILE_TYPE_MIME> mimeByExtension;

	private static synchronized void loadExtensions(Context context) {
		if (typeByExtension != null) {
			return;
		}
		Resources r = context.getResources();
		HashMap<String, FILE_TYPE> types = new HashMap<String, FILE_TYPE>();
		put(types, r.getStringArray(R.array.app_filter), FILE_TYPE.APP);
		put(types, r.getStringArray(R.array.audio_filter), FILE_TYPE.MUSIC);
		put(types, r.getStringArray(R.array.video_filter), FILE_TYPE.VIDEO);
		put(types, r.getStringArray(R.array.photo_filter), FILE_TYPE.PHOTO);
		put(types, r.getStringArray(R.array.document_filter), FILE_TYPE.DOC);

		HashMap<String, FILE_TYPE_MIME> mimes = new HashMap<String, FILE_TYPE_MIME>();
		put(mimes, r.getStringArray(R.array.app_filter), FILE_TYPE_MIME.APP);
		put(mimes, r.getStringArray(R.array.audio_filter), FILE_TYPE_MIME.MUSIC);
		put(mimes, r.getStringArray(R.array.video_filter), FILE_TYPE_MIME.VIDEO);
		put(mimes, r.getStringArray(R.array.photo_filter), FILE_TYPE_MIME.PHOTO);
		put(mimes, r.getStringArray(R.array.document_txt_filter), FILE_TYPE_MIME.TXT);
		put(mimes, r.getStringArray(R.array.document_word_filter), FILE_TYPE_MIME.WORD);
		put(mimes, r.getStringArray(R.array.document_excel_filter), FILE_TYPE_MIME.EXCEL);
		put(mimes, r.getStringArray(R.array.document_ppt_filter), FILE_TYPE_MIME.PPT);
		put(mimes, r.getStringArray(R.array.document_pdf_filter), FILE_TYPE_MIME.PDF);
		put(mimes, r.getStringArray(R.array.zip_filter), FILE_TYPE_MIME.ZIP);

		mimeByExtension = mimes;
		typeByExtension = types;
	}

	private static <V> void put(HashMap<String, V> map, String[] extensions, V value) {
		for (String extension : extensions) {
			map.put(extension, value);
		}
	}

	/** Lower-cased extension of the file name with its dot, e.g. ".mp4"; "" without one. */
	private static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot).toLowerCase(Locale.US);
	}

	public static FILE_TYPE getFileType(File file, Context context) {
		if (file.isDirectory()) {
			return FILE_TYPE.FOLDER;
		}
		loadExtensions(context);
		FILE_TYPE type = typeByExtension.get(getExtension(file));
		return type == null ? FILE_TYPE.OTHER : type;
	}

	public static FILE_TYPE_MIME getMimeType(File file, Context context) {
		if (file.isDirectory()) {
			return FILE_TYPE_MIME.FOLDER;
		}
		loadExtensions(context);
		FILE_TYPE_MIME mime = mimeByExtension.get(getExtension(file));
		return mime == null ? FILE_TYPE_MIME.OTHER : mime;
	}

	public static FILE_TYPE_MIME getFileMime(File file, Context context) {
		return getMimeType(file, context);
	}

	public static FILE_TYPE_MIME getMime(File file, Context context) {
		return getMimeType(file, context);
	}

	/** The mime type for an Intent; any type when the extension is unknown. */
	public static String getMimeType(File file) {
		String extension = getExtension(file);
		String mime = extension.length() > 1
				? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1)) : null;
		return mime == null ? "*/*" : mime;
	}

	/** Opens the file with a matching app; false when none handles it. */
	public static boolean openFile(Context context, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), getMimeType(file));
		try {
			context.startActivity(intent);
			return true;
		} catch (ActivityNotFoundException e) {
			Logger.logException(e);
			return false;
		}
	}

	public static boolean exists(String path) {
		return net.daltarix.utils.FileUtil.fileExists(path);
	}

	public static boolean isExists(String path) {
		return exists(path);
	}

	public static boolean isFileExists(String path) {
		return exists(path);
	}

	/** Deletes a file, or a directory with all it holds. */
	public static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
