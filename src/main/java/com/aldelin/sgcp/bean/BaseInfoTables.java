package com.aldelin.sgcp.bean;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The kinds of base-information records a service can be given to: each main type with its sub-types
 * (in display order) and the display name of every type key.
 */
public class BaseInfoTables {

	public static final Map<String, Map<String, String>> keyTablesMaps = new HashMap<String, Map<String, String>>();
	private static final Map<String, String> displayNames = new HashMap<String, String>();

	static {
		add("IMPORTANTPERSONNEL", "重点人员");
		add("CIVIL", "民政对象");
		add("BIRTH", "计生对象");
		add("UNEMPLOY", "失业人员");
		add("idleYouth", "闲散青少年");
		add("actualCompany", "实有单位");
		add("doubleNew", "两新组织");
		add("IMPORTANTPLACE", "重点场所");
		add("ACTUALHOUSE", "实有房屋");
	}

	private static void add(String type, String displayName) {
		Map<String, String> tables = new LinkedHashMap<String, String>();
		tables.put(type, displayName);
		keyTablesMaps.put(type, tables);
		displayNames.put(type, displayName);
	}

	/** The display name of a type key. */
	public static String getTypeDisplayNames(String key) {
		return displayNames.get(key);
	}
}
