/*
 * Produces an initial-letter sort key for titles and singers through pinyin4j, so Chinese and
 * Latin text can be compared as plain lower-case strings.
 */
package com.brirebex.musicclient;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class PinyinComparator {

	public static class PinyinUtils {

		/**
		 * The sort key of a title or singer: each Chinese character becomes the first letter of its
		 * (first) pinyin reading, every other character is kept in lower case. "周杰伦 Jay" gives
		 * "zjl jay".
		 */
		public static String converterToFirstSpell(String text) {
			// Lower case without tone marks, so the first character of a reading is always a plain
			// letter.
			HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
			format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
			format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			StringBuilder sb = new StringBuilder();
			// text must not be null; an empty string gives an empty key.
			for (char c : text.toCharArray()) {
				String[] pinyin = null;
				try {
					// Returns null for characters with no pinyin reading, such as Latin letters,
					// digits and spaces.
					pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
				} catch (BadHanyuPinyinOutputFormatCombination e) {
					// On a format error pinyin stays null, so the character falls through to the
					// lower-case branch.
					e.printStackTrace();
				}
				if (pinyin != null && pinyin.length > 0) {
					sb.append(pinyin[0].charAt(0));
				} else {
					sb.append(Character.toLowerCase(c));
				}
			}
			return sb.toString();
		}
	}
}
