/*
 * Holds one module's display data, its fragment class, its subset and request names and a message
 * count, all filled through setters. The only logic is getMoudle, which turns the stored Class
 * into a Fragment on its first call and caches it. The cache field is transient, so a serialized
 * copy drops it and rebuilds it from mClass on its next call.
 */
package com.aldelin.sgcp.bean;

import android.support.v4.app.Fragment;

import java.io.Serializable;

/**
 * One module entry read from the raw module lists.
 */
public class Moudle implements Serializable {

	private static final long serialVersionUID = 1L;
	private String name;
	private int iconRes;
	private String path;
	private Class<?> mClass;
	private String subsetname;
	private String subsetnum;
	private String mRequestMoudleName;
	private String used;
	private String show;
	private int msgCount;
	/**
	 * Transient, so serialization skips it; it is null in a deserialized copy until getMoudle
	 * runs.
	 */
	private transient Fragment moudle;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIconRes() {
		return iconRes;
	}

	public void setIconRes(int iconRes) {
		this.iconRes = iconRes;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Class<?> getmClass() {
		return mClass;
	}

	public void setClass(Class<?> mClass) {
		this.mClass = mClass;
	}

	public String getSubsetname() {
		return subsetname;
	}

	public void setSubsetname(String subsetname) {
		this.subsetname = subsetname;
	}

	public String getSubsetnum() {
		return subsetnum;
	}

	public void setSubsetnum(String subsetnum) {
		this.subsetnum = subsetnum;
	}

	public String getmRequestMoudleName() {
		return mRequestMoudleName;
	}

	public void setmRequestMoudleName(String mRequestMoudleName) {
		this.mRequestMoudleName = mRequestMoudleName;
	}

	public String getUsed() {
		return used;
	}

	public void setUsed(String used) {
		this.used = used;
	}

	public void setShow(String show) {
		this.show = show;
	}

	public int getMsgCount() {
		return msgCount;
	}

	public void setMsgCount(int msgCount) {
		this.msgCount = msgCount;
	}

	/**
	 * The module's fragment, made from its class on first use and kept for later calls.
	 */
	public Fragment getMoudle() {
		if (moudle == null) {
			try {
				// newInstance needs a public no-argument constructor; with mClass set to some
				// Fragment subclass, the first call creates one instance and later calls return
				// that same instance.
				moudle = (Fragment) mClass.newInstance();
			} catch (Exception e) {
				// Any failure becomes an unchecked exception, whether mClass is null, the class
				// lacks that constructor or it is not a Fragment; moudle stays null, so the next
				// call tries again.
				throw new RuntimeException(e);
			}
		}
		return moudle;
	}
}
