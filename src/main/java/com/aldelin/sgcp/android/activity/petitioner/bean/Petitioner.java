/*
 * Holds the petitioner-specific fields on top of the inherited population record: an organization
 * id, three Integer flags, a date and three address strings. Each field has a plain getter and
 * setter with no checks, so null is allowed everywhere.
 */
package com.aldelin.sgcp.android.activity.petitioner.bean;

import com.aldelin.sgcp.bean.people.AttentionPopulation;

import java.util.Date;

public class Petitioner extends AttentionPopulation {
	private String orgId;
	/**
	 * PetitionerBusinessFragment treats only the value 1 in these flags as set. Null or any other
	 * number shows as an unchecked box, and it writes them back as the strings "1" or "0".
	 */
	private Integer isAssist;
	private Integer isAgainPetition;
	private Integer isInLocal;
	private Date isEmphasisDate;
	private String presentDetailNativeAddress;
	private String detailNativeAddress;
	private String placeDetailNativeAddress;

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public Integer getIsAssist() {
		return isAssist;
	}

	public void setIsAssist(Integer isAssist) {
		this.isAssist = isAssist;
	}

	public Integer getIsAgainPetition() {
		return isAgainPetition;
	}

	public void setIsAgainPetition(Integer isAgainPetition) {
		this.isAgainPetition = isAgainPetition;
	}

	public Integer getIsInLocal() {
		return isInLocal;
	}

	public void setIsInLocal(Integer isInLocal) {
		this.isInLocal = isInLocal;
	}

	public Date getIsEmphasisDate() {
		return isEmphasisDate;
	}

	public void setIsEmphasisDate(Date isEmphasisDate) {
		this.isEmphasisDate = isEmphasisDate;
	}

	public String getPresentDetailNativeAddress() {
		return presentDetailNativeAddress;
	}

	public void setPresentDetailNativeAddress(String presentDetailNativeAddress) {
		this.presentDetailNativeAddress = presentDetailNativeAddress;
	}

	public String getDetailNativeAddress() {
		return detailNativeAddress;
	}

	public void setDetailNativeAddress(String detailNativeAddress) {
		this.detailNativeAddress = detailNativeAddress;
	}

	public String getPlaceDetailNativeAddress() {
		return placeDetailNativeAddress;
	}

	public void setPlaceDetailNativeAddress(String placeDetailNativeAddress) {
		this.placeDetailNativeAddress = placeDetailNativeAddress;
	}

}
