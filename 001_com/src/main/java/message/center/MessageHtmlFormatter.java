/*
 * Rewrites each message's title and content in place as plain text in the format fields, leaving
 * the HTML fields as they came.
 */
package message.center;

import android.text.Html;
import android.text.TextUtils;

import com.torbedor.iReader.message.data.MsgItemData;

import java.util.List;

/**
 * Message titles and contents come as HTML; the rows show them as plain text (the "format"
 * fields), worked out once when a page of messages arrives.
 */
public class MessageHtmlFormatter {

    public static void formatMessageHtml(List<MsgItemData> list) {
        if (list == null) {
            return;
        }
        for (MsgItemData item : list) {
            item.setTitleFormat(toText(item.getTitle()));
            item.setContentFormat(toText(item.getContent()));
        }
    }

    private static String toText(String html) {
        if (TextUtils.isEmpty(html)) {
            return html;
        }
        // Null and empty pass through unchanged; otherwise tags are dropped, entities decoded and
        // the ends trimmed, so "<b>A &amp; B</b>" becomes "A & B".
        return Html.fromHtml(html).toString().trim();
    }
}
