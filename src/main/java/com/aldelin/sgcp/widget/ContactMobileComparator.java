/*
 * Orders contact records by their first-letter key, placing "@" keys before every other key and
 * "#" keys after them; compare casts both arguments and delegates.
 */
package com.aldelin.sgcp.widget;

import com.aldelin.sgcp.bean.platformmsg.ContactMobileManage;

import java.util.Comparator;

public class ContactMobileComparator implements Comparator {
	@Override
	public int compare(Object o1, Object o2) {
		ContactMobileManage contact1 = (ContactMobileManage) o1;
		ContactMobileManage contact2 = (ContactMobileManage) o2;
		return compareSortLetters(contact1, contact2);
	}

	public int compareSortLetters(ContactMobileManage contact1, ContactMobileManage contact2) {
		if (contact1.getFirstZm().equals(contact2.getFirstZm())) {
			return 0;
		} else if (contact1.getFirstZm().equals("@") || contact2.getFirstZm().equals("#")) {
			return -1;
		} else if (contact1.getFirstZm().equals("#") || contact2.getFirstZm().equals("@")) {
			return 1;
		} else {
			return contact1.getFirstZm().compareTo(contact2.getFirstZm());
		}
	}
}
