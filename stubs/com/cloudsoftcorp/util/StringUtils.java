// Stand-in for the console's string helpers.
package com.cloudsoftcorp.util;

public class StringUtils {

	public static String join(Iterable<String> parts, String separator) {
		return String.join(separator, parts);
	}

	/**
	 * Pads text to the length, with leftPad before it while leftPad is not empty, else with rightPad
	 * after it.
	 */
	@Deprecated
	public static String makePaddedString(String text, int length, String leftPad, String rightPad) {
		StringBuilder result = new StringBuilder(text);
		while (result.length() < length && !(leftPad.isEmpty() && rightPad.isEmpty())) {
			if (!leftPad.isEmpty()) result.insert(0, leftPad);
			else result.append(rightPad);
		}
		return result.toString();
	}
}
