/*
 * A work diary entry kept as plain text fields, with the time also held as a string and its files
 * as AttachFile objects. Every field is read through a getter and none is set here.
 */
package com.aldelin.sgcp.bean.workdiary;

import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.BaseDomain;

import java.util.List;

/**
 * A work diary entry: who worked, when, where and on what, with its files.
 */
public class WorkDiary extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String workUserName;
	private String workTime;
	private String workPlace;
	private String workContent;
	/**
	 * AttachFile, not the platform message attachment type.
	 */
	private List<AttachFile> workDiaryFiles;

	public String getWorkUserName() {
		return workUserName;
	}

	public String getWorkTime() {
		return workTime;
	}

	public String getWorkPlace() {
		return workPlace;
	}

	public String getWorkContent() {
		return workContent;
	}

	public List<AttachFile> getWorkDiaryFiles() {
		return workDiaryFiles;
	}
}
