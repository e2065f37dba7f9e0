/*
 * Serializable through BaseDomain. Besides plain accessors, it has two helpers that convert
 * between a File and the local name and path fields.
 */
package com.aldelin.sgcp.bean;

import java.io.File;

/**
 * An attachment: a local file (filePath) or a file stored on the server (fileActualUrl, with the
 * server's name and id).
 */
public class AttachFile extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String fileName;
	private String filePath;
	private String fileActualUrl;
	private String name;
	private String physicsFullFileName;

	/**
	 * Sets only the local name and path; the server-side fields keep their current values.
	 */
	public void setAttachFileByFile(File file) {
		fileName = file.getName();
		filePath = file.getPath();
	}

	/**
	 * Builds a File from filePath without checking that it exists; a null filePath makes the File
	 * constructor throw NullPointerException.
	 */
	public File convertToFile() {
		return new File(filePath);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileActualUrl() {
		return fileActualUrl;
	}

	public void setFileActualUrl(String fileActualUrl) {
		this.fileActualUrl = fileActualUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhysicsFullFileName() {
		return physicsFullFileName;
	}

	public void setPhysicsFullFileName(String physicsFullFileName) {
		this.physicsFullFileName = physicsFullFileName;
	}
}
