/*
 * Shared issue fields for Issue and IssueNew: serial number, subject, place and date of
 * occurrence, content, related people count, main characters, kind, importance flags, urgency,
 * occurring organization and issue types. Most text fields and the flags have setters.
 * serialNumber, urgency and occurOrg are read-only here. issueKind and issueTypes are protected
 * with getters only, so a subclass such as IssueNew fills them.
 */
package com.aldelin.sgcp.bean.issue;

import com.aldelin.sgcp.bean.BaseDomain;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.PropertyDictSimple;

import java.util.List;

public class IssueBase extends BaseDomain {

	private static final long serialVersionUID = 1L;
	private String serialNumber;
	private String subject;
	private String occurLocation;
	private String occurDate;
	private String issueContent;
	/**
	 * Boxed Integer, so an unknown count stays null rather than 0.
	 */
	private Integer relatePeopleCount;
	private String mainCharacters;
	/**
	 * Protected so IssueNew.setIssueKind can replace it with a new PropertyDictSimple holding only
	 * the id and display name.
	 */
	protected PropertyDictSimple issueKind;
	/**
	 * important and emergency are primitive booleans and default to false.
	 */
	private boolean important;
	private boolean emergency;
	/**
	 * Read-only here; an unset urgency reads 0.
	 */
	private int urgency;
	private Organization occurOrg;
	/**
	 * Typed as IssueTypeBase so it can hold IssueType elements, which IssueNew.setIssueTypes
	 * copies in.
	 */
	protected List<IssueTypeBase> issueTypes;

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getOccurLocation() {
		return occurLocation;
	}

	public void setOccurLocation(String occurLocation) {
		this.occurLocation = occurLocation;
	}

	public String getOccurDate() {
		return occurDate;
	}

	public void setOccurDate(String occurDate) {
		this.occurDate = occurDate;
	}

	public String getIssueContent() {
		return issueContent;
	}

	public void setIssueContent(String issueContent) {
		this.issueContent = issueContent;
	}

	public Integer getRelatePeopleCount() {
		return relatePeopleCount;
	}

	public void setRelatePeopleCount(Integer relatePeopleCount) {
		this.relatePeopleCount = relatePeopleCount;
	}

	public String getMainCharacters() {
		return mainCharacters;
	}

	public void setMainCharacters(String mainCharacters) {
		this.mainCharacters = mainCharacters;
	}

	public PropertyDictSimple getIssueKind() {
		return issueKind;
	}

	public boolean isImportant() {
		return important;
	}

	public void setImportant(boolean important) {
		this.important = important;
	}

	public boolean isEmergency() {
		return emergency;
	}

	/**
	 * Named setIsEmergency rather than setEmergency, so code matching bean-style names sees a
	 * property called isEmergency here, not emergency.
	 */
	public void setIsEmergency(boolean emergency) {
		this.emergency = emergency;
	}

	public int getUrgency() {
		return urgency;
	}

	public Organization getOccurOrg() {
		return occurOrg;
	}

	public List<IssueTypeBase> getIssueTypes() {
		return issueTypes;
	}
}
