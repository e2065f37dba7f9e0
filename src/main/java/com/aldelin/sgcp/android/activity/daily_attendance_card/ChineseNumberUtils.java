/*
 * Converts a string of decimal digits into Chinese numerals. It walks the digits left to right and
 * gives each non-zero digit its place unit. Runs of zeros collapse into one 零, and 万 or 亿 is kept
 * even when that digit is zero. Trailing zeros and a leading 一 before 十 are removed at the end.
 */
package com.aldelin.sgcp.android.activity.daily_attendance_card;

public class ChineseNumberUtils {
    /**
     * 12 -> 十二
     * @param number  要转换的数字
     * @return  转好的中文
     */
    public static String toChinese(String number){
        String[] chineseNums = {"零", "一", "二",
                "三", "四", "五", "六", "七","八", "九"} ;
        String[] unit = {"十", "百","千","万","十","百","千","亿","十","百","千"} ;
        // Without this case, "10" would build 一十零 and lose the 零. It would then stay 一十, because
        // the later 一 removal only applies to three-character results.
        if (number.equals("10")) return unit[0] ;
        char[] cNum = number.toCharArray() ;

        StringBuilder builder = new StringBuilder();
        for(int i = 0, length = number.length() ; i < length ; i ++ ) {
            // Subtracting 48 (the code of '0') gives the digit, so the input must contain only
            // ASCII digits to index chineseNums.
            int value = cNum[i] - 48;
            int pos = length - 1 - i;
            if (!(i == length-1 || value == 0)) {//最后一位不需要单位，0一般也不需要单位
                builder.append(chineseNums[value]).append(unit[length - 2 - i]);
            } else if (value == 0 && (pos == 4 || pos == 8)) {// 万、亿位为0时仍需单位
                while (builder.length() > 0 && builder.charAt(builder.length() - 1) == '零') {
                    builder.deleteCharAt(builder.length() - 1);
                }
                if (builder.length() > 0 && builder.charAt(builder.length() - 1) != '亿') {
                    builder.append(unit[pos - 1]);
                }
            } else if (value != 0 || builder.length() == 0 || builder.charAt(builder.length() - 1) != '零') {
                // Appends the last digit, or a zero only when the previous character is not
                // already 零. So 105 gives 一百零五, and 1005 gives 一千零五 rather than 一千零零五.
                builder.append(chineseNums[value]);
            }
        }
        // 去掉末尾的零
        while (builder.length()> 1 && builder.charAt(builder.length() -1 ) == '零' ) {
            builder.deleteCharAt(builder.length()-1);
        }

        // 首位是一 去掉一
        if (builder.length() == 3 && builder.charAt(0 ) == '一' && builder.charAt(1) == '十') {
            // For example, 12 builds 一十二 and is shortened here to 十二.
            builder.deleteCharAt(0);
        }

        return builder.toString() ;
    }

}
