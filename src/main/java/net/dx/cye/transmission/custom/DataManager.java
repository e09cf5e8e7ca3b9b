/*
 * Keeps an in-memory list of items, each identified by the string getKey returns. When built with
 * the context constructor it also mirrors changes into a database table through a private
 * DbHelperBase subclass, which converts items and reads or assigns ids by calling back into
 * serialize, deserialize, getKey and onSave. Mutating methods change the list and the table, then
 * tell every registered LogSink the affected keys and the new item count.
 */
package net.dx.cye.transmission.custom;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.talrolor.utils.DbHelperBase;
import net.talrolor.utils.Logger;

/**
 * 数据管理,封装了数据库操作,具备数据的常用增删改查功能
 * 
 */
public abstract class DataManager<TypeData> {
	/**
	 * Guarded by synchronized blocks in most methods; getItems hands out this live list, while
	 * copyItems returns a new list holding the same items.
	 */
	private List<TypeData> items = new ArrayList<TypeData>();
	public Gson gson;
	public final boolean cacheable;// 是否可进行对象缓存
	private List<LogSink> listeners = new ArrayList<LogSink>();
	private String name = "";
	private String key = "";
	private boolean persistent = false;// 是否可持久化
	private DataManager<TypeData> self = this;
	public static final String INIT_KEY = "init_data";

	private class DataDb extends DbHelperBase<TypeData> {
		public String tableName = "JDataDb";

		public DataDb(Context context, String dataName) {
			super(context, dataName);
		}

		public DataDb(Context context, String dataName, String tableName) {
			super(context, dataName);
			this.tableName = tableName;
			setTable(tableName);
		}

		@Override
		public byte[] toBytes(TypeData value) {
			return self.serialize(value);
		}

		@Override
		public TypeData fromBytes(byte[] bytes) {
			return self.deserialize(bytes);
		}

		@Override
		public String getId(TypeData value) {
			return self.getKey(value);
		}

		@Override
		public void setId(TypeData value, String key) {
			self.onSave(value, key);
		}
	}

	public abstract String getKey(TypeData value);

	public void onSave(TypeData value, String key) {

	}

	public byte[] serialize(TypeData value) {
		return null;
	}

	public TypeData deserialize(byte[] bytes) {
		return null;
	}

	private DataDb db;

	/**
	 * Memory-only manager: persistent stays false and db stays null, so no table call is made.
	 */
	public DataManager() {
		cacheable = false;
	}

	/**
	 * tableName is kept as key and names the table that every db call in this class uses.
	 */
	public DataManager(Context context, String dataName, String tableName) {
		cacheable = false;
		Logger.info("JDataMng", context + "");
		this.name = dataName;
		this.key = tableName;
		persistent = true;
		db = new DataDb(context, name, key);
	}

	public void clear() {
		items.clear();
		if (persistent) {
			db.clearTable(key);
		}
		notifyListeners(2, "", INIT_KEY);
	}

	/**
	 * A non-null list replaces both the memory list and the table; null instead reloads the memory
	 * list from the table when persistent, or leaves it empty otherwise.
	 */
	public void setItems(List<TypeData> value) {
		items.clear();
		if (value != null) {
			if (persistent) {
				db.clearTable(key);
			}
			items.addAll(value);
			if (persistent) {
				db.insertAll(key, value);
			}
		} else if (persistent) {
			items.addAll(db.queryAll(key));
		}

		notifyListeners(1, "", INIT_KEY);
	}

	public boolean add(TypeData value) {
		// Without persistence ret stays true, so the item always goes into memory; with it, memory
		// is updated only if the save succeeded. Listeners are notified either way.
		boolean ret = true;
		if (persistent)
			ret = db.save(key, value);
		if (ret) {
			synchronized (items) {
				items.add(value);
			}
		}
		notifyListeners(1, this.getKey(value), null);
		return ret;
	}

	/**
	 * 自动插入，此方法内部会判断是否已存在，存在则不进行内存缓存的新增
	 * 
	 * @param value
	 */
	public void insert(TypeData value) {
		// When the key already exists, memory keeps the existing object while the new one is still
		// passed to db.save.
		TypeData item = findByKey(getKey(value));
		if (item == null) {
			synchronized (items) {
				items.add(value);
			}
		}
		if (persistent) {
			db.save(key, value);
		}
		notifyListeners(1, this.getKey(value), null);
	}

