/*
 * Adds the log's organization, title, creator and comment count to the parts its description
 * names. Setters exist for organization, belonger, publish date, address and contents; the other
 * fields are read-only here.
 */
package com.aldelin.sgcp.bean.moodlog;

import com.aldelin.sgcp.bean.BaseDomain;
import com.aldelin.sgcp.bean.Organization;

import java.util.Date;
import java.util.List;

/**
 * A mood log: what its belonger saw at an address on a date, a summary, its files in three lists,
 * and the comments on it.
 */
public class PeopleLog extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private Organization organization;
	private String title;
	private String belonger;
	/**
	 * java.util.Date is mutable and the getter returns this same object, so changing the returned
	 * date changes this log.
	 */
	private Date publishDate;
	private String address;
	private String contents;
	private String summary;
	private String createUser;
	/**
	 * A separate int, not derived from comments.size(); nothing here keeps them in step, so it can
	 * read 5 while comments is empty or null.
	 */
	private int commentNums;
	/**
	 * Holds CommentLog entries, each of which can point back to this log through its peopleLog
	 * field.
	 */
	private List<CommentLog> comments;
	/**
	 * The three file lists are kept apart: content files, summary files and the log's other files.
	 * Any of them is null when not filled, so check before iterating.
	 */
	private List<PeopleLogAttachFiles> peopleLogContentFiles;
	private List<PeopleLogAttachFiles> peopleLogSummaryFiles;
	private List<PeopleLogAttachFiles> peopleLogFiles;

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public String getTitle() {
		return title;
	}

	public String getBelonger() {
		return belonger;
	}

	public void setBelonger(String belonger) {
		this.belonger = belonger;
	}

	public Date getPublishDate() {
		return publishDate;
	}

	public void setPublishDate(Date publishDate) {
		this.publishDate = publishDate;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContents() {
		return contents;
	}

	public void setContents(String contents) {
		this.contents = contents;
	}

	public String getSummary() {
		return summary;
	}

	public String getCreateUser() {
		return createUser;
	}

	public int getCommentNums() {
		return commentNums;
	}

	public List<CommentLog> getComments() {
		return comments;
	}

	public List<PeopleLogAttachFiles> getPeopleLogContentFiles() {
		return peopleLogContentFiles;
	}

	public List<PeopleLogAttachFiles> getPeopleLogSummaryFiles() {
		return peopleLogSummaryFiles;
	}

	public List<PeopleLogAttachFiles> getPeopleLogFiles() {
		return peopleLogFiles;
	}
}
