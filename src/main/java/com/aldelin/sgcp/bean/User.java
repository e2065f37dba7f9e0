/*
 * A user account with a login name and a display name, three phone numbers, a company, a leader
 * flag and the user's organization, all read-only through getters.
 */
package com.aldelin.sgcp.bean;

import java.io.Serializable;

public class User extends BaseDomain implements Serializable {

	private static final long serialVersionUID = 1L;
	private String userName;
	private String name;
	private String mobile;
	private String workPhone;
	private String homePhone;
	private String workCompany;
	/**
	 * A primitive boolean, so a value never filled reads as false.
	 */
	private boolean leader;
	private Organization organization;

	public String getUserName() {
		return userName;
	}

	public String getName() {
		return name;
	}

	public String getMobile() {
		return mobile;
	}

	public String getWorkPhone() {
		return workPhone;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public String getWorkCompany() {
		return workCompany;
	}

	public boolean isLeader() {
		return leader;
	}

	public Organization getOrganization() {
		return organization;
	}
}
