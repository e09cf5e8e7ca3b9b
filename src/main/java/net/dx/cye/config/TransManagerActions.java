/*
 * Names the action strings for transfer-count changes, ongoing transfers and sent SMS, as one
 * shared set of constants for whatever code sends or listens for them.
 */
package net.dx.cye.config;

public class TransManagerActions {
	/**
	 * 下载任务数变化
	 */
	public static final String DOWNLOAD_COUNT_CHANGE_ACTION = "action_transmanager_download_count_change";
	/**
	 * 上传任务数变化
	 */
	public static final String UPLOAD_COUNT_CHANGE_ACTION = "action_transmanager_upload_count_change";
	/**
	 * 正在传输
	 */
	public static final String TRANSMANAGER_ING_ACTION = "action_transmanager_ing";

	/************** [common] **************/
	/**
	 * 短信发送
	 */
	public static final String SMS_SENT_ACTION = "action_sms_sent";

}
