/*
 * Cleans forum post HTML and renders it into a TextView. preDealHtmlCode rewrites raw markup into
 * a form Html.fromHtml can handle. spiltHtmlCode can split a post into a header part and a body
 * part. setContent parses the HTML, runs removeBlankLines (built on replace), optionally tints the
 * text, swaps links through replaceURLSpan and makes the result clickable.
 */
package com.netease.gameservice.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.netease.gameservice.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provide a set of helper methods for handling html content parsing.
 */
public class HtmlHelper {

    private final static String TAG = HtmlHelper.class.getSimpleName();

    /**
     * Each step is a plain string rewrite on the whole message, applied in order, so a later
     * pattern sees the output of the earlier ones.
     */
    public static String preDealHtmlCode(Context context, String message) {
        LogHelper.i(TAG, message);

        message = message.replace("&amp;amp;", "&");

        // Html.fromHtml hands image tags to the image getter by their src attribute, so file=
        // attributes are renamed to src=.
        message = message.replace("file=", "src=");

        String host = ForumHelper.getHost(context);
        // Relative attachment links get an absolute prefix built from the forum host, so they can
        // be opened outside the page.
        message = message.replace("<a href=\"attachment.php?", "<a href=\"http://" + host + "/attachment.php?");

        // Removes whole script blocks, including their content; the lazy match stops at the first
        // closing tag.
        message = message.replaceAll("<[\\s]*?script[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?script[\\s]*?>", "");

        message = message.replaceAll("<[\\s]*?style[^>]*?>[\\s\\S]*?<[\\s]*?\\/[\\s]*?style[\\s]*?>", "");

        // flash
        message = message.replaceAll("\\[[\\s]*?flash[^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?flash[\\s]*?\\]",
                "[ Flash 视频请登录PC论坛观看 ]");

        // media video
        String regex = "\\[[\\s]*?media[^\\]]*?\\][\\s\\S]*?\\[[\\s]*?\\/[\\s]*?media[\\s]*?\\]";
        // Turns each media bbcode block into a link. Each matched block is replaced in message by
        // its literal text, while the matcher keeps scanning the original string.
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(message);
        while (m.find()) {
            String value = m.group();

            final String prefix = "http://";
            final String suffix = "[/media]";
            int startHttpIndex = value.indexOf(prefix);
            if (startHttpIndex < 0) {
                startHttpIndex = value.indexOf(']') + 1;
            }
            int endHttpIndext = value.length() - suffix.length();
            String url = value.substring(startHttpIndex, endHttpIndext);

            String replaceValue = "<a href=\"" + url + "\" target=\"_blank\">点击观看视频</a>";
            message = message.replace(value, replaceValue);
        }

        return message;
    }

    /**
     * Collapses runs of newlines. "a\n\n\n\nb" becomes "a\n\nb" after the first pass, and the
     * second pass repeats until no pair is left, giving "a\nb".
     */
    public static Spanned removeBlankLines(Spanned html) {
        Spanned result = null;
        result = (Spanned) replace(html, "\n\n\n", "\n");
        result = (Spanned) replace(result, "\n\n", "\n");
        return result;
    }

