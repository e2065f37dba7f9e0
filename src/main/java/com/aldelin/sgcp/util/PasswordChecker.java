/*
 * Rates a password by sorting each of its characters into one of three classes.
 */
package com.aldelin.sgcp.util;

/**
 * 密码强度检查
 */
public class PasswordChecker {

	/**
	 * 字母、数字、特殊字符中至少包含两种时为强密码
	 */
	public static boolean isStrong(String password) {
		boolean hasLetter = false;
		boolean hasDigit = false;
		boolean hasSpecial = false;
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			// Only ASCII letters count here; a CJK or accented letter counts as special.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
				hasLetter = true;
			} else if (c >= '0' && c <= '9') {
				hasDigit = true;
			} else {
				hasSpecial = true;
			}
		}
		// "abc123" gives 2 and returns true; "abcdef" or an empty string gives less than 2 and
		// returns false.
		int kinds = (hasLetter ? 1 : 0) + (hasDigit ? 1 : 0) + (hasSpecial ? 1 : 0);
		return kinds >= 2;
	}
}
