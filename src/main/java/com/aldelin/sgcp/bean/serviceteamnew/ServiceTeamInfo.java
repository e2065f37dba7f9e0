/*
 * Details of one service team, all read through getters: its name, its type as a PropertyDict
 * entry, the owning Organization, a member count, a build date and a remark.
 */
package com.aldelin.sgcp.bean.serviceteamnew;

import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.PropertyDict;

import java.io.Serializable;

public class ServiceTeamInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String teamName;
	private PropertyDict teamType;
	private Organization org;
	/**
	 * A primitive int, so a missing count reads as 0; rows in ServiceTeamList name their count
	 * teamMembers instead.
	 */
	private int allTeamMembers;
	private String buildDate;
	private String remark;

	public String getTeamName() {
		return teamName;
	}

	public PropertyDict getTeamType() {
		return teamType;
	}

	public Organization getOrg() {
		return org;
	}

	public int getAllTeamMembers() {
		return allTeamMembers;
	}

	public String getBuildDate() {
		return buildDate;
	}

	public String getRemark() {
		return remark;
	}
}
