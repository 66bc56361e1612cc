// Stand-in for the bluefay framework's text helper (com.bluefay.core.TextHelper).
package com.bluefay.core;

public class TextHelper {

	/** true for null and for "" */
	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
