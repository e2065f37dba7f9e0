package com.aldelin.sgcp.bean;

/**
 * A person, house or place served in a service record.
 */
public class ServiceRecordRelyObject extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String objectId;
	private String objectName;
	private String objectType;

	public String getObjectId() {
		return objectId;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getObjectType() {
		return objectType;
	}
}
