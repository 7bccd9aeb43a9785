/*
 * Keeps a list of items, a caption label and an inflater taken from the supplied context, and
 * answers count, item and id queries from that list. Subclasses supply the rows by overriding
 * getView. Items can be appended later, and a null list counts as empty in the count and item
 * lookups.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.util.ArrayList;

public abstract class BaseListAdapter<T> extends BaseAdapter {

	protected Context context;
	protected LayoutInflater inflater;
	protected ArrayList<T> items;
	protected String label;
	protected ListDialogHelper dialogHelper;

	public BaseListAdapter(Context context, ArrayList<T> list, String label) {
		super();
		this.context = context;
		this.items = list;
		this.label = label;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Appends the given items after the current ones and creates the list on first use. A null or
	 * empty argument changes nothing. This method does not call notifyDataSetChanged.
	 */
	public void addItems(final ArrayList<T> array) {
		if (null == array || array.isEmpty()) {
			return;
		}
		if (null == items) {
			items = new ArrayList<T>();
		}

		items.addAll(items.size(), array);
	}

	@Override
	public int getCount() {
		return null == items ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null == items ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row position.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}

	/**
	 * Only in multi-window mode does a configuration change close an open list dialog through the
	 * helper.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		if (APP.isInMultiWindowMode && dialogHelper != null) {
			dialogHelper.tryDimissAlertDialog();
		}
	}
}
