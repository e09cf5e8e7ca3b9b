/*
 * Tracks a checked flag per string key and keeps a running count of checked entries, reporting
 * each change to a ProgressListener as checked count, total entries and key. setState, remove and
 * clearAll adjust the count only when a flag actually changes, and each can skip the listener
 * through its notify argument. The map keeps insertion order, so getCheckedKeys returns keys in
 * the order they were first stored.
 */
package net.dx.cye.transmission.custom;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 以key-value对的形式批量存取列表项对象或布尔型属性值,适用于批量勾选或更新的工作
 * 
 */
public class CheckedStateMap {
	private Map<String, Boolean> states = new LinkedHashMap<String, Boolean>();
	private int checkedCount = 0;
	private ProgressListener listener;

	/**
	 * Keeps the count between zero and the map size; with three entries already counted as
	 * checked, a further true leaves the count at three and sends no notification.
	 */
	private synchronized void updateCount(String key, Boolean value, boolean notify) {
		if (value) {
			if (checkedCount < states.size()) {
				checkedCount++;
				if (notify)
					notifyListener(key);
			}
		} else {
			if (checkedCount != 0) {
				checkedCount--;
				if (notify)
					notifyListener(key);
			}
		}
	}

	/**
	 * 设置指定对象的布尔型状态值
	 * 
	 * @param key
	 * @param value
	 * @param notify
	 *            true:触发listener更新界面,false:只更新内部数据
	 */
	public synchronized void setState(String key, Boolean value, boolean notify) {
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("key is error, key: " + key);
		}

		// put returns the previous value, or null for a new key. The count is only adjusted when
		// the value changed or a new key is set to true.
		Boolean result = states.put(key, value);
		if (result != null) {
			if (result == value) {
				// 值没变，相当于不变
			} else {
				updateCount(key, value, notify);
			}
		} else if (value) {
			updateCount(key, value, notify);
		}
	}

	private void notifyListener(String key) {
		if (listener != null) {
			listener.onProgress(checkedCount, states.size(), key);
		}
	}

	/**
	 * 获取指定对象的布尔型状态值
	 * 
	 * @param key
	 */
	public synchronized Boolean isChecked(String key) {
		if (key == null || key.length() == 0) {
			throw new IllegalArgumentException("key is error, key: " + key);
		}

		Boolean result = states.get(key);
		// Unknown keys are stored as false here, so merely reading a key adds it to the total that
		// later notifications report.
		if (result == null) {
			states.put(key, false);
			result = false;
		}
		return result;
	}

	/**
	 * 删除某一项
	 * 
	 * @param key
	 * @param notify
	 *            true:触发listener更新界面,false:只更新内部数据
	 */
	public synchronized void remove(String key, boolean notify) {
		Boolean checked = states.get(key);
		if (checked != null) {
			if (checked && checkedCount != 0) {
				checkedCount--;
				if (notify)
					notifyListener(key);
			}
		}
		states.remove(key);
	}

	/**
	 * 清空所有记录
	 * 
	 * @param notify
	 *            true:触发listener更新界面,false:只更新内部数据
	 */
	public synchronized void clearAll(String key, boolean notify) {
		states.clear();
		checkedCount = 0;
		if (notify)
			notifyListener(key);
	}

	public int getCheckedCount() {
		return checkedCount;
	}

	public void setListener(ProgressListener listener) {
		this.listener = listener;
	}

	public synchronized List<String> getCheckedKeys() {
		List<String> result = new ArrayList<String>();
		for (Map.Entry<String, Boolean> entry : states.entrySet()) {
			if (entry.getValue()) {
				result.add(entry.getKey());
			}
		}
		return result;
	}
}
