package com.selberix.jdbc;

import java.math.BigDecimal;

public class ListUtil {

	/**
	 * Plain decimal text without exponent or trailing zeros: "1.50E2" gives "150", ".5" gives "0.5".
	 */
	public static String canonizeFloatingPointString(String s) {
		// Text that is not a decimal number, such as "NaN", throws NumberFormatException.
		return new BigDecimal(s).stripTrailingZeros().toPlainString();
	}
}
