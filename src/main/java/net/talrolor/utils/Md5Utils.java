/*
 * Computes MD5 digests of byte arrays, strings and files, passing each 16-byte digest to
 * CodecUtil.bytesToHex for the returned string. Any failure is caught and yields an empty string,
 * as do null or empty strings and paths.
 */
package net.talrolor.utils;

import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * MD5工具类
 */
public class Md5Utils {

	/**
	 * 计算字节数据的MD5码
	 * 
	 * @param data
	 * @return
	 */
	public static String computeMd5(byte[] data) {

		String result = "";
		try {
			MessageDigest translater = MessageDigest.getInstance("MD5");
			translater.update(data);
			byte[] rSet = translater.digest();
			result = CodecUtil.bytesToHex(rSet);
		} catch (Exception e) {
			Log.exception(e);
		}
		return result;
	}

	/**
	 * 计算字符串的Md5码
	 * 
	 * @param message
	 *            : 源字符串
	 * @return 对应该字符串的Md5编码
	 */
	public static String computeMd5OfString(String message) {

		if (message == null || message.length() == 0) {
			return "";
		}

		// getBytes uses the platform default charset, UTF-8 on Android, so hashes of non-ASCII
		// text depend on it.
		return computeMd5(message.getBytes());

	}

	/**
	 * 计算文件的md5码
	 * 
	 * @param path
	 *            文件路径
	 * @return 对应该路径的文件md5码
	 */
	public static String computeFileMd5(String path) {

		if (path == null || path.length() == 0) {
			return "";
		}

		String result = "";

		MessageDigest translater = null;
		try {
			translater = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[4096];
			int len = 0;
			// The file is read in 4096-byte chunks, so it is never held in memory whole; the inner
			// finally closes the stream even when a read fails.
			FileInputStream in = new FileInputStream(path);
			try {
			while ((len = in.read(buffer, 0, buffer.length)) > 0) { // 读取文件，将文件内容放到 buffer字节数组中
				// 对数据做摘要处理
				translater.update(buffer, 0, len);

			}
			} finally {
				in.close();
			}

			byte[] rSet = translater.digest();
			result = CodecUtil.bytesToHex(rSet);
		} catch (Exception e) {
			Log.exception(e);
		}
		return result;
	}

}
