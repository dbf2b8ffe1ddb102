// Stand-in for the billing host: one page of a list (pageIndex from 1; pageSize 0 - all records).
package ru.seltevo.common.model;

public class Page {
	private final int pageIndex;
	private final int pageSize;
	private int recordCount;

	public Page(int pageIndex, int pageSize) {
		this.pageIndex = pageIndex;
		this.pageSize = pageSize;
	}

	public int getPageIndex() {
		return pageIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	public int getPageFirstRecordNumber() {
		return (pageIndex - 1) * pageSize;
	}

	public int getPageCount() {
		return pageSize > 0 ? (recordCount + pageSize - 1) / pageSize : 1;
	}
}
