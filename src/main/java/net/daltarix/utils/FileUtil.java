/*
 * Static file helpers: a path-string existence check, a recursive size sum, and sorting a File
 * into a FILE_TYPE. getDataType handles directories and paths without a dot itself. It passes the
 * lowercased extension to getTypeForExtension, which fills a shared map from string-array
 * resources on first use.
 */
package net.daltarix.utils;

import android.content.Context;
import android.content.res.Resources;

import net.dx.frameworks.res.R;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

public class FileUtil {
	public static boolean fileExists(String paramString) {
		if (FormatUtil.isEmpty(paramString)) {
			return false;
		} else {
			File localFile = new File(paramString);
			return localFile.exists();
		}
	}
	
	/** Sums the sizes of all files below the given directory; -1 if it does not exist. */
	public static long getTotalSize(File paramFile) {
		// A plain file rather than a directory returns 0, because listFiles gives null and the
		// loop never runs.
		long l = -1L;
		
		if (paramFile.exists()) {
			l = 0L;
			File[] arrayOfFile = paramFile.listFiles();
			
			for (int i = 0; arrayOfFile != null && i < arrayOfFile.length; i++) {
				if (arrayOfFile[i].isDirectory()) {
					l += getTotalSize(arrayOfFile[i]);
				} else {
					l += arrayOfFile[i].length();
				}
			}
		}

		return l;
	}
	
	/**
	 * Keys include the leading dot, such as ".mp4"; the map stays null until the first lookup
	 * fills it.
	 */
	static HashMap<String, FILE_TYPE> typeByExtension;
	
	public static enum FILE_TYPE {
		APP, MUSIC, VIDEO, PHOTO, DOC, FOLDER, OTHER;
	}
		
	private static FILE_TYPE getTypeForExtension(Context context, String key) {
		// The map is filled once, from the Context of the first caller, and reused. An extension
		// listed in several arrays keeps the type put last, so doc wins over app, photo, music and
		// video.
		if (typeByExtension == null){
			typeByExtension = new HashMap<String, FILE_TYPE>();
			
			Resources r = context.getResources();
			
			for(String val : r.getStringArray(R.array.video_extensions)) {
				typeByExtension.put(val, FILE_TYPE.VIDEO);
			}

			for(String val : r.getStringArray(R.array.music_extensions)) {
				typeByExtension.put(val, FILE_TYPE.MUSIC);
			}

			for(String val : r.getStringArray(R.array.photo_extensions)) {
				typeByExtension.put(val, FILE_TYPE.PHOTO);
			}
			
			for(String val : r.getStringArray(R.array.app_extensions)) {
				typeByExtension.put(val, FILE_TYPE.APP);
			}

			for (String extension : r.getStringArray(R.array.doc_extensions)) {
				typeByExtension.put(extension, FILE_TYPE.DOC);
			}
		}
		
		FILE_TYPE ret = typeByExtension.get(key);
		if (null == ret) {
			ret = FILE_TYPE.OTHER;
		}

		return ret;
	}

	public static FILE_TYPE getDataType(File f, Context c) {
		if ((f == null) || (c == null)) {
			throw new NullPointerException("getDataType() f: " + f + " // c: " + c);
		}
		
		if (f.isDirectory()) {
			return FILE_TYPE.FOLDER;
		}
		
		// The dot is searched in the whole path, so "/sd/Song.MP3" gives the key ".mp3". A dot
		// that appears only in a folder name gives a key like ".v2/readme", which maps to OTHER.
		int x = f.getPath().lastIndexOf('.');
		if (x < 0) {
			return FILE_TYPE.OTHER;
		}

		String key = f.getPath().substring(x).toLowerCase(Locale.US);
		
		return getTypeForExtension(c, key);
	}

}
