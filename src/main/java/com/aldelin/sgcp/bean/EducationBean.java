/*
 * Each category lists its sub-entries as Sub objects that carry only a name.
 */
package com.aldelin.sgcp.bean;

import java.util.List;

/**
 * 学历类别，及其下的学历（assets/education.json）
 */
public class EducationBean {

	public String name;
	public List<Sub> sub;

	public static class Sub {
		public String name;
	}

	/** 选择器以此显示类别名称 */
	@Override
	public String toString() {
		return name;
	}
}
