/*
 * Checks the validators on ToastUtil. Eighteen-character ID numbers pass with an upper or lower
 * case final X and fail when the check character or the date digits are changed; a
 * fifteen-character number passes, seventeen characters fail, and validateIdCard rejects an empty
 * string. Mobile numbers need eleven digits with an accepted prefix, empty optional input passes,
 * and spaces, hyphens and underscores are not counted as special characters while @ is.
 */
package com.aldelin.sgcp.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ToastUtilTest {

    @Test
    public void idCardNumbersNeedABirthDateAndTheCheckCharacter() {
        assertTrue(ToastUtil.isValidIdCard("11010519491231002X"));
        assertTrue(ToastUtil.isValidIdCard("11010519491231002x"));
        assertTrue(ToastUtil.isValidIdCard("440524188001010014"));
        assertFalse(ToastUtil.isValidIdCard("110105194912310021"));
        assertFalse(ToastUtil.isValidIdCard("110105194913310025"));
        assertTrue(ToastUtil.isValidIdCard("130503670401001"));
        assertFalse(ToastUtil.isValidIdCard("130503671301001"));
        assertFalse(ToastUtil.isValidIdCard("11010519491231002"));
        assertFalse(ToastUtil.validateIdCard(""));
    }

    @Test
    public void mobileNumbersSpecialCharactersAndOptionalInput() {
        assertTrue(ToastUtil.isValidMobile("13912345678"));
        assertFalse(ToastUtil.isValidMobile("12912345678"));
        assertFalse(ToastUtil.isValidMobile("1391234567"));
        assertTrue(ToastUtil.isValidInput(""));
        assertFalse(ToastUtil.isValidInput("0571-1234"));
        assertTrue(ToastUtil.isSpecialCharacter("张三@家"));
        assertFalse(ToastUtil.isSpecialCharacter("东湖社区 3-2 号_楼"));
    }
}
