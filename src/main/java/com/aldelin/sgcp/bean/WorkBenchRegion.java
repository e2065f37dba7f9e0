package com.aldelin.sgcp.bean;

import java.util.List;

/**
 * One titled region of the workbench with the modules listed under it.
 */
public class WorkBenchRegion {

	private String mName;
	private int mIconRes;
	private List<Moudle> mMoudles;

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public int getmIconRes() {
		return mIconRes;
	}

	public void setmIconRes(int mIconRes) {
		this.mIconRes = mIconRes;
	}

	public List<Moudle> getmMoudles() {
		return mMoudles;
	}

	public void setmMoudles(List<Moudle> mMoudles) {
		this.mMoudles = mMoudles;
	}
}
