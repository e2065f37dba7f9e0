/*
 * One step in an issue's handling log: who dealt with it and their mobile, when, a description and
 * content, an integer deal type, the dealing organization, the issue it belongs to and the files
 * added at this step.
 */
package com.aldelin.sgcp.bean.issue;

import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.BaseDomain;
import com.aldelin.sgcp.bean.Organization;

import java.util.List;

public class IssueLogNew extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String dealUserName;
	private String mobile;
	private String dealTime;
	private String dealDescription;
	/**
	 * Boxed Integer, null when absent; this class gives its values no meaning.
	 */
	private Integer dealType;
	private String content;
	private Organization dealOrg;
	/**
	 * Keeps only the BaseDomain part of the issue, not an Issue object.
	 */
	private BaseDomain issue;
	private List<AttachFile> thisIssueLogAttachFiles;

	public String getDealUserName() {
		return dealUserName;
	}

	public String getMobile() {
		return mobile;
	}

	public String getDealTime() {
		return dealTime;
	}

	public String getDealDescription() {
		return dealDescription;
	}

	public Integer getDealType() {
		return dealType;
	}

	public String getContent() {
		return content;
	}

	public Organization getDealOrg() {
		return dealOrg;
	}

	public BaseDomain getIssue() {
		return issue;
	}

	public List<AttachFile> getThisIssueLogAttachFiles() {
		return thisIssueLogAttachFiles;
	}
}
