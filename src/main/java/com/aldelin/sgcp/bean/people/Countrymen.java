/*
 * Holds one resident's household-registration profile as a mutable bean that extends People. Coded
 * attributes such as political background, nation, faith, marital state, schooling, blood type and
 * career are stored as PropertyDict values. Names, place of registration, service-team flags, the
 * last record time and related ids are stored as plain strings. Each private field has a getter
 * and a setter that only return or store the value, with no validation, copying or derived state.
 * Whoever fills an instance therefore decides what every string holds and must keep related fields
 * consistent.
 */
package com.aldelin.sgcp.bean.people;

import com.aldelin.sgcp.bean.PropertyDict;

/**
 * 乡籍人口信息
 */
public class Countrymen extends People {

	private String sid;
	//政治背景(显示)
	private PropertyDict politicalBackground;
	//曾用名(显示)
	private String usedName;
	//居住性质
	private PropertyDict residenceType;
	//民族
	private PropertyDict nation;
	//宗教信仰
	private PropertyDict faith;
	//婚姻状况
	private PropertyDict maritalState;
	//学校
	private PropertyDict schooling;
	//学校名称(显示)
	private String schoolStr;
	//血型(显示)
	private PropertyDict bloodType;
	//职业(显示)
	private PropertyDict career;
	//职业描述
	private String careerText;
	//死亡标识
	private boolean isDeath;
	// 居住地所属派出所
	private String nativePoliceStation;
	// 户籍地省份
	private String province;
	// 户籍地市级
	private String city;
	// 户籍地区县
	private String district;
	// 户籍地(某省某市某区)
	private String nativeLocation;
	// 是否包含服务团队
	private String hasServiceTeamMember;
	// 是否服务团队负责人
	private String hasServiceTeamGuarder;
	/**
	 * These remaining fields are plain strings kept exactly as set; nothing here parses
	 * lastRecordTime as a time, checks the ids or relates populationType to actualPopulationType.
	 */
	private String lastRecordTime;
	private String populationType;
	private String baseInfoId;
	private String addressInfoId;
	private String otherAddress;
	private String attentionPopulationTypeCname;
	private String actualPopulationType;

	public String getSid() {
		return sid;
	}

	public void setSid(String sid) {
		this.sid = sid;
	}

	public String getActualPopulationType() {
		return actualPopulationType;
	}

	public void setActualPopulationType(String actualPopulationType) {
		this.actualPopulationType = actualPopulationType;
	}

	public String getAttentionPopulationTypeCname() {
		return attentionPopulationTypeCname;
	}

	public void setAttentionPopulationTypeCname(String attentionPopulationTypeCname) {
		this.attentionPopulationTypeCname = attentionPopulationTypeCname;
	}

	public String getOtherAddress() {
		return otherAddress;
	}

	public void setOtherAddress(String otherAddress) {
		this.otherAddress = otherAddress;
	}

	public PropertyDict getCareer() {
		return career;
	}
	public void setCareer(PropertyDict career) {
		this.career = career;
	}
	public String getCareerText() {
		return careerText;
	}
	public void setCareerText(String careerText) {
		this.careerText = careerText;
	}
	/**
	 * Named isDeath rather than getDeath, following the JavaBeans boolean convention, so
	 * introspection sees a property called death rather than isDeath.
	 */
	public boolean isDeath() {
		return isDeath;
	}
	public void setDeath(boolean isDeath) {
		this.isDeath = isDeath;
	}
	public PropertyDict getPoliticalBackground() {
		return politicalBackground;
	}
	public void setPoliticalBackground(PropertyDict politicalBackground) {
		this.politicalBackground = politicalBackground;
	}
	public PropertyDict getMaritalState() {
		return maritalState;
	}
	public void setMaritalState(PropertyDict maritalState) {
		this.maritalState = maritalState;
	}
	public String getUsedName() {
		return usedName;
	}

	public void setUsedName(String usedName) {
		this.usedName = usedName;
	}
	public PropertyDict getResidenceType() {
		return residenceType;
	}
	public void setResidenceType(PropertyDict residenceType) {
		this.residenceType = residenceType;
	}
	public PropertyDict getNation() {
		return nation;
	}
	public void setNation(PropertyDict nation) {
		this.nation = nation;
	}
	public PropertyDict getFaith() {
		return faith;
	}
	public void setFaith(PropertyDict faith) {
		this.faith = faith;
	}
	public PropertyDict getSchooling() {
		return schooling;
	}
	public void setSchooling(PropertyDict schooling) {
		this.schooling = schooling;
	}
	public String getSchoolStr() {
		return schoolStr;
	}
	public void setSchoolStr(String schoolStr) {
		this.schoolStr = schoolStr;
	}
	public PropertyDict getBloodType() {
		return bloodType;
	}
	public void setBloodType(PropertyDict bloodType) {
		this.bloodType = bloodType;
	}

	public String getNativePoliceStation() {
		return nativePoliceStation;
	}

	public void setNativePoliceStation(String nativePoliceStation) {
		this.nativePoliceStation = nativePoliceStation;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	/**
	 * province, city and district are stored separately from nativeLocation, and setting any one
	 * of them does not update the others.
	 */
	public String getNativeLocation() {
		return nativeLocation;
	}

	public void setNativeLocation(String nativeLocation) {
		this.nativeLocation = nativeLocation;
	}

	/**
	 * Stored as String rather than boolean, so how yes or no is written comes entirely from the
	 * caller.
	 */
	public String getHasServiceTeamMember() {
		return hasServiceTeamMember;
	}

	public void setHasServiceTeamMember(String hasServiceTeamMember) {
		this.hasServiceTeamMember = hasServiceTeamMember;
	}

	public String getHasServiceTeamGuarder() {
		return hasServiceTeamGuarder;
	}

	public void setHasServiceTeamGuarder(String hasServiceTeamGuarder) {
		this.hasServiceTeamGuarder = hasServiceTeamGuarder;
	}

	public String getLastRecordTime() {
		return lastRecordTime;
	}

	public void setLastRecordTime(String lastRecordTime) {
		this.lastRecordTime = lastRecordTime;
	}
	public String getPopulationType() {
		return populationType;
	}

	public void setPopulationType(String populationType) {
		this.populationType = populationType;
	}

	public String getBaseInfoId() {
		return baseInfoId;
	}

	public void setBaseInfoId(String baseInfoId) {
		this.baseInfoId = baseInfoId;
	}

	public String getAddressInfoId() {
		return addressInfoId;
	}

	public void setAddressInfoId(String addressInfoId) {
		this.addressInfoId = addressInfoId;
	}


}
