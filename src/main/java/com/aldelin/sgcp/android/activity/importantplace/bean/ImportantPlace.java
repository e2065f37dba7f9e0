/*
 * Serializable key place record that takes its id from BaseDomain: the owning organization, name,
 * address, a dictionary entry for the unit type, and a principal with a phone number. There are
 * only getters, so nothing here sets the fields.
 */
package com.aldelin.sgcp.android.activity.importantplace.bean;

import com.aldelin.sgcp.bean.BaseDomain;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.PropertyDict;

/**
 * 重点场所（重点单位）
 */
public class ImportantPlace extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private Organization organization;
	private String name;
	private String address;
	/**
	 * 单位类型，字典重点单位类型
	 */
	private PropertyDict keyUnitType;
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

	public PropertyDict getKeyUnitType() {
		return keyUnitType;
	}

	public String getPrincipal() {
		return principal;
	}

	public String getPrincipalPhone() {
		return principalPhone;
	}
}
