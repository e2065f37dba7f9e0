package com.aldelin.sgcp.bean;

/**
 * An album folder of the media store: its name and its newest image.
 */
public class ImageBean {

	private String folderName;
	private String topImagePath;

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public String getTopImagePath() {
		return topImagePath;
	}

	public void setTopImagePath(String topImagePath) {
		this.topImagePath = topImagePath;
	}
}
