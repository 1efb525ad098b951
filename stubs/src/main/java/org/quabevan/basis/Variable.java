/*
 * Stand-in for the missing org.quabevan.basis library, written here from its callers: a mutable holder
 * and the number checks and formats the price tool uses.
 */
package org.quabevan.basis;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class Variable<T>
{
	/**
	 * True for a whole number with an optional minus sign, such as 12 or -3.
	 */
	public static boolean isInteger(String text)
	{
		return text.matches("-?\\d+");
	}

	/**
	 * True for a plain decimal number, such as 12 or -3.5, without grouping signs.
	 */
	public static boolean isNumber(String text)
	{
		return text.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * Formats with a DecimalFormat pattern, always with ',' for grouping and '.' for decimals.
	 */
	public static String numberFormatString(Number number, String pattern)
	{
		return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(number);
	}

	public T	value;

	public Variable(T value)
	{
		this.value = value;
	}
}
