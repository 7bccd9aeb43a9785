/*
 * Converts editor text in both directions between an HTML-like markup string and Android Spanned
 * text. Parsing goes through Html.fromHtml with a SpanTagHandler, which builds the styled,
 * emoticon, book and image spans. toResultInfo works the other way and writes markup into the
 * ParserResultInfo's contentBuilder. It splits the Spanned at paragraph-style boundaries, then at
 * newlines, then at character-style boundaries. Book and image spans are stored in the info's
 * lists and referenced from the text by a 1-based count, which SpanTagHandler resolves back to the
 * same list entry when the markup is parsed again.
 */
package app.editor.html;

import android.graphics.Typeface;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ParagraphStyle;
import android.text.style.StyleSpan;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotImageSpanBase;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotSpan;

import editor.span.BookInsertSpan;
import editor.span.ImageInsertSpan;

/**
 * 解析结果，转换工具类，用于解析、编辑器内容转换
 */
public class ParserResultHelper {

    public ParserResultHelper() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 解析html 为编辑器格式
     */
    public static Spanned fromHtml(String srcHtml, int span_type, int alignment) {
        // Only &quot; is unescaped before parsing. No image getter is given, so custom tags go to
        // SpanTagHandler, which receives span_type as its mode and alignment as its limit.
        return Html.fromHtml(unescapeQuotes(srcHtml), null, new SpanTagHandler(span_type, alignment));
    }

    public static Spanned fromResultInfo(ParserResultInfo resultInfo, int span_type, int alignment) {
        // A null info parses as empty text. The info itself is handed to the handler so book and
        // image markers can be looked up in its bookList and picList.
        String html = unescapeQuotes(resultInfo != null ? resultInfo.content : "");
        return Html.fromHtml(html, null, new SpanTagHandler(span_type, alignment, resultInfo));
    }

    private static String unescapeQuotes(String value) {
        // Null input becomes empty, so neither the replace nor the parser ever sees null.
        if (value == null) {
            value = "";
        }
        // 只将&quot;还原为双引号
        value = value.replaceAll("&quot;", "\"");
        return "" + value + "";
    }

    public static ParserResultInfo toResultInfo(Spanned spanned) {
        ParserResultInfo info = new ParserResultInfo();
        appendParagraphs(info, spanned);
        // content is copied from the builder only after every paragraph has been appended; reading
        // it earlier would give partial markup.
        info.content = info.contentBuilder.toString();
        return info;
    }

    private static void appendParagraphs(ParserResultInfo info, Spanned spanned) {
        int index = 0;
        while (index < spanned.length()) {
            // nextSpanTransition returns the limit when no ParagraphStyle starts or ends later, so
            // text without paragraph styles is handled as one chunk. An empty Spanned skips the
            // loop and yields empty content.
            int end = spanned.nextSpanTransition(index, spanned.length(), ParagraphStyle.class);
            appendLines(info, spanned, index, end);
            index = end;
        }
    }

    private static void appendLines(ParserResultInfo info, Spanned spanned, int start, int end) {
        int lineStart = start;
        while (lineStart < end) {
            // TextUtils.indexOf returns -1 when no newline lies in [lineStart, end), in which case
            // the line runs to the chunk end.
            int newline = TextUtils.indexOf(spanned, '\n', lineStart, end);
            int lineEnd = newline < 0 ? end : newline;
            int emptyLines = 0;
            int sourceIndex = lineEnd;
            // Counts the whole run of newlines after the line so they are emitted after its markup
            // instead of as text. For "ab\n\ncd" this gives line [0,2) with 2 empty lines, then
            // resumes at 4 for line [4,6) with 0.
            while (sourceIndex < end && spanned.charAt(sourceIndex) == '\n') {
                emptyLines++;
                sourceIndex++;
            }
            appendStyledRun(info, spanned, lineStart, lineEnd, emptyLines);
            lineStart = sourceIndex;
        }
    }

