/*
 * Collects the outcome of a paged request: success flag, error code, status text, page and record
 * counts, and lists of bundle items and package names that start empty rather than null, so
 * callers can iterate them without checks.
 */
package net.dx.cye.bean;

import java.util.ArrayList;
import java.util.List;

public class ResultBean {
	/**
	 * 请求状态（true指请求成功，false指请求失败）
	 */
	public boolean success = false;
	/** 错误码 */
	public int errorCode;
	/**
	 * 请求内容描述
	 */
	public String status = "";
	/**
	 * 当前页
	 */
	public int currPage = 0;
	/**
	 * 页面总数
	 */
	public int countPage = 0;
	/**
	 * 数据总数
	 */
	public int recordCount = 0;

	/**
	 * 套餐包
	 */
	public List<PkgBundleItem> bundleItems = new ArrayList<PkgBundleItem>();
	public List<String> packageNames = new ArrayList<String>();

	@Override
	public String toString() {
		return "ResultBean [isSuccess=" + success + ", status=" + status
				+ ", currPage=" + currPage + ", countPage=" + countPage
				+ ", recordCount=" + recordCount + "]";
	}

}
