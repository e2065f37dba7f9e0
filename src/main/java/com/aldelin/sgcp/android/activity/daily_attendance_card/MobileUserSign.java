/*
 * Holds one user's daily attendance sign record: the first and last sign times with their
 * addresses and positions, the organization, the shift, the work start, end and hours, and the
 * sign state. The user is stored as a User object but can also be set and read by id alone through
 * setUserId and getUserId. All other members are plain field accessors.
 */
package com.aldelin.sgcp.android.activity.daily_attendance_card;

import com.aldelin.sgcp.bean.BaseDomain;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.User;

import java.util.Date;

public class MobileUserSign extends BaseDomain{

	private User user;
	private String dayseq;
	private String firstAddress;
	private String firstPosition;
	private Date firstTime;
	private String lastAddress;
	private String lastPosition;
	private Date lastTime;
	private Organization org;
	private String weekDay;
	private String workHours;
	private String workEnd;
	private String workStart;
	/**
	 * Only a setter exists for this field, so the value can be written but never read back through
	 * this class.
	 */
	private String signStateName;
	/**
	 * These string forms are stored separately from firstTime and lastTime, and nothing here keeps
	 * the two in step.
	 */
	private String firstTimeString;
	private String lastTimeString;
	private Integer signState;
	private String lastDaySeq;
	private Long shiftId;
	private Long shiftType;

	/** 用户 */
	public User getUser() {
		return user;
	}

	/**
	 * Creates a User only if none is present yet and stores the id as text; a null argument
	 * becomes the string "null", because String.valueOf(Object) handles null that way.
	 */
	public void setUserId(Long userId) {
		if (this.user == null) {
			this.user = new User();
		}
		this.user.setId(String.valueOf(userId));
	}

	public String getWorkHours() {
		return workHours;
	}

	public void setWorkHours(String workHours) {
		this.workHours = workHours;
	}

	public String getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(String weekDay) {
		this.weekDay = weekDay;
	}

	public String getWorkStart() {
		return this.workStart;
	}

	public void setWorkStart(String workStart) {
		this.workStart = workStart;
	}

	public String getWorkEnd() {
		return this.workEnd;
	}

	public void setWorkEnd(String workEnd) {
		this.workEnd = workEnd;
	}

	/**
	 * Returns null when no User has been set; unlike setUserId, it never creates one, and it
	 * returns the id as a String rather than a Long.
	 */
	public String getUserId() {
		return this.user == null ? null : this.user.getId();
	}

	/**
	 * Replaces the whole User object, so any id stored earlier through setUserId is dropped.
	 */
	public void setUser(User user) {
		this.user = user;
	}

	public String getDayseq() {
		return this.dayseq;
	}

	public void setDayseq(String dayseq) {
		this.dayseq = dayseq;
	}

	public String getFirstPosition() {
		return this.firstPosition;
	}

	public void setFirstPosition(String firstPosition) {
		this.firstPosition = firstPosition;
	}

	public String getFirstAddress() {
		return this.firstAddress;
	}

	public void setFirstAddress(String firstAddress) {
		this.firstAddress = firstAddress;
	}

	public Date getFirstTime() {
		return this.firstTime;
	}

	public void setFirstTime(Date firstTime) {
		this.firstTime = firstTime;
	}

	public String getLastPosition() {
		return this.lastPosition;
	}

	public void setLastPosition(String lastPosition) {
		this.lastPosition = lastPosition;
	}

	public String getLastAddress() {
		return this.lastAddress;
	}

	public void setLastAddress(String lastAddress) {
		this.lastAddress = lastAddress;
	}

	public Date getLastTime() {
		return this.lastTime;
	}

	public void setLastTime(Date lastTime) {
		this.lastTime = lastTime;
	}

	public Organization getOrg() {
		return org;
	}

	public void setOrg(Organization org) {
		this.org = org;
	}

	public void setSignStateName(String signStateName) {
		this.signStateName = signStateName;
	}

	public Integer getSignState() {
		return signState;
	}

	public void setSignState(Integer signState) {
		this.signState = signState;
	}

	public String getLastDaySeq() {
		return lastDaySeq;
	}

	public void setLastDaySeq(String lastDaySeq) {
		this.lastDaySeq = lastDaySeq;
	}

	public Long getShiftId() {
		return shiftId;
	}

	public void setShiftId(Long shiftId) {
		this.shiftId = shiftId;
	}

	public Long getShiftType() {
		return shiftType;
	}

	public void setShiftType(Long shiftType) {
		this.shiftType = shiftType;
	}

	public String getFirstTimeString() {
		return firstTimeString;
	}

	public void setFirstTimeString(String firstTimeString) {
		this.firstTimeString = firstTimeString;
	}

	public String getLastTimeString() {
		return lastTimeString;
	}

	public void setLastTimeString(String lastTimeString) {
		this.lastTimeString = lastTimeString;
	}

}
