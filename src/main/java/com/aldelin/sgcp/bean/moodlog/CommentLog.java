/*
 * Fields have getters only; commentTime is a mutable java.util.Date returned as is.
 */
package com.aldelin.sgcp.bean.moodlog;

import com.aldelin.sgcp.bean.BaseDomain;

import java.util.Date;

/**
 * A comment on a mood log, with the log it belongs to.
 */
public class CommentLog extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String logId;
	private String comments;
	private String commentUser;
	private Date commentTime;
	/**
	 * Points back to a PeopleLog, whose comments list holds CommentLog entries, so the two objects
	 * can reference each other.
	 */
	private PeopleLog peopleLog;

	public String getLogId() {
		return logId;
	}

	public String getComments() {
		return comments;
	}

	public String getCommentUser() {
		return commentUser;
	}

	public Date getCommentTime() {
		return commentTime;
	}

	public PeopleLog getPeopleLog() {
		return peopleLog;
	}
}
