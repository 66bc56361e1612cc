/*
 * Blocks emoji typed or pasted into an Android text field, one code point at a time. A static
 * block fills a set of one-code-point strings from listed code ranges and single code points when
 * the class loads. filter() rejects an insertion by returning an empty replacement when the
 * inserted text equals one of those strings. It returns the source unchanged in every other case.
 */
package com.melrara.wifimaster.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.HashSet;
import java.util.Set;

public class EmojiFilter implements InputFilter {

	/**
	 * Each entry is the UTF-16 string for exactly one code point, so lookups compare whole strings
	 * rather than numbers.
	 */
	private static Set<String> emojiCodes = new HashSet<>();
	static {
		// Some ranges overlap or repeat neighbours, but the set stores each string once, so the
		// order and overlap of these calls do not change the result.
		addCodeRange(emojiCodes, 0x1f601, 0x1f64f);
		addCodeRange(emojiCodes, 0x2702, 0x27b0);
		addCodeRange(emojiCodes, 0x1f680, 0x1f6c0);
		addCode(emojiCodes, 0x24c2);
		addCodeRange(emojiCodes, 0x1f170, 0x1f251);
		addCodeRange(emojiCodes, 0x1f600, 0x1f636);
		addCodeRange(emojiCodes, 0x1f681, 0x1f6c5);
		addCodeRange(emojiCodes, 0x1f30d, 0x1f567);
		addCode(emojiCodes, 0x1f004);
		addCode(emojiCodes, 0x1f0cf);
		addCodeRange(emojiCodes, 0x1f300, 0x1f30d);
		addCodeRange(emojiCodes, 0x1f5fb, 0x1f5ff);
		addCode(emojiCodes, 0xa9);
		addCode(emojiCodes, 0xae);
		addCode(emojiCodes, 0x23);
		addCode(emojiCodes, 0x203c);
		addCode(emojiCodes, 0x2049);
		addCode(emojiCodes, 0x20e3);
		addCode(emojiCodes, 0x2122);
		addCode(emojiCodes, 0x2139);
		addCodeRange(emojiCodes, 0x2194, 0x2199);
		addCodeRange(emojiCodes, 0x21a9, 0x21aa);
		addCodeRange(emojiCodes, 0x231a, 0x231b);
		addCodeRange(emojiCodes, 0x23e9, 0x23ec);
		addCode(emojiCodes, 0x23f0);
		addCode(emojiCodes, 0x23f3);
		addCodeRange(emojiCodes, 0x25aa, 0x25ab);
		addCodeRange(emojiCodes, 0x25fb, 0x25fe);
		addCodeRange(emojiCodes, 0x2600, 0x26fe);
		addCodeRange(emojiCodes, 0x2934, 0x2935);
		addCodeRange(emojiCodes, 0x2b05, 0x2b07);
		addCodeRange(emojiCodes, 0x2b1b, 0x2b1c);
		addCode(emojiCodes, 0x2b50);
		addCode(emojiCodes, 0x2b55);
		addCode(emojiCodes, 0x3030);
		addCode(emojiCodes, 0x303d);
		addCode(emojiCodes, 0x3297);
		addCode(emojiCodes, 0x3299);
	}
	
	/**
	 * Adds every code point from start to end, both ends included; for example 0x231a to 0x231b
	 * adds two entries. A reversed range adds nothing.
	 */
	private static void addCodeRange(Set<String> emojiSet, int start, int end) {
		if (emojiSet == null) {
			return;
		}
		if (start > end) {
			return;
		}

		for (int i = start; i <= end; ++i) {
			// Code points above 0xFFFF become a surrogate pair, so such keys are two chars long
			// and still match only that whole pair.
			String key = new String(new int[] { i }, 0, 1);
			emojiCodes.add(key);
		}
	}
	
	private static void addCode(Set<String> emojiSet, int code) {
        if (emojiSet == null) {
            return;
        }

        String key = new String(new int[] {code}, 0, 1);
        emojiCodes.add(key);
    }

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {

		// The whole source is tested and start and end are ignored, so only an insertion that is
		// exactly one listed code point is dropped; text mixing an emoji with other characters
		// passes through whole.
		String temp = source.toString();
		if (emojiCodes.contains(temp)){
			return "";
		}
		return source;
	}
	
}
