package com.aldelin.sgcp.bean;

/**
 * A service object found by the object search: a person (name, ID card number), a house (address)
 * or a place (name), with its type and the type's display name.
 */
public class ServiceObjectPopulationVo extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String objectId;
	private String name;
	private String idCardNo;
	private String objectType;
	private String objectTypeCname;
	private String houseAddress;
	private String locationName;

	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIdCardNo() {
		return idCardNo;
	}

	public void setIdCardNo(String idCardNo) {
		this.idCardNo = idCardNo;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectTypeCname() {
		return objectTypeCname;
	}

	public String getHouseAddress() {
		return houseAddress;
	}

	public String getLocationName() {
		return locationName;
	}
}
