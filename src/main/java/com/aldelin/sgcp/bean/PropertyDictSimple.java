package com.aldelin.sgcp.bean;

/**
 * A dictionary entry as the pickers hand it on: the same fields as PropertyDict.
 */
public class PropertyDictSimple extends PropertyDict {

	private static final long serialVersionUID = 1L;
}