    private static void appendStyledRun(ParserResultInfo info, Spanned spanned, int start, int end, int emptyLines) {
        int index = start;
        while (index < end) {
            // Each run is a maximal range over which the set of character styles stays the same,
            // so one span tag can cover it.
            int runEnd = spanned.nextSpanTransition(index, end, CharacterStyle.class);
            // getSpans returns every span overlapping the run. When several spans of one kind
            // apply, the later one in the array decides the color or size.
            CharacterStyle[] spans = spanned.getSpans(index, runEnd, CharacterStyle.class);
            SpanTagHandler.SpanStyle spanStyle = new SpanTagHandler.SpanStyle();
            boolean hasStyle = false;
            boolean hasSpecialSpan = false;
            // Only spans of CharacterStyle type can be returned here, so the emoticon, book and
            // image checks below only match spans of those kinds.
            for (int i = 0; i < spans.length; i++) {
                if (spans[i] instanceof StyleSpan) {
                    int style = ((StyleSpan) spans[i]).getStyle();
                    if ((style & Typeface.BOLD) != 0) {
                        spanStyle.bold = true;
                        hasStyle = true;
                    }
                    if ((style & Typeface.ITALIC) != 0) {
                        spanStyle.italic = true;
                        hasStyle = true;
                    }
                } else if (spans[i] instanceof ForegroundColorSpan) {
                    spanStyle.hasColor = true;
                    spanStyle.color = ((ForegroundColorSpan) spans[i]).getForegroundColor();
                    hasStyle = true;
                } else if (spans[i] instanceof AbsoluteSizeSpan) {
                    spanStyle.hasSize = true;
                    spanStyle.fontSize = ((AbsoluteSizeSpan) spans[i]).getSize();
                    hasStyle = true;
                } else if (spans[i] instanceof EmotSpan) {
                    // Emoticon, book and image spans write marker text in place of the run, and
                    // the characters they cover are never copied (see the hasSpecialSpan check
                    // below).
                    info.contentBuilder.append("<zyemot>");
                    info.contentBuilder.append(((EmotSpan) spans[i]).getSource());
                    info.contentBuilder.append("</zyemot>");
                    hasSpecialSpan = true;
                } else if (spans[i] instanceof EmotImageSpanBase) {
                    info.contentBuilder.append("<zyemot>");
                    info.contentBuilder.append(((EmotImageSpanBase) spans[i]).getKey());
                    info.contentBuilder.append("</zyemot>");
                    hasSpecialSpan = true;
                } else if (spans[i] instanceof BookInsertSpan) {
                    // The value addBook returns is written into the marker. parseBookSpan later
                    // reads it back as a 1-based index into bookList, so bookList.get(count - 1)
                    // resolves it. A count of zero or less writes no marker.
                    int count = info.addBook((BookInsertSpan) spans[i]);
                    if (count > 0) {
                        info.contentBuilder.append(SpanTagHandler.BOOK_MARKER_OPEN);
                        info.contentBuilder.append(SpanTagHandler.BOOK_MARKER_OPEN);
                        info.contentBuilder.append(count);
                        info.contentBuilder.append(SpanTagHandler.BOOK_END);
                        info.contentBuilder.append(SpanTagHandler.BOOK_MARKER_OPEN);
                    }
                    hasSpecialSpan = true;
                } else if (spans[i] instanceof ImageInsertSpan) {
                    // Same scheme as books, but the count indexes picList and is read back by
                    // parseImgSpan.
                    int count = info.addImg((ImageInsertSpan) spans[i]);
                    if (count > 0) {
                        info.contentBuilder.append(SpanTagHandler.IMG_MARKER_OPEN);
                        info.contentBuilder.append(SpanTagHandler.IMG_MARKER_OPEN);
                        info.contentBuilder.append(count);
                        info.contentBuilder.append(SpanTagHandler.IMG_END);
                        info.contentBuilder.append(SpanTagHandler.IMG_MARKER_OPEN);
                    }
                    hasSpecialSpan = true;
                }
            }

            if (!hasSpecialSpan) {
                if (hasStyle) {
                    // Declarations are written in a fixed order (weight, style, color, size) using
                    // the same property names that applyInlineStyle parses, so these styles
                    // survive a round trip.
                    info.contentBuilder.append("<span style=\"");
                    StringBuilder sb = new StringBuilder();
                    if (spanStyle.bold) {
                        sb.append(SpanTagHandler.CSS_FONT_WEIGHT);
                        sb.append(":");
                        sb.append(SpanTagHandler.VALUE_BOLD);
                        sb.append(";");
                    }
                    if (spanStyle.italic) {
                        sb.append(SpanTagHandler.CSS_FONT_STYLE);
                        sb.append(":");
                        sb.append(SpanTagHandler.VALUE_ITALIC);
                        sb.append(";");
                    }
                    if (spanStyle.hasColor) {
                        // Adding 0x1000000 to an opaque ARGB value wraps away the alpha byte:
                        // 0xFF112233 + 0x01000000 = 0x00112233, which prints as 112233.
                        String colorStr = Integer.toHexString(spanStyle.color + 0x1000000);
                        while (colorStr.length() < 6) {
                            colorStr = "" + colorStr;
                        }
                        sb.append(SpanTagHandler.CSS_COLOR);
                        sb.append(":#");
                        sb.append(colorStr);
                        sb.append(";");
                    }

                    if (spanStyle.hasSize) {
                        String colorStr = Integer.toHexString(spanStyle.color + 0x1000000);
                        while (colorStr.length() < 6) {
                            colorStr = "" + colorStr;
                        }
                        sb.append(SpanTagHandler.CSS_FONT_SIZE);
                        sb.append(":");
                        sb.append(spanStyle.fontSize);
                        sb.append("");
                    }
                    info.contentBuilder.append(sb.substring(0, sb.length() - 1));
                    info.contentBuilder.append("\">");
                }

                // Text is written only for ordinary runs, placed between the opening and closing
                // span tags when a style applies.
                appendEscaped(info.contentBuilder, spanned, index, runEnd);
                if (hasStyle) {
                    info.contentBuilder.append("</span>");
                }
            }
            index = runEnd;
        }

        // One append per newline counted by appendLines, placed after all of the line's runs.
        for (int i = 0; i < emptyLines; i++) {
            info.contentBuilder.append("");
        }
    }

    /**
     * Copies [start, end) one character at a time, writing a fixed replacement string instead of
     * each '<' or '>'.
     */
    private static void appendEscaped(StringBuilder builder, CharSequence text, int start, int end) {
        for (int i = start; i < end; i++) {
            char c = text.charAt(i);
            if (c == '<') {
                builder.append("");
            } else if (c == '>') {
                builder.append("");
            } else {
                builder.append(c);
            }
        }
    }

}
