/*
 * One page of a service team listing, holding the page number, the total record count and the rows
 * of that page. Each RowsBean is a short team summary with a string id.
 */
package com.aldelin.sgcp.bean.serviceteamnew;

import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.PropertyDict;

import java.io.Serializable;
import java.util.List;

public class ServiceTeamList implements Serializable {

	private static final long serialVersionUID = 1L;
	private int page;
	private int records;
	private List<RowsBean> rows;

	public int getPage() {
		return page;
	}

	public int getRecords() {
		return records;
	}

	public List<RowsBean> getRows() {
		return rows;
	}

	/**
	 * Static nested, so a row needs no enclosing list instance; unlike ServiceTeamInfo it carries
	 * an id and has no build date or remark.
	 */
	public static class RowsBean implements Serializable {

		private static final long serialVersionUID = 1L;
		private String id;
		private String teamName;
		private PropertyDict teamType;
		private Organization org;
		private int teamMembers;

		public String getId() {
			return id;
		}

		public String getTeamName() {
			return teamName;
		}

		public PropertyDict getTeamType() {
			return teamType;
		}

		public Organization getOrg() {
			return org;
		}

		public int getTeamMembers() {
			return teamMembers;
		}
	}
}
