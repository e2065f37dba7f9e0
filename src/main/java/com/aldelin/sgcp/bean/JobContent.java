/*
 * Serializable through BaseDomain and has only getters, so every field is read-only here and holds
 * whatever was filled in from outside.
 */
package com.aldelin.sgcp.bean;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A dynamic work or information progress entry published by an organization.
 */
public class JobContent extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private Organization organization;
	private String jobContentTitle;
	private String jobContentMatter;
	private String isoverdate;
	private String workEditor;
	/**
	 * The edit time is a Date, while createDate is kept as text.
	 */
	private Date editorDate;
	private String createDate;
	/**
	 * Starts as an empty list, so getWorkFiles returns non-null unless the field is replaced from
	 * outside; it returns the live list, not a copy.
	 */
	private List<AttachFile> workFiles = new ArrayList<AttachFile>();

	public Organization getOrganization() {
		return organization;
	}

	public String getJobContentTitle() {
		return jobContentTitle;
	}

	public String getJobContentMatter() {
		return jobContentMatter;
	}

	public String getIsoverdate() {
		return isoverdate;
	}

	public String getWorkEditor() {
		return workEditor;
	}

	public Date getEditorDate() {
		return editorDate;
	}

	public String getCreateDate() {
		return createDate;
	}

	public List<AttachFile> getWorkFiles() {
		return workFiles;
	}
}
