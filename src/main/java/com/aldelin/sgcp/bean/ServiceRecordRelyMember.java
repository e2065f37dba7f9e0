package com.aldelin.sgcp.bean;

/**
 * A service team member taking part in a service record.
 */
public class ServiceRecordRelyMember extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String memberId;
	private String memberName;
	private String teamId;

	public String getMemberId() {
		return memberId;
	}

	public String getMemberName() {
		return memberName;
	}

	public String getTeamId() {
		return teamId;
	}
}
