/*
 * Wraps a GriderClueInformations together with the occurring organization, the issue kind,
 * attached files, an issue key id and a pending flag, all read-only through getters.
 */
package com.aldelin.sgcp.bean.issue;

import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.PropertyDict;

import java.io.Serializable;
import java.util.List;

public class MyIssueBean implements Serializable {

	private static final long serialVersionUID = 1L;
	private GriderClueInformations griderClueInformations;
	private Organization occurOrg;
	private PropertyDict issueKind;
	private List<AttachFile> files;
	/**
	 * Boxed Long, so it is null when no key id was filled.
	 */
	private Long issueKeyId;
	/**
	 * A primitive boolean, so it reads false unless filled.
	 */
	private boolean booPending;

	public GriderClueInformations getGriderClueInformations() {
		return griderClueInformations;
	}

	public Organization getOccurOrg() {
		return occurOrg;
	}

	public PropertyDict getIssueKind() {
		return issueKind;
	}

	public List<AttachFile> getFiles() {
		return files;
	}

	public Long getIssueKeyId() {
		return issueKeyId;
	}

	public boolean isBooPending() {
		return booPending;
	}
}
