/*
 * Bundles the data of one home page: a statistics summary, two paged job-content lists, two paged
 * issue lists and a list of enabled pictures. It offers getters only, so each part is filled from
 * outside and stays null if never filled.
 */
package com.aldelin.sgcp.bean;

import com.aldelin.sgcp.bean.issue.Issue;

import java.io.Serializable;
import java.util.List;

public class NewHomePageInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private StatisticsBaseInfoAddCountVo gridInfoStatistics;
	private GridPage<JobContent> workList;
	private GridPage<JobContent> informatizationList;
	private GridPage<Issue> needDoIssuePage;
	private GridPage<Issue> publicltyCassIssues;
	/**
	 * Null rather than empty when no picture list was filled.
	 */
	private List<MobilePictureInfo> enablePicture;

	public StatisticsBaseInfoAddCountVo getGridInfoStatistics() {
		return gridInfoStatistics;
	}

	public GridPage<JobContent> getWorkList() {
		return workList;
	}

	public GridPage<JobContent> getInformatizationList() {
		return informatizationList;
	}

	public GridPage<Issue> getNeedDoIssuePage() {
		return needDoIssuePage;
	}

	public GridPage<Issue> getPublicltyCassIssues() {
		return publicltyCassIssues;
	}

	public List<MobilePictureInfo> getEnablePicture() {
		return enablePicture;
	}
}
