/*
 * Two regex helpers for rich text. getTextFromHtml strips every tag, turns &nbsp; into spaces and
 * trims, so "<p>a&nbsp;b</p>" gives "a b". validHtmlContent rejects script tags, javascript: links
 * and inline on...= attributes; html must not be null.
 */
package kd.bos.message.util;

import java.util.regex.Pattern;

/**
 * 富文本标签处理
 */
public class DelTagsUtil {

    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    /**
     * script标签、javascript:链接、标签内的on...=事件属性
     */
    private static final Pattern ATTACK = Pattern.compile("<\\s*script|javascript:|<[^>]*\\son\\w+\\s*=",
            Pattern.CASE_INSENSITIVE);

    public static String getTextFromHtml(String html) {
        return TAG.matcher(html).replaceAll("").replace("&nbsp;", " ").trim();
    }

    public static boolean validHtmlContent(String html) {
        return !ATTACK.matcher(html).find();
    }
}
