package com.aldelin.sgcp.bean;

/**
 * A service record: when and where members of a service team served which objects, and what they
 * did. Members and objects are the server's display text.
 */
public class ServiceRecord extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private Organization organization;
	private String occurDate;
	private String occurPlace;
	private String serviceMembers;
	private String serviceObjects;
	private String serviceContent;
	private String teamId;
	private String teamName;

	public Organization getOrganization() {
		return organization;
	}

	public String getOccurDate() {
		return occurDate;
	}

	public String getOccurPlace() {
		return occurPlace;
	}

	public String getServiceMembers() {
		return serviceMembers;
	}

	public String getServiceObjects() {
		return serviceObjects;
	}

	public String getServiceContent() {
		return serviceContent;
	}

	public String getTeamId() {
		return teamId;
	}

	public String getTeamName() {
		return teamName;
	}
}
