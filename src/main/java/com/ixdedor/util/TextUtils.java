package com.ixdedor.util;

import java.util.List;

public class TextUtils {
	private static Logger logger = Logger.getLogger("TextUtils");

	/***********************************************************************
	 * Replace
	 **********************************************************************/

	/**
	 * Replaces all instances where the hash of the character equals the
	 * replaceThisHash with withThis.
	 * 
	 * @param str
	 * @param replaceThisHash
	 * @param withThis
	 */
	public static String replace(String str, int replaceThisHash, String withThis) {
		if (str != null) {
			Character c;
			String lowStr;
			String highStr;
			for (int i = 0; i < str.length(); i++) {
				c = new Character(str.charAt(i));
				// Character.hashCode is the char value, so replaceThisHash is a char code: 32
				// matches a space.
				if (c.hashCode() == replaceThisHash) {
					lowStr = str.substring(0, i);
					highStr = str.substring(i + 1);
					str = lowStr + withThis + highStr;
					i = str.length() - highStr.length() - 1;
				}
			}
		}
		return str;
	}

	public static String replace(String str, String replaceThis, String withThis) {
		return replace(str, replaceThis, withThis, false, false, false);
	}

	public static String replaceFirst(String str, String replaceThis,
			String withThis) {
		return replace(str, replaceThis, withThis, true, false, false);
	}

	public static String replaceLast(String str, String replaceThis,
			String withThis) {
		return replace(str, replaceThis, withThis, false, true, false);
	}

	public static String remove(String str, String removeThis) {
		return replace(str, removeThis, "");
	}
	
	public static String removeSpaces(String str) {
		return replace(str, " ", "");
	}

	/**
	 * Replaces occurrences of replaceThis in str with withThis: only the first
	 * or only the last one if requested, otherwise all of them. When recursive,
	 * the search restarts from the beginning after each replacement.
	 * 
	 * @param str
	 * @param replaceThis
	 * @param withThis
	 */
	public static String replace(String str, String replaceThis,
			String withThis, boolean firstOnly, boolean lastOnly,
			boolean recursive) {
		// Any null argument returns str unchanged.
		if (replaceThis == null || withThis == null || str == null)
			return str;
		int index = 0;
		String lowStr;
		String highStr;
		// If both flags are set, lastOnly decides where the single replacement happens.
		if (lastOnly)
			index = str.lastIndexOf(replaceThis);
		else
			index = str.indexOf(replaceThis, index);
		while (index != -1) {
			lowStr = str.substring(0, index);
			highStr = str.substring(replaceThis.length() + index);
			str = lowStr + withThis + highStr;
			if (firstOnly || lastOnly) {
				return str;
			}
			if (recursive) {
				// Restarting from 0 also catches matches formed by a replacement: removing "ab"
				// from "aabb" this way gives "", not "ab".
				index = str.indexOf(replaceThis);
			} else {
				// The search resumes after the inserted text, so that text is never rescanned:
				// replacing "a" with "ba" in "aa" gives "baba".
				index = str.indexOf(replaceThis, withThis.length() + index);
			}
		}
		return str;
	}

	/**********************************************************************
	 * Get Strings Between Delims
	 **********************************************************************/

	// Finds the first string between two delims (exclusive).
	public static String getFirstStringBetweenDelims(String str, String delim1) {
		return getFirstStringBetweenDelims(str, delim1, delim1, false);
	}

	// Finds the first string between 2 delims (exclusive). Returns null if not
	// present.
	public static String getFirstStringBetweenDelims(String str,
			String delim1, String delim2) {
		return getFirstStringBetweenDelims(str, delim1, delim2, false);
	}

	// Finds the first string between 2 delims (exclusive) with the option of
	// having case insensitive delims. Returns null if not present.
	public static String getFirstStringBetweenDelims(String str,
			String delim1, String delim2, boolean ignoreCase) {
		return getFirstStringBetweenDelims(str, delim1, delim2, ignoreCase, 0);
	}

