package com.aldelin.sgcp.widget;

import com.aldelin.sgcp.bean.platformmsg.ContactMobileManage;

import java.util.Comparator;

public class ContactMobileComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		ContactMobileManage mCon1 = (ContactMobileManage) o1;
		ContactMobileManage mCon2 = (ContactMobileManage) o2;
		return compareSortLetters(mCon1, mCon2);
	}

	public int compareSortLetters(ContactMobileManage mCon1, ContactMobileManage mCon2) {
		// "@" always sorts first and "#" always sorts last. All other letters use String ordering.
		if (mCon1.getFirstZm().equals(mCon2.getFirstZm())) {
			return 0;
		} else if (mCon1.getFirstZm().equals("@") || mCon2.getFirstZm().equals("#")) {
			return -1;
		} else if (mCon1.getFirstZm().equals("#") || mCon2.getFirstZm().equals("@")) {
			return 1;
		} else {
			return mCon1.getFirstZm().compareTo(mCon2.getFirstZm());
		}
	}
}
