package com.aldelin.sgcp.bean.moodlog;

import com.aldelin.sgcp.bean.BaseDomain;

/**
 * A file of a mood log: an attachment, or a voice note of its content or summary.
 */
public class PeopleLogAttachFiles extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String fileName;
	private String fileActualUrl;

	public String getFileName() {
		return fileName;
	}

	public String getFileActualUrl() {
		return fileActualUrl;
	}
}
