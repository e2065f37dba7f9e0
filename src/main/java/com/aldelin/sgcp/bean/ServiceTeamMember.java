/*
 * A service team member's record: personal details, contact numbers, job and unit, a remark, and
 * the organization the member belongs to. Every field has a getter only, so it is filled from
 * outside this class. Gender is a PropertyDictSimple entry whose text comes from its display name,
 * and birthday is kept as an unparsed string.
 */
package com.aldelin.sgcp.bean;

import java.io.Serializable;

public class ServiceTeamMember extends BaseDomain implements Serializable {

	private static final long serialVersionUID = 1L;
	private String baseId;
	private String name;
	private PropertyDictSimple gender;
	private String birthday;
	private String job;
	private String unit;
	private String unitJob;
	private String mobile;
	private String homePhone;
	private String remark;
	private Organization org;

	public String getBaseId() {
		return baseId;
	}

	public String getName() {
		return name;
	}

	public PropertyDictSimple getGender() {
		return gender;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getJob() {
		return job;
	}

	public String getUnit() {
		return unit;
	}

	public String getUnitJob() {
		return unitJob;
	}

	public String getMobile() {
		return mobile;
	}

	public String getHomePhone() {
		return homePhone;
	}

	public String getRemark() {
		return remark;
	}

	public Organization getOrg() {
		return org;
	}
}
