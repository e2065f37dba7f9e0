/*
 * Serializable page of rows with its page number, page total and record count.
 */
package com.aldelin.sgcp.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GridPage<T> implements Serializable {

	private static final long serialVersionUID = 1L;
	private int page;
	private long total;
	private long records;
	private List<T> rows = new ArrayList<T>();

	public GridPage() {
	}

	/**
	 * Wraps a whole list as the only page: page 1 of 1, with records equal to the list size. A
	 * null list gives 0 records and leaves rows null.
	 */
	public GridPage(List<T> rows) {
		this.page = 1;
		this.total = 1;
		this.records = rows == null ? 0 : rows.size();
		this.rows = rows;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public long getTotal() {
		return total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public long getRecords() {
		return records;
	}

	public void setRecords(long records) {
		this.records = records;
	}

	public List<T> getRows() {
		return rows;
	}
}
