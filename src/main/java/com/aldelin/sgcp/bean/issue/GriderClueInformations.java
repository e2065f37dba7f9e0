/*
 * A reported clue: the reporter and the parties named, a mobile and address, when it happened, its
 * text, a state, an answer and the issue types it falls under, linked by an information id and an
 * issue id.
 */
package com.aldelin.sgcp.bean.issue;

import java.io.Serializable;
import java.util.List;

public class GriderClueInformations implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Ids and state are boxed Long and stay null when absent; compare them with equals, since ==
	 * on Long compares references outside the small cached range.
	 */
	private Long informationId;
	private Long issueId;
	private String name;
	private String partiesName;
	private String mobile;
	private String address;
	private String occurDate;
	private String contentText;
	private Long state;
	private String answer;
	private List<IssueType> issueTypes;

	public Long getInformationId() {
		return informationId;
	}

	public Long getIssueId() {
		return issueId;
	}

	public String getName() {
		return name;
	}

	public String getPartiesName() {
		return partiesName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getAddress() {
		return address;
	}

	public String getOccurDate() {
		return occurDate;
	}

	public String getContentText() {
		return contentText;
	}

	public Long getState() {
		return state;
	}

	public String getAnswer() {
		return answer;
	}

	public List<IssueType> getIssueTypes() {
		return issueTypes;
	}
}
