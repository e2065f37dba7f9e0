/*
 * Holds shared widget constants: a public folder name string and a private delay value.
 */
package com.aldelin.sgcp.widget;

/**
 * 提供widget的常量类
 */
public class WidgetConstants {

	public static String openFolderName = "OpenFolder";
	private static int defaultDelay = 300;
}
