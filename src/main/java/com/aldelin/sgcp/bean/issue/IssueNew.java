/*
 * An issue being created, whose setters convert picked values into the base fields.
 */
package com.aldelin.sgcp.bean.issue;

import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.PropertyDictSimple;

import java.util.ArrayList;
import java.util.List;

public class IssueNew extends IssueBase {

	private static final long serialVersionUID = 1L;

	public void setIssueKind(PropertyDict issueKind) {
		// Copies only id and display name into a new entry; other fields are dropped, and a null
		// argument throws NullPointerException.
		this.issueKind = new PropertyDictSimple();
		this.issueKind.setId(issueKind.getId());
		this.issueKind.setDisplayName(issueKind.getDisplayName());
	}

	public void setIssueTypes(List<IssueType> issueTypes) {
		// Copies the list, so later changes to the caller's list are not seen; a null list throws
		// NullPointerException.
		this.issueTypes = new ArrayList<IssueTypeBase>(issueTypes);
	}
}
