package net.dx.cye.bean;

public class PageInfoBean {
	/**
	 * Fields are package-private, so classes in this package can bypass the setters. No range is
	 * enforced on any of them.
	 */
	int pageIndex;
	int pageSize;
	int total;
	boolean hasMore;

	public int getPageIndex() {
		return pageIndex;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	/*
	 * Transfer counts, read as PersonalShareActivity packs them: pageSize holds the transfers,
	 * pageIndex the downloads, total the failures and hasMore a running task.
	 */
	public int getTotalCount() {
		return pageSize;
	}

	public boolean hasRunningTask() {
		return hasMore;
	}

	public int getDownloadedCount() {
		return pageIndex;
	}

	public int getFailedCount() {
		return total;
	}
}
