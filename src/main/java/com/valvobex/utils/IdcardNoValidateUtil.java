/*
 * Validates an ID number in three steps: a format regex, a weighted checksum over the first 17
 * digits, then the birth date in characters 6 to 13 parsed by a strict Calendar.
 */
package com.valvobex.utils;

import java.util.Calendar;

/**
 * Checks a Chinese 18-character ID card number: 17 digits, a check character (ISO 7064 MOD 11-2)
 * and a real birth date that is not in the future.
 */
public class IdcardNoValidateUtil {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    public static boolean is18ByteIdCardComplex(String idCard) {
        if (idCard == null || !idCard.matches("^\\d{17}[\\dXx]$")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * WEIGHTS[i];
        }
        // The remainder picks the expected character, so sum % 11 == 2 expects 'X'; a lower-case x
        // is accepted too.
        if (Character.toUpperCase(idCard.charAt(17)) != CHECK_CODES[sum % 11]) {
            return false;
        }
        int year = Integer.parseInt(idCard.substring(6, 10));
        int month = Integer.parseInt(idCard.substring(10, 12));
        int day = Integer.parseInt(idCard.substring(12, 14));
        Calendar birth = Calendar.getInstance();
        // Non-lenient, so an impossible date such as day 30 of month 2 throws in getTimeInMillis()
        // instead of rolling over.
        birth.setLenient(false);
        birth.clear();
        birth.set(year, month - 1, day);
        try {
            birth.getTimeInMillis();
        } catch (IllegalArgumentException e) {
            return false;
        }
        return year >= 1900 && birth.getTimeInMillis() <= System.currentTimeMillis();
    }
}
