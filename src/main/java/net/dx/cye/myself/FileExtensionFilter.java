/*
 * Filters file names by a set of accepted extensions compared against the lower-cased text from
 * the last dot onward.
 */
package net.dx.cye.myself;

import android.text.TextUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 用于过滤文件列表的过滤器类，只保留指定后缀名的文件对象
 *
 */
public class FileExtensionFilter implements FilenameFilter {
	List<String> extensions;

	/**
	 * 构造过滤器对象
	 * @param acceptedExtensions 收集要过滤的后缀(如".png", ".jpg")放入
	 */
	public FileExtensionFilter(String[] acceptedExtensions) {
		// Arrays.asList gives a fixed-size list backed by the given array.
		this.extensions = Arrays.asList(acceptedExtensions);
	}

	/**
	 * 构造过滤器对象
	 * @param acceptedExtensions 待过滤文件后缀名的列表
	 */
	public FileExtensionFilter(List<String> acceptedExtensions) {
		this.extensions = acceptedExtensions;
	}
	
	/**
	 * 测试指定文件是否应该包含在某一文件列表中。
	 * @param dir 文件所在目录
	 * @param filename 文件名
	 * @return 若指定文件名包含于要过滤的后缀列表中，返回true，否则返回false
	 */
	@Override
	public boolean accept(File dir, String filename) {
		// No extensions or an empty name accepts every file.
		if (extensions == null || extensions.size() == 0
				|| TextUtils.isEmpty(filename)) {
			return true;
		}
		
		String lowerCaseFilename = filename.toLowerCase(Locale.getDefault());
		int dot = lowerCaseFilename.lastIndexOf(".");
		// The extension keeps its dot, so entries must be lower-case and start with a dot:
		// "Photo.JPG" gives ".jpg". A name without a dot is compared whole, e.g. "readme".
		String extension = lowerCaseFilename.substring(dot == -1 ? 0 : dot, lowerCaseFilename.length());
		if (extensions.contains(extension)) {
			return true;	// 文件后缀名包含于收集列表中
		} else {
			return false;	// 否则返回false
		}
	}
}
