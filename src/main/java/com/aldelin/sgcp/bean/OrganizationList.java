/*
 * Pairs one organization with the list of its child organizations as a single serializable unit.
 * Both are plain references, stored and returned without copying.
 */
package com.aldelin.sgcp.bean;

import java.io.Serializable;
import java.util.List;

public class OrganizationList implements Serializable {

	private static final long serialVersionUID = 1L;
	private Organization currentOrg;
	/**
	 * Stays null until setChildOrgList is called.
	 */
	private List<Organization> childOrgList;

	public Organization getCurrentOrg() {
		return currentOrg;
	}

	public void setCurrentOrg(Organization currentOrg) {
		this.currentOrg = currentOrg;
	}

	public List<Organization> getChildOrgList() {
		return childOrgList;
	}

	public void setChildOrgList(List<Organization> childOrgList) {
		this.childOrgList = childOrgList;
	}
}
