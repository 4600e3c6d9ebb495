/*
 * Provides number helpers: one scales a long to a given count of decimal digits, and the others
 * count decimal places or detect integer types.
 */
package com.jalnedex.edgehvac.core.utils;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NumberUtils {

    public static long fixLength(long value, int fixLen) {
        double pow;
        // Counts digits through log10, e.g. 123 gives (int) 2.09 + 1 = 3. With fixLen 5, exp is 2
        // and the result is 12300; with fixLen 2, exp is -1 and 123 / 10.0 truncates to 12.
        int digitCount = (int) Math.log10(value) + 1;
        int exp = fixLen - digitCount;
        if (exp > 0) {
            pow = Math.pow(10, exp);
        } else if (exp < 0) {
            pow = Math.pow(10, Math.abs(exp));
            pow = value / pow;
            return (long) pow;
        } else {
            return value;
        }
        return (long) (value * pow);
    }

    public static int numberOfPlace(Number number) {
        if (isIntNumber(number)) {
            return 0;
        }
        // Integer types were handled above; other values go through String.valueOf into a
        // BigDecimal. Stripping trailing zeros means 1.50 gives "1.5", so 1 place, and 2.0 gives
        // "2", so 0 places.
        BigDecimal bigDecimal = number instanceof BigDecimal ? (BigDecimal) number : new BigDecimal(String.valueOf(number));
        String snum = bigDecimal.stripTrailingZeros().toPlainString();
        int index = snum.indexOf(".");
        return index < 0 ? 0 : snum.length() - index - 1;

    }

    public static boolean isIntNumber(Number number) {
        return number instanceof Integer || number instanceof Long || number instanceof Byte || number instanceof Short || number instanceof BigInteger;
    }

}
