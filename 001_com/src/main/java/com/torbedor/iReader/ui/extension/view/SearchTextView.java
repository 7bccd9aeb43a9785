/*
 * Highlights every case-insensitive occurrence of a search string in a summary with the accent
 * colour. It scans lowercase copies of both strings and places a foreground span on each match.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;

/**
 * A line of the book's search results: the summary, with each match of the search words shown
 * in the accent colour.
 */
public class SearchTextView extends TextView {

    public SearchTextView(Context context) {
        super(context);
    }

    public SearchTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSearchKeyWords(String summary, String keyWords) {
        // A null summary is shown as empty text.
        if (summary == null) {
            summary = "";
        }
        SpannableString text = new SpannableString(summary);
        // Skipping an empty key also keeps the loop from stalling, since indexOf of an empty
        // string returns the start index every time.
        if (!TextUtils.isEmpty(keyWords)) {
            int color = getResources().getColor(R.color.color_common_text_accent);
            String lower = summary.toLowerCase();
            String key = keyWords.toLowerCase();
            // Each search resumes after the previous match, so matches never overlap: "aaaa" with
            // "aa" colours 0–2 and 2–4.
            for (int i = lower.indexOf(key); i >= 0; i = lower.indexOf(key, i + key.length())) {
                text.setSpan(new ForegroundColorSpan(color), i, i + key.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(text);
    }
}
