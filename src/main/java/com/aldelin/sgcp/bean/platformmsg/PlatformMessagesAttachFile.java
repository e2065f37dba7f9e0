package com.aldelin.sgcp.bean.platformmsg;

import com.aldelin.sgcp.bean.BaseDomain;

import java.io.Serializable;

/**
 * An attachment of a platform message, stored on the server at fileActualUrl.
 */
public class PlatformMessagesAttachFile extends BaseDomain implements Serializable {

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
