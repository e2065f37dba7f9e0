/*
 * An issue type entry that adds an index id, defaulting to 0, and content text to IssueTypeBase.
 */
package com.aldelin.sgcp.bean.issue;

public class IssueType extends IssueTypeBase {

	private static final long serialVersionUID = 1L;
	private int indexId;
	private String content;

	public int getIndexId() {
		return indexId;
	}

	public void setIndexId(int indexId) {
		this.indexId = indexId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