	// Finds the first string between 2 delims (exclusive) with the option of
	// having case insensitive delims and a start index. Returns null if not
	// present.
	public static String getFirstStringBetweenDelims(String str,
			String delim1, String delim2, boolean ignoreCase, int startIndex) {
		String result = null;
		// startIndex must lie within str. The search and the result are both relative to that
		// point.
		String s = str.substring(startIndex);
		int index1 = s.indexOf(delim1);
		if (ignoreCase)
			index1 = indexOfIgnoreCase(s, delim1);
		int delim1Len = delim1.length();
		if (index1 < 0) {
			// No first delim found
			result = null;
		} else {
			// First delim found
			int index2 = s.indexOf(delim2, index1 + delim1Len);
			if (ignoreCase)
				index2 = indexOfIgnoreCase(s, delim2, index1 + delim1Len);
			// index2 is either -1 or beyond index1, so this test only catches a missing closing
			// delim.
			if (index2 > index1) {
				// Pair found
				result = s.substring(index1 + delim1Len, index2);
			} else {
				// Second delim not found
				result = null;
			}
		}
		return result;
	}

	// Return all the strings that are found between 2 given delims.
	// The order of the list is from first to last string found.
	public static List<String> getStringsBetweenDelims(String str, String delim1,
			String delim2, boolean ignoreCase) {
		List<String> result = new MyList<String>();
		String current = getFirstStringBetweenDelims(str, delim1, delim2,
				ignoreCase);
		int index = 0;
		while (current != null) {
			result.add(current);
			// continue searching after the string just found
			int start = ignoreCase ? indexOfIgnoreCase(str, delim1, index)
					: str.indexOf(delim1, index);
			// index lands just past the closing delim of the pair just found. "<a><b>" with "<" and ">"
			// yields "a", then resumes at 3 and yields "b".
			index = start + delim1.length() + current.length() + delim2.length();
			current = getFirstStringBetweenDelims(str, delim1, delim2,
					ignoreCase, index);
		}
		return result;
	}

	// Finds the last string between two delims (exclusive).
	public static String getLastStringBetweenDelims(String str, String delim) {
		return getLastStringBetweenDelims(str, delim, delim);
	}

	// Finds the last string between two delims (exclusive). Returns null if
	// not present.
	public static String getLastStringBetweenDelims(String str,
			String delim1, String delim2) {
		String s = null;
		int index1;
		int index2;
		// A null delim2 takes the text from the last delim1 to the end of the string.
		if (delim2 == null) {
			index2 = str.length();
		} else {
			index2 = str.lastIndexOf(delim2);
		}
		if (index2 == -1)
			return s;
		// delim1 is sought only before the last delim2: "x[a]y[b]z" gives "b".
		index1 = str.substring(0, index2).lastIndexOf(delim1);
		if (index1 == -1)
			return s;
		int delim1Len = delim1.length();
		s = str.substring(index1 + delim1Len, index2);
		return s;
	}

	/**********************************************************************
	 * Contains
	 **********************************************************************/

	// As per String.indexOf, except ignores case. Returns -1 if not present.
	public static int indexOfIgnoreCase(String str, String delim) {
		// A null str throws here, while the three-argument version returns -1.
		int normalIndex = str.indexOf(delim);
		int ignoreIndex = str.toUpperCase().indexOf(delim.toUpperCase());
		if (normalIndex >= ignoreIndex || normalIndex <= -1)
			normalIndex = ignoreIndex;
		return normalIndex;
	}

	public static boolean containsIgnoreCase(String str, String delim) {
		return (indexOfIgnoreCase(str, delim) != -1);
	}

	/**********************************************************************
	 * Indexes
	 **********************************************************************/

	// As per String.indexOf, except ignores case. Returns -1 if not present.
	public static int indexOfIgnoreCase(String str, String delim, int startPos) {
		if (str == null)
			return -1;
		int normalIndex = str.indexOf(delim, startPos);
		int ignoreIndex = str.toUpperCase()
				.indexOf(delim.toUpperCase(), startPos);
		if (normalIndex >= ignoreIndex || normalIndex <= -1)
			normalIndex = ignoreIndex;
		return normalIndex;
	}

	public static boolean startsWithIgnoreCase(String str, String start) {
		return str.toLowerCase().startsWith(start.toLowerCase());
	}

	/**********************************************************************
	 * HTML Methods
	 **********************************************************************/

	/**
	 * Truncates a string to the set length inserting "..." Basically, this just
	 * makes sure that the break point is before or at the next whitewspace
	 * before the supplied limit
	 */
	public static String truncate(String string, int length) {
		return truncate(string, length, "...");
	}

