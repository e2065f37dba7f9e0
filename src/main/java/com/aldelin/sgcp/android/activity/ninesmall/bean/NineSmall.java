/*
 * Serializable small-venue record that takes its id from BaseDomain: the owning organization,
 * name, address, a dictionary entry for the venue type, and a principal with a phone number. There
 * are only getters, so each field stays null unless filled from outside the class.
 */
package com.aldelin.sgcp.android.activity.ninesmall.bean;

import com.aldelin.sgcp.bean.BaseDomain;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.PropertyDict;

/**
 * 九小场所
 */
public class NineSmall extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private Organization organization;
	private String name;
	private String address;
	/**
	 * 场所类型，字典九小场所
	 */
	private PropertyDict nineSmallType;
	private String principal;
	private String principalPhone;

	public Organization getOrganization() {
		return organization;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public PropertyDict getNineSmallType() {
		return nineSmallType;
	}

	public String getPrincipal() {
		return principal;
	}

	public String getPrincipalPhone() {
		return principalPhone;
	}
}
