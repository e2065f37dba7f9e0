/*
 * Holds process-wide mutable static state that other classes read and write directly, such as the
 * logged-in user that AppHelper's lookups depend on and the shared contact list. Nothing here
 * synchronizes access or validates values.
 */
package com.aldelin.sgcp.util;

import com.aldelin.sgcp.bean.GetMsgNum;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.bean.User;
import com.aldelin.sgcp.bean.platformmsg.ContactMobileManage;

import java.util.List;

public class CommonVariable {

	public static int INSTANT_MSG_COUNT;
	
	public static List<ContactMobileManage> CONTACTLIST;

	public static boolean ISLMITORG;

	// 当前登录用户能查看的业务标记
	public static boolean ISLOADFUNCTION = false;

	public static boolean isstate;

	public static GetMsgNum msgNum;

	public static int delayTime = 60000;
	/**
	 * 当前登录用户信息
	 */
	public static User currentUser;

	/**
	 * 切换组织机构时的当前机构，默认为当前登录用户所属机构，可切换
	 */
	public static OrganizationList CURRENTORGLIST;

	 public static String versionType = "cmcc";
	public static String versionTypeNet = "netCmcc";

	public static float DENSITY;
}
