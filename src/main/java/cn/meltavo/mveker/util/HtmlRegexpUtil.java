/*
 * Turns HTML into a short plain-text line by dropping tags, collapsing whitespace and cutting to a
 * maximum length.
 */
package cn.meltavo.mveker.util;

import java.util.regex.Pattern;

/**
 * HTML 文本处理：去掉标签，得到可用作分享标题、摘要的纯文本。
 */
public class HtmlRegexpUtil {

	private static final Pattern TAG = Pattern.compile("<[^>]*>");
	private static final Pattern SPACE = Pattern.compile("(&nbsp;|\\s)+");

	/**
	 * 去掉 html 标签，把空白合成一个空格，最多保留 length 个字符；html 为 null 时返回 ""。
	 */
	public static String getNoHTMLString(String html, int length) {
		if (html == null) {
			return "";
		}
		String text = TAG.matcher(html).replaceAll("");
		// Runs of spaces, newlines and &nbsp; become one space, so "a&nbsp;&nbsp; b" becomes "a
		// b".
		text = SPACE.matcher(text).replaceAll(" ").trim();
		if (text.length() > length) {
			text = text.substring(0, length);
		}
		return text;
	}
}
