/*
 * Drives a WebView that shows one BusinessAct. When a page finishes loading, the item's
 * description is turned into HTML, with phone-number-like digit runs wrapped in links. That HTML
 * is pushed into the page through its clearContent and addContentRaw JavaScript functions. Link
 * clicks come back to shouldOverrideUrlLoading, which turns those generated links and tel: URLs
 * into dialer intents and loads anything else in the same view.
 */
package cn.meltavo.mveker.comp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.meltavo.mveker.App;
import cn.meltavo.mveker.vo.BusinessAct;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusinessWebViewClient extends WebViewClient {

    private Context context;
    private BusinessAct item;
    private int imgW;
    private int imgH;

    public BusinessWebViewClient(Context context, BusinessAct item) {
        super();
        this.context = context;
        this.item = item;
        imgW = App.getMetrics(context).widthPixels;
        imgH = App.getMetrics(context).heightPixels;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Always returns true, so the WebView never navigates on its own; the asset URL ending in
        // "null" is ignored outright.
        if(!url.equals("file:///android_asset/html/null")){
            if (url.contains("file://telephone_android_")) {
                String phone = url.replace("file://telephone_android_", "");
                Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                context.startActivity(it);

            } else if (url.startsWith("tel:")) {

                // A 10-digit number gets a leading "1", e.g. tel:0123456789 dials 10123456789;
                // other lengths pass through unchanged.
                String moblie = url.replace("tel:", "");
                if (null != moblie && moblie.length() == 10) {
                    moblie = "1" + moblie;
                }
                Intent it = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + moblie));
                context.startActivity(it);

            } else {
                // This load also ends in onPageFinished, which injects the description into the
                // newly loaded page again.
                view.loadUrl(url);
            }
        }


        return true;
    }


    @Override
    public void onPageFinished(WebView view, String url) {
        initMagazineContent(view);
        super.onPageFinished(view, url);
    }


    /**
     * With flag true, tags are swapped for numbered markers before numbers are linked, so digits
     * inside tags, such as attribute values, are never wrapped. img tags are masked first and all
     * remaining tags second, and both lists are restored in that order at the end. With flag
     * false, only quotes, opening p tags and line breaks are normalised.
     */
    private String replaceString(String str, boolean flag) {
        if (flag) {
            String regxp = "<\\s*img\\s+([^>]*)\\s*>";

            Pattern pattern1 = Pattern.compile(regxp);
            Matcher matcher1 = pattern1.matcher(str);
            StringBuffer sb1 = new StringBuffer();
            int m = 0;
            ArrayList<String> imageTagList = new ArrayList<String>();
            while (matcher1.find()) {
                String tmpStr = matcher1.group();
                // A marker's index digits cannot be linked unless there are a million or more
                // tags, since an undashed run needs at least 7 digits.
                matcher1.appendReplacement(sb1, "magazine_image_tag" + m + "_");
                imageTagList.add(tmpStr);
                m++;
            }
            matcher1.appendTail(sb1);
            str = sb1.toString();

            ArrayList<String> tagList = new ArrayList<String>();
            Pattern pattern1_1 = Pattern.compile("<([^>]*)>");
            Matcher matcher1_1 = pattern1_1.matcher(str);
            StringBuffer sb1_1 = new StringBuffer();
            int n = 0;
            while (matcher1_1.find()) {
                String tmpStr = matcher1_1.group();
                matcher1_1.appendReplacement(sb1_1, "magazine_all_tag" + n + "_");
                tagList.add(tmpStr);
                n++;
            }
            matcher1_1.appendTail(sb1_1);
            str = sb1_1.toString();
            // 处理记录上的符号，不支持空格 - 后面转化为电话号码的 空格 -
            str = str.replace("\'", "\"");
            str = str.replace("<p>", "");
            str = str.replace("<p/>", "");
            str = str.replace("</p>", "");
            str = str.replace("\n", "");
            str = str.replace("\r", "");

            /**
             * 处理电话号码的正则表达式
             */
            String expression = "\\d+\\-?\\d+\\-?\\d*";
            // Matches digit runs with up to two single dashes; a match holds at least two digits.
            Pattern pattern = Pattern.compile(expression);
            Matcher matcher = pattern.matcher(str);
            StringBuffer sb = new StringBuffer();

            while (matcher.find()) {
                String number = matcher.group();
                String numberTmp = number;
                int numLenght = number.trim().length();
                if (number.contains("-")) {
                    // Counts dashes. With two, only 12-character runs are linked, e.g.
                    // 123-456-7890; with one, 11 to 13 characters, e.g. 010-12345678 (12). Without
                    // dashes, runs of 7, 8, 10, 11 or 12 digits are linked, and any other run is
                    // written back unchanged.
                    int maxNum = number.split("-").length - 1;
                    if (maxNum > 1) {
                        if (numLenght == 12) {
                            String tmp2 = "file://telephone_android_" + number;
                            numberTmp = "<a href=\"" + tmp2
                                    + "\" id=\"telephone\">" + number + "</a>";
                        }
                    } else {
                        if (numLenght == 13 || numLenght == 12 || numLenght == 11) {
                            String tmp2 = "file://telephone_android_" + number;
                            numberTmp = "<a href=\"" + tmp2
                                    + "\" id=\"telephone\">" + number + "</a>";
                        }

                    }
                } else {
                    if (numLenght == 12 || numLenght == 11 || numLenght == 10
                            || numLenght == 8 || numLenght == 7) {
                        String tmp2 = "file://telephone_android_" + number;
                        numberTmp = "<a href=\"" + tmp2
                                + "\" id=\"telephone\">" + number + "</a>";
                    }
                }

                // The link text holds only digits, dashes and fixed markup, so appendReplacement
                // finds no group references in it.
                matcher.appendReplacement(sb, numberTmp);

            }
            matcher.appendTail(sb);

            str = sb.toString();
            // replaceFirst treats the marker as a regex, so the tag is quoted as replacement
            // text; markers end in "_" so "tag1_" cannot match inside "tag10_".
            for (int i = 0; i < imageTagList.size(); i++) {
                str = str.replaceFirst("magazine_image_tag" + i + "_",
                        Matcher.quoteReplacement(imageTagList.get(i)));
            }
            for (int i = 0; i < tagList.size(); i++) {
                str = str.replaceFirst("magazine_all_tag" + i + "_",
                        Matcher.quoteReplacement(tagList.get(i)));
            }
        } else {
            str = str.replace("\'", "\"");
            str = str.replace("<p>", "");
            str = str.replace("<p/>", "");
            str = str.replace("\n", "");
            str = str.replace("\r", "");
        }
        return str;
    }


    /**
     * Escapes text for a single-quoted JavaScript string inside a javascript: URL. Backslashes,
     * both quotes, CR and LF are escaped, and U+2028 and U+2029 become escapes because they end
     * lines in JavaScript literals. "%" becomes \x25 so no percent sequence appears in the URL
     * while the script still sees "%". Null becomes an empty string.
     */
    private static String toJsStringContent(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '%': sb.append("\\x25"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    private void initMagazineContent(WebView webView) {
        // item.description must be non-null, since replaceString calls methods on it directly.
        String content = replaceString(item.description, true);
        // Clears first so repeated page loads do not append the content twice; both functions must
        // exist in the loaded page.
        webView.loadUrl("javascript:clearContent()");
        webView.loadUrl("javascript:addContentRaw('" + toJsStringContent(content) + "')");
        // Asks the parent and grandparent to lay out again so the containers can remeasure around
        // the new content.
        if (webView.getParent() != null) {
            webView.getParent().requestLayout();
            if (webView.getParent().getParent() != null) {
                webView.getParent().getParent().requestLayout();
            }
        }
        webView.requestFocus();
    }
}
