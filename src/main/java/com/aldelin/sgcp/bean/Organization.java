/*
 * An organization on top of BaseDomain identity: its name, an internal code, an initial and a
 * department number, with its level and type held as PropertyDict entries. To read level or type
 * as text, go through the entry's getDisplayName. departmentNo can be read here but not set
 * through this class.
 */
package com.aldelin.sgcp.bean;

import java.io.Serializable;

public class Organization extends BaseDomain implements Serializable {

	private static final long serialVersionUID = 1L;
	private String orgName;
	private String orgInternalCode;
	private String initial;
	private String departmentNo;
	/**
	 * Returned as is by getOrgLevel; null until setOrgLevel is called.
	 */
	private PropertyDict orgLevel;
	private PropertyDict orgType;

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getOrgInternalCode() {
		return orgInternalCode;
	}

	public void setOrgInternalCode(String orgInternalCode) {
		this.orgInternalCode = orgInternalCode;
	}

	public String getInitial() {
		return initial;
	}

	public void setInitial(String initial) {
		this.initial = initial;
	}

	public String getDepartmentNo() {
		return departmentNo;
	}

	public PropertyDict getOrgLevel() {
		return orgLevel;
	}

	public void setOrgLevel(PropertyDict orgLevel) {
		this.orgLevel = orgLevel;
	}

	public PropertyDict getOrgType() {
		return orgType;
	}

	public void setOrgType(PropertyDict orgType) {
		this.orgType = orgType;
	}
}