	public void addAll(List<TypeData> value) {
		String key ="";
		synchronized (items) {
			for (TypeData item : value) {
				// Keys are prepended, so for items A then B the string reads "B,A," with a
				// trailing comma.
				key = getKey(item)+","+key;
				items.add(item);
			}
		}
		if (persistent) {
			db.insertAll(this.key, value);
		}
		notifyListeners(2, key, null);
	}

	public boolean appendAll(List<TypeData> value) {
		String key="";
		synchronized (items) {
			for (TypeData item : value) {
				key = getKey(item)+","+key;
				items.add(item);
			}
		}
		boolean ret = true;
		if (persistent) {
			// Unlike addAll, this calls db.appendAll and returns its result; memory is updated
			// before that result is known.
			ret = db.appendAll(this.key, value);
		}
		notifyListeners(2, key, null);
		return ret;
	}

	public boolean remove(TypeData value) {
		return removeByKey(getKey(value));
	}

	public boolean removeByKey(String key) {
		boolean ret = false;
		synchronized (items) {
			// Removing inside the for-each works only because the loop breaks right after; only
			// the first item with a matching key is removed.
			for (TypeData item : items) {
				if (getKey(item).equals(key)) {
					ret = true;
					items.remove(item);// 匹配成功
					break;
				}
			}
		}
		if (ret) {
			if (persistent) {
				db.deleteByKey(this.key, key);
			}
			notifyListeners(2, key, null);
		}
		return ret;
	}

	public void removeKeys(List<String> key) {
		String keys="";
		synchronized (items) {
			// Each key removes at most the first matching item and deletes its row only if found;
			// keys not in memory are left out of the notified string.
			for (String k:key) {
				for(TypeData item :items){
					if (getKey(item).equals(k)) {
						items.remove(item);// 匹配成功
						if (persistent) {
							db.deleteByKey(this.key, k);
						}
						keys =k+","+keys;
						break;
					}
				}
			}
		}
		
		notifyListeners(2, keys, null);
		
	}

	public void removeAll(List<TypeData> value) {
		String keys = "";
		synchronized (items) {
			Iterator<TypeData> iterator = items.iterator();
			while (iterator.hasNext()) {
				TypeData item1 = iterator.next();
				for (TypeData item2 : value) {
					if (getKey(item1).equals(getKey(item2))) {
						iterator.remove();// 从缓存中移除
						keys = getKey(item1)+","+keys;
						break;
					}
				}
			}
		}
		// The table delete gets the full argument list, including items that were not found in
		// memory.
		if (persistent) {
			db.deleteAll(this.key, value);
		}
		notifyListeners(2, keys, null);

	}

	public TypeData findByKey(String key) {
		synchronized (items) {
			for (TypeData item : items) {
				if (getKey(item).equals(key)) {
					return item;
				}
			}
		}
		return null;
	}

	public boolean deleteItem(TypeData value) {
		if (persistent) {
			return db.save(key, value);
		}
		return false;
	}

	public void notifyRefresh() {
		notifyListeners(3, "", null);
	}

	public List<TypeData> getItems() {
		return items;
	}

	public List<TypeData> copyItems() {
		List<TypeData> list = new ArrayList<TypeData>();
		list.addAll(items);
		return list;
	}

	public void addListener(LogSink listener) {
		listeners.add(listener);
	}

	public void removeListener(LogSink listener) {
		listeners.remove(listener);
	}

	public void clearListeners() {
		listeners.clear();
	}

	// level 为 1、2、3 时分别回调 logDebug、logInfo、logWarn，之后总会回调 logVerbose
	private void notifyListeners(int level, String key, String isInit) {
		for (LogSink listener : listeners) {
			if (listener != null) {
				switch (level) {
				case 1:
					listener.logDebug(key, items.size(), isInit);
					break;
				case 2:
					listener.logInfo(key, items.size(), isInit);
					break;
				case 3:
					listener.logWarn(key, items.size(), isInit);
					break;
				}
				listener.logVerbose(key, items.size(), isInit);
			}
		}
	}

}
