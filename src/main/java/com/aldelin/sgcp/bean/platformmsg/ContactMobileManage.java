/*
 * Holds one contact entry as a serializable bean extending BaseDomain: a mobile number, a name, an
 * avatar URL, an image name and letters used for sorting. CommonVariable keeps a static list of
 * these, and the accessors only store and return values.
 */
package com.aldelin.sgcp.bean.platformmsg;

import com.aldelin.sgcp.bean.BaseDomain;

import java.io.Serializable;

public class ContactMobileManage   extends BaseDomain implements Serializable {

	private static final long serialVersionUID = 1L;
	private String mobile;//	联系方式
	private String firstZm;
	private String name;
	private String headerUrl;
	private String imgName;
	/**
	 * sortLetters and firstZm are independent strings; nothing here derives either one from name,
	 * so whoever builds the entry must set both.
	 */
	private String sortLetters; // 首字母

	public String getMobile() {
		return mobile;
	}
	public void setMobile(String mobile) {
		this.mobile = mobile;
	}
	public String getFirstZm() {
		return firstZm;
	}
	public void setFirstZm(String firstZm) {
		this.firstZm = firstZm;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHeaderUrl() {
		return headerUrl;
	}
	public void setHeaderUrl(String headerUrl) {
		this.headerUrl = headerUrl;
	}
	public String getImgName() {
		return imgName;
	}
	public void setImgName(String imgName) {
		this.imgName = imgName;
	}

	public String getSortLetters() {
		return sortLetters;
	}

	public void setSortLetters(String sortLetters) {
		this.sortLetters = sortLetters;
	}
}
