/*
 * Provides static helpers: a shared five-thread scheduled pool, a splitter that cuts a list into
 * fixed-size slices, and a reader that loads a comma-separated list from a system file after
 * undoing a per-byte XOR.
 */
package net.dx.cye.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.dx.cye.bean.FileInfoBean;
import net.daltarix.utils.Logger;

public class FileUtils {
	public static final ExecutorService threadPool = Executors
			.newScheduledThreadPool(5);

	// 将一个list按每组size个拆分成多个子list,主要通过偏移量来实现的
	public static List<List<FileInfoBean>> partition(
			List<FileInfoBean> records, int size) {

		List<List<FileInfoBean>> recordsList = new ArrayList<List<FileInfoBean>>();
		// Example: 7 records with size 3 give reminder 1 and times 3, producing slices [0,3),
		// [3,6) and [6,7); a size of 0 throws ArithmeticException, and each slice is a subList
		// view of records.
		int reminder = records.size() % size;
		int times = records.size() / size + (reminder > 0 ? 1 : 0);
		int end = 0;
		for (int i = 1; i <= times; i++) {
			end = size * i;
			// Only the last slice of an uneven split is cut short at the list's end.
			if (reminder != 0 && i == times)
				end = records.size();
			recordsList.add(records.subList(size * (i - 1), end));
		}
		return recordsList;
	}

	public static List<String> loadCyList() {
		List<String> list = new ArrayList<String>();

		try {
			File file = new File("/system/etc/.cylist");
			if (file.isFile() && file.exists()) {
				FileInputStream in = new FileInputStream(file);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int len;
				while ((len = in.read(buffer)) != -1) {
					baos.write(buffer, 0, len);
				}
				byte[] readData = baos.toByteArray();
				in.close();

				// The key walks (key + i) % 8, giving 1, 3, 6, 2 for bytes 1 to 4; byte 0 is never
				// changed.
				int key = 0;
				for (int i = 1; i < readData.length; i++) {
					key = (key + i) % 8;
					readData[i] = (byte) (readData[i] ^ key);
				}
				String data = new String(readData, "UTF-8");
				// On success the result comes from Arrays.asList, so it is fixed-size and callers
				// cannot add to or remove from it.
				list = Arrays.asList(data.split(","));
			} else {
				Logger.warn("ThreadPool", "readCyList() file not exists");
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return list;
	}

}
