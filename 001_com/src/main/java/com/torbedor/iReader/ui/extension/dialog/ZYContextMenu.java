/*
 * Shows a list of Aliquot entries as a system list dialog and hands a tapped entry back to a
 * ListenerSlideText. Every shorter build overload reaches the six-argument build. Along the way
 * they fill in an empty title and a width from Util.dipToPixel with 20. The six-argument build
 * turns the list into id-to-text rows, builds the dialog with ListDialogHelper and shows it. The
 * dialog is kept in a field so that dismiss can close it later.
 */
package com.torbedor.iReader.ui.extension.dialog;

import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.torbedor.iReader.View.box.Aliquot;
import com.torbedor.iReader.View.box.listener.ListenerSlideText;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.OnZYItemClickListener;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ListDialogHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class ZYContextMenu {

	private Context context;
	private AlertDialog dialog;

	public ZYContextMenu(Context context)
	{
		this.context = context;
	}

	public void build(ArrayList<Aliquot> list, int menuX, int menuY, final ListenerSlideText listener)
	{
		build("", list, menuX, menuY, listener);
	}

	public void build(ArrayList<Aliquot> list, int menuWidth, final ListenerSlideText listener)
	{
		build("", list, menuWidth, 0, listener);
	}

	public void build(String title, ArrayList<Aliquot> list, int menuX, int menuY, final ListenerSlideText listener)
	{
		build(title, list, menuX, menuY, Util.dipToPixel(APP.getAppContext(), 20), listener);
	}

	// 按钮菜单显示
	public void build(String title, final ArrayList<Aliquot> list, int menuX, int menuY, int menuWidth, final ListenerSlideText listener)
	{
		if (list != null)
		{
			// A LinkedHashMap keeps the rows in list order. A repeated mAliquotId keeps its first
			// slot but takes the later content.
			Map<Integer, String> items = new LinkedHashMap<Integer, String>();
			{
				for (int i = 0; i < list.size(); i++)
				{
					int aliquotId = list.get(i).mAliquotId;
					String content = list.get(i).mContent;
					items.put(aliquotId, content);
				}
			}

			OnZYItemClickListener itemClickListener = new OnZYItemClickListener() {

				@Override
				public void onItemClick(ZYDialog dialog, AdapterView<?> parent, View view, int position, long id)
				{
					if (listener != null)
					{
						// The tapped Aliquot is looked up by row position in the list and set as
						// the view's tag, which is how onSlideClick receives it.
						view.setTag(list.get(position));
						listener.onSlideClick(view);
					}

				}
			};

			ListDialogHelper helper = new ListDialogHelper(context, items);
			this.dialog = helper.buildDialogSys(context, itemClickListener, null);
			this.dialog.show();
		}
	}

	public void dismiss()
	{

		// Does nothing if build never ran, if build got a null list, or if the dialog is already
		// closed.
		if (dialog != null && dialog.isShowing())
		{
			dialog.dismiss();
		}
	}
}