	/**
	 * Truncates a string to the set length inserting a supplied suffix,
	 * breaking at the last space before the limit if there is one.
	 */
	public static String truncate(String string, int length, String endString) {
		if (string == null || string.equals(""))
			return string;
		if (string.length() <= length)
			return string;
		int endLength = endString.length();
		// If the suffix doesn't fit in the length then return the string as is
		if (length < endLength)
			return string;
		int i = length - endLength;
		// See if there will be a index out of bounds before we try
		try {
			// This throws when the string is shorter than length minus the suffix, and such a
			// string is returned unchanged.
			string.substring(0, i);
		} catch (IndexOutOfBoundsException e) {
			// Return the string if the index is out of bounds
			return string;
		} catch (NullPointerException e) {
			return endString;
		}
		String tmpStr = string.substring(0, length - endLength);
		// Cuts at the last space within the limit, or at the limit itself if there is none:
		// truncate("hello world", 10) gives "hello...".
		int lastSpace = tmpStr.lastIndexOf(' ');
		if (lastSpace == -1)
			lastSpace = tmpStr.length();
		// Truncate at the break point
		tmpStr = tmpStr.substring(0, lastSpace);
		// add the usual bit
		return tmpStr + endString;
	}

	/**
	 * This method allows you to truncate a string with html components in it
	 * such that the result will have the correct length
	 */
	public static String truncateHTML(String string, int length) {
		if (string == null || string.equals(""))
			return string;
		try {
			// Remove br
			string = replace(string, "<br>", "");
			string = replace(string, "<br/>", "");
			// Keep track of html tags omitted
			int startTag = string.indexOf("<");
			// Tags don't count toward length. Each one adds its own size, so "<b>" raises the
			// allowed length by 3.
			int newLength = length;
			int infCheck = 0;
			while (startTag != -1) {
				int endTag = string.indexOf(">", startTag);
				// More than 5000 tags, or a "<" with no ">", throws, and the catch falls back to
				// plain truncate.
				if (infCheck++ > 5000 || endTag == -1)
					throw new Exception(
							"Couldn't strip this: truncateHTML(" + string
									+ "," + length + ")");
				newLength += endTag - startTag + 1;
				startTag = string.indexOf("<", endTag + 1);
				// Check if the next tag would push us over
				if (startTag > newLength)
					break;
			}
			String result = truncate(string, newLength);
			// Take care of going over an anchor
			int lastAnchor = result.lastIndexOf("<a");
			int lastAnchorClose = result.lastIndexOf("</a>");
			// An anchor opened after the last "</a>" is still open in the result and gets closed.
			// If its ">" was cut off, the text is cut again before that tag.
			if (lastAnchor == -1 || lastAnchor <= lastAnchorClose)
				return result;
			int closea = result.indexOf(">", lastAnchor);
			if (closea == -1)
				return truncate(string, lastAnchor + 1);
			return result + "</a>...";
		} catch (Exception e) {
			// Show error
			e.printStackTrace();
			// Retreat to just truncating html
			return truncate(string, length);
		}
	}

	/**
	 * This makes sure that the string is no longer than num. It will not
	 * remove any text if the string is less than num.
	 */
	public static String chop(String str, int num) {
		if (str == null) {
			str = null;
		} else if (str.length() > num) {
			// A negative num throws StringIndexOutOfBoundsException; null is returned as is.
			str = str.substring(0, num);
		}
		return str;
	}

	/**
	 * Logs each character of a string together with its hash code
	 */
	public static void printChars(String str) {
		printChars(str, 0, 0);
	}

	public static void printChars(String str, int indexStart, int indexEnd) {
		indexStart = Math.max(indexStart, 0);
		str = str.substring(indexStart,
				(indexEnd <= indexStart) ? str.length() : Math.max(0,
						Math.min(indexEnd, str.length())));
		logger.info("printChars: Breaking down string: " + str);
		Character c;
		for (int i = 0; i < str.length(); i++) {
			c = new Character(str.charAt(i));
			logger.info("printChars: Char[" + i + "]: " + c + " ("
					+ c.hashCode() + ")");
		}
	}

	/***********************************************************************
	 * stripHTML
	 **********************************************************************/

