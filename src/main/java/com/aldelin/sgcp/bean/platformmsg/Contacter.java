package com.aldelin.sgcp.bean.platformmsg;

import com.aldelin.sgcp.bean.BaseDomain;

import java.io.Serializable;

/**
 * A single member of a contact group.
 */
public class Contacter extends BaseDomain implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;

	public String getName() {
		return name;
	}
}
