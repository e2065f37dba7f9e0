/*
 * Basic personal data for one person: the grid organization, name and ID card number, gender as a
 * PropertyDict, birthday, two phone numbers, work unit and photo URL. Apart from the organization
 * and gender, every field is a string, and all are read-only through getters.
 */
package com.aldelin.sgcp.bean.people;

import com.aldelin.sgcp.bean.BaseDomain;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.PropertyDict;

/**
 * 人员基本信息
 */
public class People extends BaseDomain {

	private static final long serialVersionUID = 1L;
	//所属网格
	private Organization organization;
	//姓名
	private String name;
	//身份证号码
	private String idCardNo;
	//性别
	private PropertyDict gender;
	//出生日期
	private String birthday;
	//手机号码
	private String mobileNumber;
	//固定电话
	private String telephone;
	//服务处所
	private String workUnit;
	//照片
	private String imgUrl;

	public Organization getOrganization() {
		return organization;
	}

	public String getName() {
		return name;
	}

	public String getIdCardNo() {
		return idCardNo;
	}

	public PropertyDict getGender() {
		return gender;
	}

	/**
	 * Stored as text, not a date type; parse it before comparing or computing ages.
	 */
	public String getBirthday() {
		return birthday;
	}

	public String getMobileNumber() {
		return mobileNumber;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getWorkUnit() {
		return workUnit;
	}

	/**
	 * Returned exactly as stored; null when no photo was filled.
	 */
	public String getImgUrl() {
		return imgUrl;
	}
}
