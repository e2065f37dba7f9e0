/*
 * One statistics row keyed by id, domain name and month string, with integer counts and a score,
 * exposed through getters only.
 */
package com.aldelin.sgcp.bean.issue;

import java.io.Serializable;

public class DisputeStatistic implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String domainName;
	private String month;
	/**
	 * The counts and the score are primitive int, so any value never filled reads as 0 rather than
	 * null.
	 */
	private int num;
	private int issueadd;
	private int assisthandle;
	private int completed;
	private int score;
	private int supervise;

	public String getId() {
		return id;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getMonth() {
		return month;
	}

	public int getNum() {
		return num;
	}

	public int getIssueadd() {
		return issueadd;
	}

	public int getAssisthandle() {
		return assisthandle;
	}

	public int getCompleted() {
		return completed;
	}

	public int getScore() {
		return score;
	}

	public int getSupervise() {
		return supervise;
	}
}
