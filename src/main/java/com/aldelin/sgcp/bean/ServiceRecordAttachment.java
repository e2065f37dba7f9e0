package com.aldelin.sgcp.bean;

/**
 * A file stored with a service record.
 */
public class ServiceRecordAttachment extends BaseDomain {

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
