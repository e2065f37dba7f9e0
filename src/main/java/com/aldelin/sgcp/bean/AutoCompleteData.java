package com.aldelin.sgcp.bean;

/**
 * One choice of a search list: the text shown (label, with a description under it), the value
 * sent for it, and the team it belongs to.
 */
public class AutoCompleteData {

	private String label;
	private String desc;
	private String value;
	private String teamId;

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getTeamId() {
		return teamId;
	}
}
