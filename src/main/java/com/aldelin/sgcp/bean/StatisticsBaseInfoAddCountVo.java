/*
 * Holds one statistics row for an organization: its id, parent id and level, a statistics type,
 * and counts of all, this month's and today's additions, plus counts of houses, people and
 * rentals.
 */
package com.aldelin.sgcp.bean;

import java.io.Serializable;

public class StatisticsBaseInfoAddCountVo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private String parentId;
	/**
	 * A primitive int, so a missing level reads as 0, unlike the boxed counts below.
	 */
	private int orgLevel;
	private String statisticsType;
	/**
	 * Counts are Integer, not int, so an absent count stays null; unboxing such a value into an
	 * int throws NullPointerException instead of giving 0.
	 */
	private Integer allCount;
	private Integer thisMonthCount;
	private Integer todayAddCount;
	private Integer houseCount;
	private Integer peopleCount;
	private Integer householdStaffCount;
	private Integer floatingPopulationCount;
	private Integer rentalHouseCount;
	private Integer rentalPeopleCount;

	public String getId() {
		return id;
	}

	public String getParentId() {
		return parentId;
	}

	public int getOrgLevel() {
		return orgLevel;
	}

	public String getStatisticsType() {
		return statisticsType;
	}

	public Integer getAllCount() {
		return allCount;
	}

	public Integer getThisMonthCount() {
		return thisMonthCount;
	}

	public Integer getTodayAddCount() {
		return todayAddCount;
	}

	public Integer getHouseCount() {
		return houseCount;
	}

	public Integer getPeopleCount() {
		return peopleCount;
	}

	public Integer getHouseholdStaffCount() {
		return householdStaffCount;
	}

	public Integer getFloatingPopulationCount() {
		return floatingPopulationCount;
	}

	public Integer getRentalHouseCount() {
		return rentalHouseCount;
	}

	public Integer getRentalPeopleCount() {
		return rentalPeopleCount;
	}
}