    /**
     * Replaces every occurrence of sources with destinations, keeping the other spans of template.
     * It repeats until indexOf finds no match, and returns a new builder rather than changing
     * template.
     */
    public static CharSequence replace(CharSequence template, String sources, CharSequence destinations) {

        SpannableStringBuilder tb = new SpannableStringBuilder(template);
        while (true) {
            int where = TextUtils.indexOf(tb, sources);
            if (where < 0) {
                break;
            }

            // The sources string itself is used as a marker span over the match, and its bounds
            // are then read back to know which range to replace.
            tb.setSpan(sources, where, where + sources.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Get the newly created span for the paste

            // replace the span with the word
            int start = tb.getSpanStart(sources);
            int end = tb.getSpanEnd(sources);

            if (start >= 0) {
                tb.replace(start, end, destinations);
            }
        }

        return tb;
    }

    /**
     * Replaces each URLSpan by a {@link ClickableURLSpan}.
     */
    public static Spannable replaceURLSpan(Context context, Spannable spannable) {
        // Collects all URLSpans before changing anything, so the loop works on a fixed array while
        // spans are removed.
        URLSpan[] urlSpans = spannable.getSpans(0, spannable.length(), URLSpan.class);
        for (URLSpan urlSpan : urlSpans) {
            String url = urlSpan.getURL();
            if (url.contains("goto=findpost")) { // 引用回复丢弃
                spannable.removeSpan(urlSpan);
            } else {
                ClickableURLSpan clickableURLSpan = new ClickableURLSpan(context, url);
                int start = spannable.getSpanStart(urlSpan);
                int end = spannable.getSpanEnd(urlSpan);
                // The new clickable span covers the same range as the old URLSpan, so the link
                // text stays and only the click handling changes.
                spannable.setSpan(clickableURLSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.removeSpan(urlSpan);
            }
        }

        return spannable;
    }

    /**
     * @param html
     * @return 0 -> head, 1 -> body
     */
    public static String[] spiltHtmlCode(String html) {
        String[] outString = null;
        // Returns null unless the post contains the literal posted marker, or when the fallback
        // below finds fewer than two "<br />" tags.
        if (html.contains("发表于")) {
            String divContent = Commons.getSubstring(html, "<div", "</div>");
            if (divContent != null) {
                StringBuilder divBuilder = new StringBuilder();
                divBuilder.append("<div ")
                          .append(divContent)
                          .append("</div>");
                // The body is the input with the rebuilt div removed, its first "<br />" and first
                // newline dropped, and the rest wrapped in a new div.
                String source = "<div>" + html.replace(divBuilder.toString(), "").replaceFirst("<br />", "").replaceFirst("\n", "") + "</div>";

                outString = new String[] {
                        divBuilder.toString(), source
                };
            } else { // 解析div标签失败时的兼容措施
                // Fallback: the head runs from the first "<br />" to the last one, and the body
                // runs from the last one onward.
                int headStartIndex = html.indexOf("<br />");
                if (headStartIndex != -1) {
                    int headEndtIndext = html.lastIndexOf("<br />");

                    if (headEndtIndext != -1 && headStartIndex < headEndtIndext
                            && headEndtIndext < html.length()) {
                        outString = new String[2]; // other will be null
                        outString[0] = html.substring(headStartIndex, headEndtIndext);
                        if (outString[0] != null) {
                            outString[0] = outString[0].replaceFirst("<br />", "");
                        }

                        // The body ends at length - 1, so the final character of the input is left
                        // out, and the leading "<br />" is then stripped.
                        outString[1] = html.substring(headEndtIndext, html.length() - 1);
                        if (outString[1] != null) {
                            outString[1] = outString[1].replaceFirst("<br />", "");
                        }

                    }
                }
            }
        }

        return outString;
    }

    /**
     * The order matters. Parsing comes first so images and custom tags become spans, and blank
     * lines are collapsed before spans are wrapped. The movement method is set last so the
     * replaced link spans respond to taps.
     */
    public static void setContent(Context context, TextView tv, String source, int contentShowWidth, boolean isGrayTextColor) {
        Html.ImageGetter imgGetter = new ThreadDetailImageGetter(context, tv, contentShowWidth);
        Html.TagHandler tagHandler = new ThreadTagHandler(context);
        Spanned spanned = Html.fromHtml(source, imgGetter, tagHandler);
        spanned = HtmlHelper.removeBlankLines(spanned);

        // Copied into a SpannableString so spans can be added and removed, since a Spanned from
        // fromHtml may not be mutable.
        Spannable spannable = new SpannableString(spanned);
        if (isGrayTextColor) {
            // The gray span covers the whole text and takes priority over the base text color set
            // on the view below.
            spannable.setSpan(new ForegroundColorSpan(
                    context.getResources().getColor(R.color.forum_gray_text_color)), 0,
                    spannable.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        spannable = HtmlHelper.replaceURLSpan(context, spannable);

        tv.setText(spannable, TextView.BufferType.SPANNABLE);
        tv.setTextColor(context.getResources().getColor(R.color.text_color));
        tv.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
