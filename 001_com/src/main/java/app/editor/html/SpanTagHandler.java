/*
 * Acts as the tag handler for Html.fromHtml and then takes over the XML reader's content events,
 * so markup text becomes editor spans in Html's own output builder. When handleTag first runs, it
 * keeps the output and installs itself as the reader's ContentHandler. From then on startElement,
 * endElement and characters route every element and text run here. Opening tags attach zero-width
 * marker spans at the end of the output. Closing tags find the last marker of the matching class
 * and replace it with real style, emoticon, book or image spans over the text written in between.
 * Mode 3 only tracks emoticon elements to rewrite their text, and creates no spans.
 */
package app.editor.html;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.bean.BookInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ImgInsertInfo;
import com.torbedor.iReader.ui.view.widget.editor.bean.ParserResultInfo;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotImageSpanBase;
import com.torbedor.iReader.ui.view.widget.editor.emot.EmotSpan;

import editor.span.BookInsertSpan;
import editor.span.ImageInsertSpan;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SpanTagHandler implements Html.TagHandler, ContentHandler {

    public static final String CSS_FONT_WEIGHT = "font-weight";
    public static final String CSS_FONT_STYLE = "font-style";
    public static final String CSS_FONT_SIZE = "font-size";
    public static final String CSS_COLOR = "color";
    public static final String VALUE_BOLD = "bold";
    public static final String VALUE_ITALIC = "italic";
    /**
     * Book and image markers are written by ParserResultHelper as these constants around a 1-based
     * count and split again in parseBookSpan and parseImgSpan.
     */
    public static final String BOOK_MARKER_OPEN = "";
    public static final String BOOK_END = "$}";
    public static final String IMG_MARKER_OPEN = "";
    public static final String IMG_END = "$}";

    private static final String EMOT_TAG = "zyemot";
    private static final String BOOK_TAG = "";
    private static final String IMG_TAG = "";


    /**
     * Html's output builder, captured in handleTag; characters and every tag method append to it,
     * so handleTag must run first.
     */
    private SpannableStringBuilder output;

    /**
     * 3 strips emoticon text to a simple format without spans, 1 builds EmotSpan and any other
     * value builds EmotImageSpanBase.
     */
    private int mode;

    /**
     * True between an emoticon start and end tag, used only in mode 3.
     */
    private boolean insideEmot;

    /**
     * Passed to EmotSpan.setVerticalAlignment when positive; ParserResultHelper fills it with its
     * alignment argument.
     */
    private int limit;

    /**
     * Source of bookList and picList for resolving markers; null means no book or image spans are
     * created.
     */
    private ParserResultInfo resultInfo;

    public SpanTagHandler() {
        // Defaults are mode 1, limit -1 (no vertical alignment set) and no result info.
        this(1);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SpanTagHandler(int mode) {
        this(mode, -1);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SpanTagHandler(int mode, int limit) {
        this(mode, limit, null);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public SpanTagHandler(int mode, int limit, ParserResultInfo resultInfo) {
        this.mode = mode;
        this.limit = limit;
        this.resultInfo = resultInfo;
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {

    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {

    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        handleStartTag(localName, attributes);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        handleEndTag(localName);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Copies exactly length chars starting at start, since the SAX buffer may hold more than
        // this run.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(ch[i + start]);
        }
        // Inside an emoticon in mode 3, the text is replaced by ZyEditorHelper's simple format
        // instead of being appended as is.
        if (3 == this.mode && insideEmot) {
            //根据模式去掉一些转义
            output.append(ZyEditorHelper.getEmotSimpleFormat(sb.toString()));
        } else {
            String strTemp = sb.toString();
            //转义成原始字符
            strTemp = strTemp.replaceAll("&lt;", "<");
            strTemp = strTemp.replaceAll("&gt;", ">");
            output.append(strTemp);
        }
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {

    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {

    }

    @Override
    public void skippedEntity(String name) throws SAXException {

    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        // The cast requires Html's builder to be a SpannableStringBuilder, as the marker and span
        // methods below need it.
        this.output = (SpannableStringBuilder) output;
        // After this, Html's own converter stops receiving events from the reader and this object
        // handles the rest of the document.
        xmlReader.setContentHandler(this);
    }

    private void handleStartTag(String name, Attributes attributes) {
        // In mode 3 no breaks, styles or markers are produced; only the emoticon flag changes.
        if (3 == mode) {
            if (name.equalsIgnoreCase(EMOT_TAG)) {
                insideEmot = true;
            }
            return;
        }
        // 该标签只在结束时处理
        if (name.equalsIgnoreCase("")) {
            return;
        }
        if (name.equalsIgnoreCase("")) {
            appendParagraphBreak(output);
        } else if (name.equalsIgnoreCase("div")) {
            appendParagraphBreak(output);
        } else if (name.equalsIgnoreCase("span")) {
            // Pushes a pending SpanStyle marker that applyPendingStyle turns into spans at the
            // matching end tag.
            applyInlineStyle(output, attributes);
        } else if (name.equalsIgnoreCase(EMOT_TAG)) {
            // A zero-width marker records where the emoticon text starts; finishEmot uses it at
            // the end tag.
            setSpanAtEnd(output, new EmotMarkerSpan());
        } else if (name.equalsIgnoreCase(BOOK_TAG)) {
            setSpanAtEnd(output, new BookMarkerSpan());
        } else if (name.equalsIgnoreCase(IMG_TAG)) {
            setSpanAtEnd(output, new ImgMarkerSpan());
        }
    }

    private void handleEndTag(String name) {
        if (3 == mode) {
            if (name.equalsIgnoreCase(EMOT_TAG)) {
                insideEmot = false;
            }
            return;
        }
        if (name.equalsIgnoreCase("")) {
            appendLineBreak(output);
        } else if (name.equalsIgnoreCase("")) {
            appendParagraphBreak(output);
        } else if (name.equalsIgnoreCase("div")) {
            appendParagraphBreak(output);
        } else if (name.equalsIgnoreCase("span")) {
            // Closes the most recently pushed style marker, which matches the innermost open span
            // as long as each start pushed one.
            applyPendingStyle(output);
        } else if (name.equalsIgnoreCase(EMOT_TAG)) {
            finishEmot(output, mode, limit);
        } else if (name.equalsIgnoreCase(BOOK_TAG)) {
            finishBook(output, resultInfo);
        } else if (name.equalsIgnoreCase(IMG_TAG)) {
            finishImg(output, resultInfo);
        }
    }

    /**
     * Ensures the text ends in exactly two newlines unless it is empty. "ab" becomes "ab\n\n",
     * "ab\n" gains one "\n", "ab\n\n" is unchanged and empty text stays empty, so a leading div
     * adds no blank lines.
     */
    private static void appendParagraphBreak(SpannableStringBuilder text) {
        int len = text.length();
        if (len < 1 || text.charAt(len - 1) != '\n') {
            if (len != 0) {
                text.append("\n\n");
            }
        } else if (len < 2 || text.charAt(len - 2) != '\n') {
            text.append("\n");
        }
    }

    private static void appendLineBreak(SpannableStringBuilder text) {
        text.append("\n");
    }

    /**
     * SPAN_MARK_POINT keeps the start where it is while the end moves with appended text, so
     * getSpanStart later gives the tag's opening position.
     */
    private static void setSpanAtEnd(SpannableStringBuilder text, Object mark) {
        int where = text.length();
        text.setSpan(mark, where, where, Spanned.SPAN_MARK_POINT);
    }

    /**
     * Returns the last element of the array getSpans gives over the whole text, or null when none
     * of that kind is attached.
     */
    private static Object findLastSpan(Spanned text, Class kind) {
        Object[] objArr = text.getSpans(0, text.length(), kind);
        if (objArr.length == 0) {
            return null;
        }
        return objArr[objArr.length - 1];
    }

    /**
     * Used both as a parsed style and as the marker object attached to the text, and by
     * ParserResultHelper to merge a run's styles.
     */
    public static class SpanStyle {
        public boolean bold;
        public boolean italic;
        public boolean hasColor;
        public boolean hasSize;
        public int color;
        public int fontSize;

        public SpanStyle() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    /**
     * Marker types exist only so findLastSpan can tell pending emoticon, book and image tags
     * apart; they are removed when their end tag is handled.
     */
    private static class EmotMarkerSpan {
        private EmotMarkerSpan() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    private static class BookMarkerSpan {
        private BookMarkerSpan() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    private static class ImgMarkerSpan {
        private ImgMarkerSpan() {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }
    }

    private static void applyInlineStyle(SpannableStringBuilder text, Attributes attributes) {
        String style = attributes.getValue("style");
        // Without a style attribute no marker is pushed.
        if (StringUtil.isEmpty(style)) {
            return;
        }
        // Declarations are split on ';' then ':'. Only pairs with exactly two parts count, and
        // unknown names or values are ignored.
        String[] styleObjs = style.split(";");
        SpanStyle spanStyle = new SpanStyle();
        for (String styleObj : styleObjs) {
            String[] propertys = styleObj.split(":");
            if (propertys.length == 2) {
                String name = propertys[0].trim();
                String value = propertys[1].trim();
                if (CSS_FONT_WEIGHT.equalsIgnoreCase(name)) {
                    if (VALUE_BOLD.equalsIgnoreCase(value)) {
                        spanStyle.bold = true;
                    }
                } else if (CSS_FONT_STYLE.equalsIgnoreCase(name)) {
                    if (VALUE_ITALIC.equalsIgnoreCase(value)) {
                        spanStyle.italic = true;
                    }
                } else if (CSS_FONT_SIZE.equalsIgnoreCase(name)) {
                    if (value.endsWith("")) {
                        try {
                            // Drops the last two characters before parsing, so "16px" gives 16. A
                            // remainder that is not a number leaves hasSize false through the
                            // empty catch.
                            spanStyle.fontSize = Integer.parseInt(value.substring(0, value.length() - 2));
                            spanStyle.hasSize = true;
                        } catch (Exception e) {

                        }
                    }
                } else if (CSS_COLOR.equalsIgnoreCase(name)) {
                    // Only values starting with '#' are tried, and Color.parseColor failures are
                    // swallowed so the color stays unset.
                    if (value.startsWith("#")) {
                        try {
                            spanStyle.color = Color.parseColor(value);
                            spanStyle.hasColor = true;
                        } catch (Exception e) {

                        }
                    }
                }
            }
        }
        int where = text.length();
        // The marker is attached even when no property was recognised; the end tag then removes it
        // and applies nothing.
        text.setSpan(spanStyle, where, where, Spanned.SPAN_MARK_POINT);
    }

    private static void applyPendingStyle(SpannableStringBuilder text) {
        Object marker = findLastSpan(text, SpanStyle.class);
        if (marker == null) {
            return;
        }
        int where = text.getSpanStart(marker);
        int len = text.length();
        // If no text was written since the start tag, the method returns early and the marker
        // stays attached.
        if (where < 0 || len <= where) {
            return;
        }
        text.removeSpan(marker);
        SpanStyle spanStyle = (SpanStyle) marker;
        if (spanStyle.bold) {
            // EXCLUSIVE_EXCLUSIVE stops text appended after the end tag from picking up the style.
            text.setSpan(new StyleSpan(Typeface.BOLD), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (spanStyle.italic) {
            text.setSpan(new StyleSpan(Typeface.ITALIC), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (spanStyle.hasColor) {
            text.setSpan(new ForegroundColorSpan(spanStyle.color), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (spanStyle.hasSize) {
            text.setSpan(new AbsoluteSizeSpan(spanStyle.fontSize), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static void finishEmot(SpannableStringBuilder text, int emotMode, int limit) {
        Object marker = findLastSpan(text, EmotMarkerSpan.class);
        if (marker == null) {
            return;
        }
        int where = text.getSpanStart(marker);
        int len = text.length();
        if (where < 0 || len <= where) {
            return;
        }
        text.removeSpan(marker);
        // The element's text is the emoticon source, which EmotSpan or EmotImageSpanBase receives
        // as a string.
        CharSequence source = text.subSequence(where, len);
        if (1 == emotMode) {
            EmotSpan emotSpan = new EmotSpan(source.toString());
            // Only a positive limit changes the vertical alignment, so the default -1 leaves
            // EmotSpan's own setting.
            if (limit > 0) {
                emotSpan.setVerticalAlignment(limit);
            }
            text.setSpan(emotSpan, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            text.setSpan(new EmotImageSpanBase(source.toString()), where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static void finishBook(SpannableStringBuilder text, ParserResultInfo resultInfo) {
        Object marker = findLastSpan(text, BookMarkerSpan.class);
        if (marker == null) {
            return;
        }
        int where = text.getSpanStart(marker);
        int len = text.length();
        if (where < 0 || len <= where) {
            return;
        }
        text.removeSpan(marker);
        CharSequence source = text.subSequence(where, len);
        // If the marker cannot be resolved, the text stays plain with no span, but its marker is
        // still removed.
        BookInsertSpan bookInsertSpan = parseBookSpan(source.toString(), resultInfo);
        if (bookInsertSpan != null) {
            text.setSpan(bookInsertSpan, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static void finishImg(SpannableStringBuilder text, ParserResultInfo resultInfo) {
        Object marker = findLastSpan(text, ImgMarkerSpan.class);
        if (marker == null) {
            return;
        }
        int where = text.getSpanStart(marker);
        int len = text.length();
        if (where < 0 || len <= where) {
            return;
        }
        text.removeSpan(marker);
        CharSequence source = text.subSequence(where, len);
        ImageInsertSpan insertSpan = parseImgSpan(source.toString(), resultInfo);
        if (insertSpan != null) {
            text.setSpan(insertSpan, where, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    private static BookInsertSpan parseBookSpan(String source, ParserResultInfo info) {
        BookInsertSpan span = null;
        // Without result info or with an empty bookList, no book span can be created.
        if (info == null || info.bookList == null || info.bookList.size() <= 0) {
            return span;
        }
        if (StringUtil.isEmpty(source)) {
            return span;
        }
        try {
            // Takes the text between the opening marker and BOOK_END as the count. A missing
            // BOOK_END makes substring throw, which, like a non-numeric count or one out of range,
            // is caught and yields null. A count of 2 resolves to bookList.get(1).
            int end = source.indexOf(BOOK_END);
            String conunt = source.substring(BOOK_MARKER_OPEN.length(), end);
            int count = Integer.parseInt(conunt);
            BookInsertInfo bookInfo = info.bookList.get(count - 1);
            if (bookInfo != null) {
                span = new BookInsertSpan(bookInfo);
            }
        } catch (Exception e) {

        }
        return span;
    }

    private static ImageInsertSpan parseImgSpan(String source, ParserResultInfo info) {
        ImageInsertSpan span = null;
        if (info == null || info.picList == null || info.picList.size() <= 0) {
            return span;
        }
        if (StringUtil.isEmpty(source)) {
            return span;
        }
        try {
            // Same parsing as parseBookSpan, but against picList and IMG_END.
            int end = source.indexOf(IMG_END);
            String conunt = source.substring(IMG_MARKER_OPEN.length(), end);
            int count = Integer.parseInt(conunt);
            ImgInsertInfo imgInfo = info.picList.get(count - 1);
            if (imgInfo != null) {
                span = new ImageInsertSpan(imgInfo);
            }
        } catch (Exception e) {

        }
        return span;
    }
}
