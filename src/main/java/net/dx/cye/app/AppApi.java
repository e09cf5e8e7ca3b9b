/*
 * Builds requests to the app servers with FileDownloader2 and turns their JSON replies into
 * ResultBean objects. Both public list queries go through requestAppPage. It sends paging and
 * filter parameters to the list address and hands the reply's obj array to parsePkgBundleItems.
 * checkInstallRecords reads stored install records from InstallCache and joins them into a JSON
 * array string. It posts that string with the device IMEI to the run-record address and maps the
 * reply's status fields. Empty replies and JSON errors come back as ResultBean.status text rather
 * than as thrown exceptions.
 */
package net.dx.cye.app;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.dx.cye.bean.InstallInfoBean;
import net.dx.cye.bean.PkgBundleItem;
import net.dx.cye.bean.ResultBean;
import net.dx.cye.cache.InstallCache;
import net.talrolor.utils.FileDownloader2;
import net.talrolor.utils.Logger;
import net.talrolor.utils.TransferManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用接口
 *
 */
public class AppApi {

	// The app servers' addresses are settings (system properties) whose defaults are the servers'.
	static final String listUrl = System.getProperty("net.dx.app_list_url", "http://203.0.113.73:8080/Mobile/MagicBox/List.aspx");
	static final String testListUrl = "http://192.168.0.253/Mobile/MagicBox/list.aspx";
	// 安装记录
	static final String runRecordUrl = System.getProperty("net.dx.app_record_url", "http://203.0.113.66:9101/runapprecord.ashx");
	// 软件更新
	static final String checkVersionUrl = "http://203.0.113.66:9100/checkversion.ashx";
	
	/**
	 * Put into ResultBean.status when a list reply is not valid JSON or lacks a field the parser
	 * requires.
	 */
	public static final String parseErrorText = "请求返回值解析出错，请重试！";
	/**
	 * Put into ResultBean.status when the list request returns null or an empty string.
	 */
	public static final String emptyResponseText = "请求返回内容为空，请重试！";
	
	public static final int STATUS_NONE = 0;
	public static final int STATUS_ONE = 1;
	public static final int STATUS_TWO = 2;
	public static final int FLAG_ONE = 1;
	public static final int FLAG_FOUR = 4;
	public static final int FLAG_FIVE = 5;
	public static final int FLAG_SIX = 6;
	public static final int FLAG_SEVEN = 7;
	public static final int FLAG_EIGHT = 8;
	public static final int FLAG_NINE = 9;
	public static final int ORDER_ONE = 1;
	public static final int ORDER_TWO = 2;
	public static final int ORDER_THREE = 3;
	
	
	static final String TAG = AppApi.class.getSimpleName();

	/**
	 * 获取请求链接
	 */
	public static String getListUrl()
	{
		return listUrl;
	}

	/**
	 * 获取用户应用信息提交链接
	 */
	public static String getRunRecordUrl()
	{
		return runRecordUrl;
	}

	/**
	 * 获取版本检查链接
	 */
	public static String getCheckVersionUrl()
	{
		return checkVersionUrl;
	}
	