	// Removes common html tags, turning block tags into line breaks.
	public static String stripHTML(String html) {
		String s;
		try {
			// A null html throws inside the try, so it is logged and null is returned.
			s = removeTag(new String(html), "html", "", "");
			s = removeTag(s, "p", "", "\n\n");
			s = removeTag(s, "div", "", "\n\n");
			s = removeTag(s, "ul", "", "\n");
			s = removeTag(s, "li", "\n*", "");
			s = removeTag(s, "a", "", "");
			s = removeTag(s, "sup", "", "");
			s = removeTag(s, "strong", "", "");
		} catch (Exception e) {
			logger.warn("Error decoding this html: " + html);
			logger.error(e.getMessage(), e);
			s = html;
		}
		return s;
	}

	private static String removeTag(String str, String tag,
			String replaceOpenWith, String replaceCloseWith) {
		String result = str;
		String openingTag;

		// Each pass removes every copy of one exact opening tag plus all closing tags. The loop
		// ends when no "<tag" is left or one is unclosed.
		while (result.contains("<" + tag)) {
			String attributes = TextUtils.getFirstStringBetweenDelims(result,
					"<" + tag, ">");
			// an unclosed tag can't be removed
			if (attributes == null)
				break;
			openingTag = "<" + tag + attributes + ">";
			result = replace(result, openingTag, replaceOpenWith);
			result = replace(result, "</" + tag + ">", replaceCloseWith);
		}

		return result;
	}

	/***********************************************************************
	 * equals
	 **********************************************************************/

	public static boolean equals(CharSequence a, CharSequence b) {
		// Compares text, so a StringBuilder and a String with the same characters are equal; two
		// nulls are also equal.
		return ((a == null && b == null) || (a != null && b != null && a
				.toString().equals(b.toString())));
	}

	public static boolean equalsIgnoreCase(CharSequence a, CharSequence b) {
		if (a == null || b == null)
			return equals(a, b);
		return equals(a.toString().toUpperCase(), b.toString().toUpperCase());
	}

	public static boolean equalsIgnoreCase(Object a, Object b) {
		return TextUtils.equalsIgnoreCaseReal(a, b);
	}

	public static boolean equalsIgnoreCaseReal(Object a, Object b) {
		 boolean result;
		 // The same reference, both null included, is equal; exactly one null is not.
		 if (a == b)
			 return true;
		 boolean aNull = (a == null);
		 boolean bNull = (b == null);
		 result = (aNull || bNull);
		 if (result)
			 return false;
		 String aStr = a.toString();
		 String bStr = b.toString();
		 // aStr and bStr are Strings, so this resolves to the CharSequence overload, not back to
		 // the Object one.
		 result = equalsIgnoreCase(aStr, bStr);
		 return result;
	}

	/***********************************************************************
	 * count
	 **********************************************************************/

	public static int count(String src, String token) {
		if (GenUtils.isBlank(src))
			return 0;
		int result = 0;
		String current = new String(src);
		int index;
		// Counts non-overlapping matches: "aa" occurs once in "aaa".
		while (current.contains(token)) {
			result++;
			index = current.indexOf(token);
			current = current.substring(token.length() + index);
		}
		return result;
	}

	/***********************************************************************
	 * capitalise
	 **********************************************************************/

	public static CharSequence capitalise(String txt) {
		// Words are split on single spaces. An empty string, or an empty word from a leading or
		// doubled space, throws StringIndexOutOfBoundsException.
		if (txt.contains(" ")) {
			return capitalise(txt.split(" "));
		}
		return txt.substring(0, 1).toUpperCase() + txt.substring(1);
	}

	public static CharSequence capitalise(String[] txt) {
		StringBuilder result = new StringBuilder();
		String s;
		for (int i = 0; i < txt.length; i++) {
			s = txt[i];
			result.append(capitalise(s));
			result.append(" ");
		}
		return result.toString().trim();
	}

	/***********************************************************************
	 * reverse
	 **********************************************************************/

	public static String reverse(String str) {
		StringBuilder r = new StringBuilder(str);
		return r.reverse().toString();
	}

	/***********************************************************************
	 * Length
	 **********************************************************************/

	// Same as str.length() but without exceptions
	public static int length(String str) {
		// A null string counts as length 0.
		return ((str == null || str.equals("")) ? 0 : str.length());
	}

}
