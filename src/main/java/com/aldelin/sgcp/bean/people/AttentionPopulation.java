/*
 * Extends Countrymen with origin and present-residence places, each split into province, city and
 * district strings, plus household and current addresses and housing fields, all read-only through
 * getters.
 */
package com.aldelin.sgcp.bean.people;

/**
 * 关注人员：籍贯、现住地和住房情况
 */
public class AttentionPopulation extends Countrymen {

	private static final long serialVersionUID = 1L;
	// 籍贯省份
	private String placeProvince;
	// 籍贯市级
	private String placeCity;
	// 籍贯区县
	private String placeDistrict;
	// 现住地省份
	private String presentProvince;
	// 现住地市级
	private String presentCity;
	// 现住地区县
	private String presentDistrict;
	// 户籍门(楼)详址
	private String nativePlaceAddress;
	// 是否有住所
	private boolean isHaveHouse;
	// 无住所原因
	private String noHouseReason;
	// 现住门(楼)详址
	private String currentAddress;

	public String getPlaceProvince() {
		return placeProvince;
	}

	public String getPlaceCity() {
		return placeCity;
	}

	public String getPlaceDistrict() {
		return placeDistrict;
	}

	public String getPresentProvince() {
		return presentProvince;
	}

	public String getPresentCity() {
		return presentCity;
	}

	public String getPresentDistrict() {
		return presentDistrict;
	}

	public String getNativePlaceAddress() {
		return nativePlaceAddress;
	}

	/**
	 * The getter is getHaveHouse while the field is named isHaveHouse, so bean tools see a
	 * property called haveHouse. As a primitive boolean it reads false when unset.
	 */
	public boolean getHaveHouse() {
		return isHaveHouse;
	}

	/**
	 * Independent of the housing flag; nothing here clears it when the flag is true.
	 */
	public String getNoHouseReason() {
		return noHouseReason;
	}

	public String getCurrentAddress() {
		return currentAddress;
	}
}