	/**
	 * Maps each array element to a PkgBundleItem. Fields read with getString, getInt or getLong
	 * must be present, so one missing key throws JSONException and drops the whole list. detail
	 * false adds the download, version and rating fields. cate true adds the category and author
	 * fields. The only caller here passes false for both.
	 */
	private static List<PkgBundleItem> parsePkgBundleItems(JSONArray jsonArray, boolean detail, boolean cate) throws JSONException
	{
		List<PkgBundleItem> items = new ArrayList<PkgBundleItem>();
		for (int i=0; i<jsonArray.length(); i++)
		{
			JSONObject node = (JSONObject) jsonArray.opt(i);
			PkgBundleItem item = new PkgBundleItem();
			// appId
			item.appId = String.valueOf(node.getInt("apkId"));
			// appName
			item.appName = node.getString("apkName");
			// appPkg
			item.appPkg = node.getString("packName");
			item.icon_url = node.getString("iconDownloadPath");
			item.recommenReason = node.getString("recommenReason");
			item.className = node.getString("className");
			if(!detail){
				item.url = node.getString("downloadPath");
				item.size = node.getLong("size");
				Logger.error("", item.appName+"---"+node.getString("versionCode")+"---");
				try{
					// versionCode arrives as a string. A non-numeric value such as "1.2" is caught
					// here and leaves appVersionCode unchanged, and the item still parses.
					item.appVersionCode = Integer.valueOf(node.getString("versionCode"));
				}catch(NumberFormatException ne){
					ne.printStackTrace();
				}
				item.appVersionName = node.getString("version");
				item.appHighlights = node.getString("appHighlights");
				item.installCount = node.getLong("downloadCount");
				item.goodRates = node.getInt("goodRates");
				item.badRates = node.getInt("badRates");
				item.commentCount = node.getInt("commentCount");
				item.suggestRate = node.getInt("star");
				// Only an exact 1 counts as suggested: 0 or 2 both give false.
				item.isSuggest = node.getInt("isSuggest") == 1;
				item.apkType = node.getInt("apkType");
			}

			// md5 is set blank here rather than read from the reply.
			if(cate){
				item.md5 = "";
				item.appType = node.getString("classType");
				item.comment = node.getString("brief");
				item.description = node.getString("description");
				item.screenShots = node.getString("urls");
				item.releaseDate = node.getLong("releaseDate");
				item.updateLog = node.getString("updadeDes");
				item.topPlayers = node.getString("topPlayers");
				item.topPlayersMtime = node.getLong("topPlayersMtime");
				item.safety = node.getString("safety");
				item.grade = node.getString("grade");
				// The author id is read as an int and stored as its decimal string, e.g. 42
				// becomes "42".
				item.authorId = String.valueOf(node.getInt("auid"));
				item.authorName = node.getString("authorName");
				item.authorPhone = node.getString("authorPhone");
			}
			items.add(item);
		}
		return items;
	}

	/**
	 * 分页请求应用列表
	 */
	private static ResultBean requestAppPage(int m, String nodeCode, int isinternet, int orderType, String filesize, int page, int pageSize, boolean isClassCode)
	{
		// Sends one page request and fills the result from the reply's paging fields, its status
		// and its obj array. The request object is released after parsing on every path that
		// returns.
		ResultBean result = new ResultBean();
		FileDownloader2 fileDownloader2 = new FileDownloader2(getListUrl());
		fileDownloader2.putIntParam("m", m);
		
		// isClassCode decides which parameter name carries nodeCode: nodecode when false,
		// classCode when true.
		if(!isClassCode){
			fileDownloader2.putParam("nodecode", nodeCode);
		}else{
			fileDownloader2.putParam("classCode", nodeCode);
		}
		
		fileDownloader2.putIntParam("orderType", orderType);
		// typeId is always sent as 8, whatever the caller passes.
		fileDownloader2.putIntParam("typeId", 8);
		fileDownloader2.putIntParam("isinternet", isinternet);
		fileDownloader2.putParam("filesize", filesize);
		fileDownloader2.putIntParam("currPage", page);
		fileDownloader2.putIntParam("pageSize", pageSize);
		String responseText = fileDownloader2.request();
		// TextUtils.isEmpty covers both a null and an empty reply.
		if (TextUtils.isEmpty(responseText))
		{
			result.status = emptyResponseText;
		} else
		{
			try
			{
				JSONObject jsonObject = new JSONObject(responseText);
				result.currPage = jsonObject.getInt("currPage");
				result.countPage = jsonObject.getInt("countPage");
				result.recordCount = jsonObject.getInt("recordCount");
				// success is true only when the reply's status field is exactly 200. statusText is
				// copied whatever the status.
				result.success = jsonObject.getInt("status") == 200;
				result.status = jsonObject.getString("statusText");
				JSONArray jsonArray = jsonObject.getJSONArray("obj");
				if (jsonArray != null)
					result.bundleItems = parsePkgBundleItems(jsonArray, false, false);
			} catch (JSONException e)
			{
				e.printStackTrace();
				// Fields parsed before the failure keep their values. For example, if obj is
				// missing, currPage, countPage, recordCount and success are already set, and only
				// status is replaced.
				result.status = parseErrorText;
			}
		}
		fileDownloader2.release();
		return result;
	}

