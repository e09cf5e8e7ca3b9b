/*
 * Column names and the content URI for the Authority table: the URI joins the provider authority
 * from ProviderConfig with the table path, and BaseColumns adds _ID.
 */
package net.dx.cye.auth;

import android.net.Uri;
import android.provider.BaseColumns;

public interface AuthColumns extends BaseColumns {
	/** 表名 **/
	public static final String authorityPath = "Authority";
	public static final Uri CONTENT_URI = Uri.parse("content://"
			+ ProviderConfig.providerAuthority + "/" + authorityPath);



	/** 创建表字段 **/
	/** MAC地址 **/
	public static final String COLUMN_MAC = "mac";
	/** 时间 **/
	public static final String COLUMN_TIME = "time";

	
}
