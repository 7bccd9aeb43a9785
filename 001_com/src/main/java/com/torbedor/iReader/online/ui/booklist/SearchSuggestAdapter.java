/*
 * Adapts search suggestions for a list, with history strings first and book list entries after
 * them, so getCount is the sum of both arrays. setHistory replaces the history, and setEntries
 * drops entries whose label equals a history item, so the filter only covers history that was set
 * before. getView chooses an icon by row kind, highlights the keyword through
 * Util.searchKeyWords2Html, and stores the plain label as the row's tag.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import booklist.model.BookListItem;
import com.torbedor.iReader.tools.Util;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SearchSuggestAdapter extends BaseAdapter {
	/**
	 * Both arrays start empty so getCount and getView work before any data is set.
	 */
	private BookListItem[] bookEntries = {};
	private String keyword = "";
	private Context context;
	private String[] historyItems = {};

	public SearchSuggestAdapter(Context context) {
		this.context = context;
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	/**
	 * Example: history ["a"] and entries labelled "a" and "b" leave only the "b" entry, with j =
	 * 1.
	 */
	public void setEntries(String keyword, BookListItem[] entries) {
		this.keyword = keyword;
		if (historyItems != null && entries != null) {
			BookListItem[] list = new BookListItem[entries.length];
			int j = 0;
			for (int i = 0; i < entries.length; i++) {
				BookListItem item = entries[i];
				int k = 0;
				for (; k < historyItems.length; k++) {
					if (item.label.equals(historyItems[k])) {
						break;
					}
				}
				// k reaching the end means no history item matched, so the entry is kept.
				if (k == historyItems.length) {
					list[j] = item;
					j++;
				}
			}
			// Cuts the array to the j entries kept.
			entries = Arrays.copyOf(list, j);
		}
		bookEntries = entries;
		notifyDataSetChanged();
	}

	public void clear() {
		bookEntries = new BookListItem[0];
		historyItems = new String[0];
		notifyDataSetChanged();
	}

	public void setHistory(String keyword, String[] items) {
		this.keyword = keyword;
		// A null history is stored as an empty array, which keeps the length arithmetic valid.
		historyItems = items == null ? new String[0] : items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return historyItems.length + bookEntries.length;
	}

	@Override
	public Object getItem(int position) {
		if (historyItems != null && historyItems.length > 0 && position < historyItems.length) {
			return historyItems[position];
		}
		// Entries are indexed after the history, e.g. with 2 history items position 3 maps to
		// bookEntries[1].
		return bookEntries[(position - (historyItems == null ? 0 : historyItems.length))];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View item = convertView;
		if (item == null) {
			item = LayoutInflater.from(context).inflate(R.layout.book_list__search_suggest_item_view, parent, false);
		}
		TextView view = (TextView) item.findViewById(R.id.searching_view__content_item_view__title);
		Drawable drawable = context.getResources().getDrawable(R.drawable.book_list__search_suggest_item_view__book_icon);
		String label_text;
		if (position < historyItems.length) {
			label_text = historyItems[position];
			drawable = context.getResources().getDrawable(R.drawable.searching_view__content_item_view__history_icon);
		} else {
			label_text = bookEntries[(position - historyItems.length)].label;
			// Entries with count 1 use the author icon; all other entries keep the book icon.
			if (bookEntries[(position - historyItems.length)].count == 1) {
				drawable = this.context.getResources().getDrawable(R.drawable.book_list__search_suggest_item_view__author_icon);
			}
		}
		view.setText(Util.searchKeyWords2Html(label_text, keyword));
		view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		// The tag holds the label without highlighting.
		item.setTag(label_text);
		return item;
	}

	private SpannableString highlightKeyword(String text, String keyword) {
		SpannableString str = new SpannableString(text);
		Pattern p;
		try {
			// The keyword is compiled as a regular expression, not matched literally; a bad
			// pattern or any other error returns the text without spans.
			p = Pattern.compile(keyword);
			Matcher m = p.matcher(str);
			while (m.find()) {
				int start = m.start();
				int end = m.end();
				ForegroundColorSpan span = new ForegroundColorSpan(Color.rgb(232, 85, 77));
				str.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		} catch (PatternSyntaxException e) {
		} catch (Throwable e) {
		}

		return str;
	}
}