	/**
	 * 按节点编码查询应用
	 * 
	 */
	public static ResultBean queryNoDecodeApps(int page, int pageSize, String deviceType)
	{

		// Sends deviceType as nodecode with orderType 9, m 2, isinternet 0 and an empty filesize.
		// For example, page 1 and pageSize 20 request the first 20 records.
		return requestAppPage(2, deviceType, 0, 9, "", page, pageSize, false);
	}

	/**
	 * 按分类编码查询应用
	 * 
	 */
	public static ResultBean queryClassApps(int page, int pageSize, String deviceType)
	{

		// Same request as queryNoDecodeApps, except that deviceType goes out as classCode and
		// orderType is 1.
		return requestAppPage(2, deviceType, 0, 1, "", page, pageSize, true);
	}
	
	/**
	 * 获取、校验安装记录
	 * 
	 * @param context
	 * @return
	 */
	public static ResultBean checkInstallRecords(Context context) {
		// Reports every locally stored install record in one request and maps the reply's Status,
		// IsSuccess and StatusText into the result.
		ResultBean result = new ResultBean();
		// 获取数据库中的安装记录
		List<InstallInfoBean> installs = InstallCache.getInstance(context)
				.getInstalls();
		int size = installs.size();
		// With no stored records, no request is sent and the result is a success.
		if (size != 0) {
			String str = "";
			String param = null;
			InstallInfoBean install;
			for (int i = 0; i < size; i++) {
				install = installs.get(i);
				// Each record becomes one object with every value quoted as a string and IsActive
				// fixed at "1". A comma follows every entry but the last: three records give
				// {...},{...},{...}.
				str += "{\"AppName\":\""+install.appName+"\",\"IsActive\":\""
				+1+"\",\"CreateTime\":\""+install.lastUpdateTime
				+"\",\"AppId\":\""+install.apkPath+"\",\"PackageName\":\""+install.packageName
				+"\",\"VersionCode\":\""+install.versionCode+"\"}"+(i!=size-1?",":"");
			}
			// Wrapping in brackets turns the joined objects into a JSON array, sent as the appList
			// parameter.
			param = "["+str+"]";
			
			FileDownloader2 fileDownloader2 = new FileDownloader2(getRunRecordUrl());
			fileDownloader2.putParam("appList", param);
			
			fileDownloader2.putParam("imei", TransferManager.getImei(context).toString());
			fileDownloader2.putParam("pattern", TransferManager.getPattern());
			fileDownloader2.putParam("belongApp", "CHUANYA");
			String jsonStr = fileDownloader2.request();
			// The request object is released as soon as the reply text is in hand, before parsing.
			fileDownloader2.release();

			if (TextUtils.isEmpty(jsonStr)) {
				result.status = "与服务器通信异常，安装记录核对操作失败！";
			} else {
				try {
					JSONObject json = new JSONObject(jsonStr);
					result.errorCode = json.getInt("Status");
					// success needs IsSuccess exactly 1, while errorCode keeps the raw Status
					// number.
					result.success = json
							.getInt("IsSuccess") == 1;
					result.status = json.getString("StatusText");
					JSONObject obj = null;
					try {
						// Obj is optional: if it is absent or not an object, the exception is
						// swallowed and obj stays null.
						obj = json.getJSONObject("Obj");
					} catch (Exception e) {
					}
					if (result.success&& obj != null) {
						String success = obj.getString("Success");
						String failure = obj.getString("Failure");
						if (!TextUtils.isEmpty(success)) {
						}
						if (!TextUtils.isEmpty(failure)) {
						}
					}
				} catch (Exception e) {
					// Any parse failure replaces status with this message and logs the exception.
					// errorCode and success keep any values read before the failure.
					result.status = "安装记录核对操作异常!";
					Logger.logException(e);
				}
			}
		} else {
			result.success = true;
			result.status = "没有需核对的安装记录！";
		}
		return result;
	}
}
