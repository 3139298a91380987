package cn.meltavo.mveker.comp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.vo.Product;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductWebViewClient extends WebViewClient {
	private Context context;
	private Product item;
	private int imgW, imgH;

	public ProductWebViewClient(Context context, Product item) {
		this.context = context;
		this.item = item;

		this.imgW = App.getMetrics(context).widthPixels;
		this.imgH = App.getMetrics(context).heightPixels;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// The method always returns true, so the WebView never navigates by itself. URLs other
		// than dial links are loaded explicitly, and this one literal URL is dropped.
		if (!url.equals("file:///android_asset/html/null")) {
			if (url.contains("file://telephone_android_")) {
				String phone = url.replace("file://telephone_android_", "");

				Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ phone));
				context.startActivity(it);
			} else if (url.startsWith("tel:")) {
				String moblie = url.replace("tel:", "");
				// A 10-digit number gets a leading 1; for example, "tel:0123456789" dials
				// 10123456789.
				if (moblie != null && moblie.length() == 10) {
					moblie = 1 + moblie;
				}
				Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ moblie));
				context.startActivity(it);
			} else {
				view.loadUrl(url);
			}
		}

		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// This also runs for pages loaded through view.loadUrl above, so the description is
		// injected again on each finished page.
		initMagazineContent(view);
		super.onPageFinished(view, url);
	}

	private String replaceString(String s, boolean isContent) {
		if (isContent) {
			// 取出图片标签
			String regxp = "<\\s*img\\s+([^>]*)\\s*>";
			Pattern pattern1 = Pattern.compile(regxp);
			Matcher matcher1 = pattern1.matcher(s);
			StringBuffer sb1 = new StringBuffer();
			ArrayList<String> imageTagList = new ArrayList<String>();
			String tmpStr;
			int imageIndex = 0;

			while (matcher1.find()) {
				tmpStr = matcher1.group();
				matcher1.appendReplacement(sb1, "magazine_image_tag"
						+ imageIndex + "_");
				imageTagList.add(tmpStr);
				imageIndex++;
			}
			matcher1.appendTail(sb1);
			String s2 = sb1.toString();

			// 取出所有tag
			ArrayList<String> tagList = new ArrayList<String>();
			// The remaining tags get the same treatment. Placeholder digits can match the number
			// pattern, but with fewer than 7 digits they are written back unchanged.
			String expression0 = "<([^>]*)>";
			Pattern pattern0 = Pattern.compile(expression0);
			Matcher matcher0 = pattern0.matcher(s2);
			StringBuffer sb0 = new StringBuffer();
			int tagIndex = 0;
			while (matcher0.find()) {
				tmpStr = matcher0.group();
				matcher0.appendReplacement(sb0, "magazine_all_tag" + tagIndex + "_");
				tagList.add(tmpStr);
				tagIndex++;
			}

			matcher0.appendTail(sb0);
			s = sb0.toString().replace("'", "\"").replace("<p>", "")
					.replace("<p/>", "").replace("</p>", "").replace("\n", "")
					.replace("\r", "");

			// 加入链接标签
			String expression = "\\d+\\-?\\d+\\-?\\d*";
			Pattern pattern = Pattern.compile(expression);
			Matcher matcher = pattern.matcher(s);

			StringBuffer sb = new StringBuffer();
			String number, tmp2, numberTmp;
			int length;
			while (matcher.find()) {
				number = matcher.group();
				numberTmp = number;
				length = number.trim().length();

				if (number.contains("-")) {
					// This counts hyphens from the split. A trailing hyphen, as in "12-34-", is
					// not counted because split drops trailing empty strings.
					int count = number.split("-").length - 1;
					if (count > 1) {
						// With two hyphens only total length 12 is linked, such as "010-1234-567".
						// With one hyphen, lengths 11 to 13 are linked, such as "0755-1234567".
						// Without hyphens, lengths 7, 8, 10, 11 and 12 are linked.
						if (length == 12) {
							tmp2 = "file://telephone_android_" + number;
							numberTmp = "<a href=\"" + tmp2
									+ "\" id=\"telephone\">" + number + "</a>";
						}
					} else if (length == 13 || length == 12 || length == 11) {
						tmp2 = "file://telephone_android_" + number;
						numberTmp = "<a href=\"" + tmp2
								+ "\" id=\"telephone\">" + number + "</a>";
					}
				} else {
					if (length == 12 || length == 11 || length == 10
							|| length == 8 || length == 7) {
						tmp2 = "file://telephone_android_" + number;
						numberTmp = "<a href=\"" + tmp2
								+ "\" id=\"telephone\">" + number + "</a>";
					}
				}

				// Matches of any other length are written back unchanged.
				matcher.appendReplacement(sb, numberTmp);
			}

			matcher.appendTail(sb);
			s = sb.toString();

			// 恢复原文
			for (int j = 0; j < imageTagList.size(); j++) {
				// Placeholders are restored in index order. The trailing underscore keeps "tag1_"
				// from matching inside "tag10_", and quoteReplacement keeps any $ or \ in a tag
				// literal.
				s = s.replaceFirst("magazine_image_tag" + j + "_",
						Matcher.quoteReplacement(imageTagList.get(j)));
			}

			for (int j = 0; j < tagList.size(); j++) {
				s = s.replaceFirst("magazine_all_tag" + j + "_",
						Matcher.quoteReplacement(tagList.get(j)));
			}
		} else {
			s = s.replace("'", "\"").replace("<p>", "").replace("<p/>", "").replace("\n","").replace("\r", "");
		}
		// Escapes the text for a single-quoted JavaScript string inside a javascript: URL.
		// Backslashes go first so the later inserted ones are not doubled, and % becomes \x25 so
		// URL decoding cannot alter it.
		s = s.replace("\\", "\\\\").replace("%", "\\x25").replace("'", "\\'")
				.replace("\n", "\\n").replace("\r", "\\r");
		return s;
	}

	private void initMagazineContent(WebView webView) {
		String content = replaceString(item.itemdesc, true);
		webView.loadUrl("javascript:clearContent()");
		webView.loadUrl("javascript:addContentRaw('" + content + "')");

		// Asks the parent and grandparent to lay out again, so containers can resize to the new
		// content height.
		if (webView.getParent() != null) {
			webView.getParent().requestLayout();
			if (webView.getParent().getParent() != null) {
				webView.getParent().getParent().requestLayout();
			}
		}
		webView.requestFocus();
	}
}
