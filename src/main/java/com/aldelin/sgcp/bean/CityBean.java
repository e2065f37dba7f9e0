/*
 * Each province holds its cities, and each city holds its district names as plain strings.
 */
package com.aldelin.sgcp.bean;

import java.util.List;

/**
 * 省份，及其城市和区县（assets/province.json）
 */
public class CityBean {

	public String name;
	public List<City> city;

	public static class City {
		public String name;
		public List<String> area;
	}

	/** 选择器以此显示省份名称 */
	@Override
	public String toString() {
		return name;
	}
}
