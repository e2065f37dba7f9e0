/*
 * Serializable holder of one picture's large-resolution string, which this class only reads and
 * never sets.
 */
package com.aldelin.sgcp.bean;

import java.io.Serializable;

public class MobilePictureInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String largeResolutionPower;

	public String getLargeResolutionPower() {
		return largeResolutionPower;
	}
}
