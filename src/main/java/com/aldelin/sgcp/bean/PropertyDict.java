/*
 * A dictionary entry with a display name, a display order, an internal id and a type id, on top of
 * BaseDomain identity.
 */
package com.aldelin.sgcp.bean;

import java.io.Serializable;

public class PropertyDict extends BaseDomain implements Serializable {

	private static final long serialVersionUID = 1L;
	private String displayName;
	private int displaySeq;
	private int internalId;
	private String typeId;

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getDisplaySeq() {
		return displaySeq;
	}

	public void setDisplaySeq(int displaySeq) {
		this.displaySeq = displaySeq;
	}

	public int getInternalId() {
		return internalId;
	}

	/**
	 * Returns this so calls can be chained; new PropertyDict().setInternalId(2).getInternalId()
	 * gives 2. The other setters return void and cannot be chained.
	 */
	public PropertyDict setInternalId(int internalId) {
		this.internalId = internalId;
		return this;
	}

	public String getTypeId() {
		return typeId;
	}

	public void setTypeId(String typeId) {
		this.typeId = typeId;
	}
}
