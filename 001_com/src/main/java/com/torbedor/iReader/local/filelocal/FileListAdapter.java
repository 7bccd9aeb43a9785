/*
 * Backs a file browser list whose rows are either file or folder items (view type 0) or section
 * label items (view type 1), and tracks how many files the user has checked. Callers hand it
 * FileItem lists whose elements are copied into its own list, and getItems returns that live list,
 * so sorting and label removal change what is shown. Checkbox clicks and the select, deselect and
 * recount methods report selectedCount to the supplied Handler as message 808 with the count in
 * arg1; replacing the items and deselectOthers change the count without a message. The chosen sort
 * type is saved under the preference key fileSortType, and only type 2 keeps label rows between
 * items.
 */
package com.torbedor.iReader.local.filelocal;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FileListAdapter extends BaseAdapter {
	/**
	 * Holds label and file rows together in display order; the constructor and replace methods add
	 * the caller's elements to this list, so later changes to the caller's own list do not show
	 * here.
	 */
	private ArrayList<FileItem> items = new ArrayList<FileItem>();
	private LayoutInflater inflater = null;
	private Handler handler;
	/**
	 * Count of checked files sent to the handler; it is public, so outside code can also change it
	 * without any message being sent.
	 */
	public int selectedCount;
	private Activity activity;
	
	/**
	 * 需要高亮显示的文件名，用于闪烁提醒用户
	 */
	private String highlightName;

	/**
	 * A null item list leaves the adapter empty; the handler both receives selection-count
	 * messages and runs the delayed shake animation for the highlighted row.
	 */
	public FileListAdapter(Activity activity, Handler handler,
			ArrayList<FileItem> items, String highlightName) {
		super();
		this.activity = activity;
		this.items.clear();
		if (items != null)
			this.items.addAll(items);
		this.handler = handler;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		selectedCount = 0;
		this.highlightName = highlightName;
	}

	/**
	 * Swaps in a new list and zeroes the count without redrawing or messaging the handler; the
	 * caller must call notifyDataSetChanged for the new rows to appear.
	 */
	public void replaceItems(ArrayList<FileItem> items) {
		this.items.clear();
		if (items != null)
			this.items.addAll(items);
		selectedCount = 0;
	}

	public String getHighlightName() {
		return highlightName;
	}

	public void setHighlightName(String highlightName) {
		this.highlightName = highlightName;
	}

	/**
	 * Same reset as replaceItems but also redraws; the handler is still not told that the count
	 * went back to zero.
	 */
	public void replaceItemsAndRefresh(ArrayList<FileItem> items) {
		this.items.clear();
		if (items != null)
			this.items.addAll(items);
		selectedCount = 0;
		notifyDataSetChanged();
	}

	/**
	 * Behaves exactly like replaceItems: no redraw and no message.
	 */
	public void replaceItemsQuietly(ArrayList<FileItem> items) {
		this.items.clear();
		if (items != null)
			this.items.addAll(items);
		selectedCount = 0;
	}

	/**
	 * Appends at the end of the list without adding a label row for it, then redraws; null is
	 * ignored.
	 */
	public void addItem(FileItem item) {
		if (item == null)
			return;
		if (this.items == null)
			this.items = new ArrayList<FileItem>();
		this.items.add(item);
		notifyDataSetChanged();
	}

	/**
	 * Returns the live internal list, not a copy; sortItems sorts it in place and FileLocalIndexer
	 * searches it directly.
	 */
	public ArrayList<FileItem> getItems() {
		return items;
	}

	/**
	 * Subtracts count and clamps at zero, e.g. selectedCount 2 minus 3 gives 0, then reports the
	 * new value.
	 */
	public void decreaseSelectedCount(int count) {
		selectedCount -= count;
		selectedCount = (selectedCount <= 0) ? 0 : selectedCount;
		this.notifySelectionChanged();
	}

	/**
	 * Removes the row and possibly its label (see removeItem); if the removed item was checked the
	 * count drops by one and is reported before the list redraws.
	 */
	public void removeItemAndRefresh(FileItem item) {
		if (item == null)
			return;
		this.removeItem(item);

		if (item.mSelected) {
			selectedCount--;
			notifySelectionChanged();
		}
		notifyDataSetChanged();
	}

	/**
	 * Counts rows that are neither labels nor folders and not yet imported, whether or not they
	 * are checked; a label, a folder, an imported file and two new files give 2.
	 */
	public int countImportableFiles() {
		if (items == null)
			return 0;
		int itemCount = items.size();
		int count = 0;
		for (int i = 0; i < itemCount; i++) {
			FileItem item = items.get(i);
			if (!item.isLabel() && !item.isDirectory() && !item.mImport) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Removes one item plus a label left with no items; it neither redraws nor changes
	 * selectedCount. Removal goes from the higher index down, so index - 1 still points at the
	 * label after the item is gone. Example: in [label A, a1, label B, b1], removing b1 also
	 * removes label B, and removing a1 also removes label A. An item lacking such a label
	 * neighbour is removed alone, and one that indexOf cannot find leaves the list untouched.
	 */
	public void removeItem(FileItem item) {
		if (items == null || items.size() == 0)
			return;
		int index = items.indexOf(item);
		if (index >= 0) {
			if (index == items.size() - 1) {
				// last item: also drop the label right before it
				if (index - 1 >= 0) {
					FileItem prevItem = items.get(index - 1);
					if (prevItem.isLabel()) {
						items.remove(index);
						items.remove(index - 1);
					} else
						items.remove(index);
				} else {
					items.remove(index);
				}
			} else {
				// item between a label and the next label: drop that label too
				if (index - 1 >= 0 && index + 1 <= items.size() - 1) {
					FileItem prevItem = items.get(index - 1);
					FileItem nextItem = items.get(index + 1);

					if (prevItem.isLabel() && nextItem.isLabel()) {
						items.remove(index);
						items.remove(index - 1);
					} else
						items.remove(index);
				} else
					items.remove(index);
			}
		}
	}

	/**
	 * Ignores a null item or an empty path; otherwise rebinds the item to the file at fullPath and
	 * redraws so its row shows the new values.
	 */
	public void setItemFile(FileItem item, String fullPath) {
		if (item == null)
			return;
		if (TextUtils.isEmpty(fullPath))
			return;
		item.setFile(new File(fullPath), null);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return getFileItem(position);
	}

	public FileItem getFileItem(int position) {
		// Returns null only when the list is null; an out-of-range position makes ArrayList.get
		// throw IndexOutOfBoundsException.
		return items == null ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * The item's mUIType picks the layout, 0 for a file or folder row and 1 for a label; ListView
	 * needs each type to be below getViewTypeCount, so mUIType must stay 0 or 1.
	 */
	@Override
	public int getItemViewType(int position) {
		ArrayList<FileItem> items = getItems();
		FileItem item;
		int uiType;
		if (items == null) {
			uiType = 1;
		} else {
			item = items.get(position);
			uiType = item.mUIType;
		}
		return uiType;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@SuppressLint({ "DefaultLocale", "InflateParams" })
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FileItem item = null;
		LabelViewHolder labelViewHolder;
		FileViewHolder fileViewHolder;

		// True only for a freshly inflated row, so the highlight shake plays when a row is first
		// created and not each time a recycled row is rebound.
		boolean animateFlag = convertView == null;
		int uiType = getItemViewType(position);
		switch (uiType) {
		// file
		case 0:
			if (convertView == null) {
				fileViewHolder = new FileViewHolder();
				// Inflated with a null parent, so the root's layout_ attributes are not applied
				// from the list; the view lookups below are cached in the holder set as the row's
				// tag.
				convertView = inflater.inflate(R.layout.file_browser_edititem,
						null);
				fileViewHolder.nameView = (TextView) convertView
						.findViewById(com.torbedor.ad.R.id.text);
				fileViewHolder.icon = (ImageView) convertView
						.findViewById(com.torbedor.ad.R.id.icon);
				fileViewHolder.titleView = (TextView) convertView
						.findViewById(R.id.icon_title);
				fileViewHolder.typeView = (TextView) convertView
						.findViewById(R.id.item_type);
				fileViewHolder.sizeView = (TextView) convertView
						.findViewById(R.id.item_size);
				fileViewHolder.checkBox = (AppCompatCheckBox) convertView
						.findViewById(R.id.selectBox);
				fileViewHolder.importedView = convertView
						.findViewById(R.id.tvinclude);
				fileViewHolder.countView = (TextView) convertView
						.findViewById(R.id.item_file_sum);
				fileViewHolder.checkBoxArea = convertView.findViewById(R.id.flselectBox);
			} else {
				fileViewHolder = (FileViewHolder) convertView.getTag();
			}
			item = getFileItem(position);
			fileViewHolder.item = item;
			convertView.setTag(fileViewHolder);
			// Folders show the icon; other rows hide it and show a coloured type badge filled by
			// bindBookTypeLabel.
			if (item.isDirectory()) {
				fileViewHolder.titleView.setVisibility(View.INVISIBLE);
				fileViewHolder.icon.setVisibility(View.VISIBLE);
			} else {// 非文件夹
				fileViewHolder.titleView.setVisibility(View.VISIBLE);
				fileViewHolder.icon.setVisibility(View.INVISIBLE);
				bindBookTypeLabel(fileViewHolder.titleView, item);
			}
			fileViewHolder.nameView.setText(item.mFileName);

			final View anchorView = convertView;
			// The highlight matches the file's simple name, not its full path; a matching row gets
			// the theme's red text and, when newly inflated, a shake posted 500 ms later so it
			// starts after getView has returned the row.
			if (item.mFile != null && !StringUtil.isEmpty(highlightName)) {
				if (highlightName.equals(item.mFile.getName())) {
					fileViewHolder.nameView.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));

					if (animateFlag) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								anchorView.startAnimation(AnimationUtils.loadAnimation(anchorView.getContext(), R.anim.shake));
							}
						}, 500);
					}
				}else{
					// Each non-matching branch resets the colour because a recycled row may still
					// carry the red text of a highlighted item.
					fileViewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.color_common_text_primary));
				}
			}else {
				fileViewHolder.nameView.setTextColor(activity.getResources().getColor(R.color.color_common_text_primary));
			}

			fileViewHolder.typeView.setVisibility(View.INVISIBLE);
			if (item.isFile()) {
				fileViewHolder.sizeView.setVisibility(View.VISIBLE);
				fileViewHolder.countView.setVisibility(View.INVISIBLE);
				// An empty string from the size formatter is replaced by 0B so the size column is
				// never blank.
				String sizeText = Util.getFileSizeFormatStr(item.mFileSize);
				if (sizeText.equals("")) {
					sizeText = "0B";
				}
				fileViewHolder.sizeView.setText(sizeText);
				// Imported files show the included marker in place of the checkbox, so they cannot
				// be checked from their row.
				if (item.mImport) {
					fileViewHolder.checkBox.setVisibility(View.INVISIBLE);
					fileViewHolder.importedView.setVisibility(View.VISIBLE);
				} else {
					fileViewHolder.checkBox.setVisibility(View.VISIBLE);
					fileViewHolder.importedView.setVisibility(View.INVISIBLE);
				}
			} else {//文件夹
				// For folders mFileSize is printed as a count followed by the item string, e.g. 12
				// becomes "12 " plus that string, and the checkbox is hidden.
				fileViewHolder.countView.setVisibility(View.VISIBLE);
				fileViewHolder.sizeView.setVisibility(View.INVISIBLE);
				fileViewHolder.countView.setText(String.format("%d %s",
						item.mFileSize, APP.getString(R.string.item)));
				fileViewHolder.checkBox.setVisibility(View.INVISIBLE);
				fileViewHolder.importedView.setVisibility(View.INVISIBLE);
			}
			// The listener below is an OnClickListener, so this programmatic setChecked does not
			// change selectedCount; it also runs for folders and imported files whose box is
			// hidden.
			fileViewHolder.checkBox.setChecked(item.mSelected);
			
			//切换勾选状态并更新选中数量
			final FileItem checkedItem = item;
			// A new listener on every bind captures the row's current item, so a recycled checkbox
			// toggles the right FileItem; the item's flag, not the checkbox, decides the new
			// state, and each click sends the count to the handler.
			fileViewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					checkedItem.mSelected = !checkedItem.mSelected;
					if (checkedItem.mSelected)
						selectedCount++;
					else
						selectedCount--;
					notifySelectionChanged();
				}
			});
			break;
			
		case 1:
			if (convertView == null) {
				labelViewHolder = new LabelViewHolder();
				// Label rows use their own layout, and their LabelViewHolder tag is how
				// FileLocalListView finds label rows among its children.
				convertView = inflater.inflate(R.layout.file_browser_label_layout_index, null);
				labelViewHolder.titleView = (TextView) convertView
						.findViewById(R.id.file_list_label_text);
				labelViewHolder.lineView = convertView
						.findViewById(R.id.file_list_label_line);
				convertView.setTag(labelViewHolder);
			}else{
				labelViewHolder = (LabelViewHolder) convertView.getTag();
			}
			item = getFileItem(position);
			labelViewHolder.item = item;
			convertView.setTag(labelViewHolder);
			labelViewHolder.titleView.setText(item.mTitle);
			break;
		}
		return convertView;
	}

	/**
	 * Recomputes the count from scratch: items that canImport approves and that are not yet
	 * imported are checked, all others are unchecked, so two new files and one imported file give
	 * 2. An empty list zeroes the count and returns without a message or redraw.
	 */
	public void selectAllImportable() {
		selectedCount = 0;
		if (this.items == null || items.size() <= 0)
			return;
		int count = items.size();
		for (int i = 0; i < count; i++) {
			FileItem item = items.get(i);
			if (item.canImport() && !item.mImport) {
				item.mSelected = true;
				selectedCount++;
			} else
				item.mSelected = false;
		}
		this.notifySelectionChanged();
		notifyDataSetChanged();
	}

	/**
	 * Builds a fresh Message each call with what 808 and the count in arg1; with no handler the
	 * count changes silently.
	 */
	private void notifySelectionChanged() {
		if (handler == null)
			return;
		Message m = new Message();
		m.what = 808;
		m.arg1 = selectedCount;
		handler.sendMessage(m);
	}

	/**
	 * Rebuilds the count from the mSelected flags, counting only items for which canImport is
	 * true, then reports and redraws; an empty list zeroes the count without a message.
	 */
	public void recountSelected() {
		selectedCount = 0;
		if (this.items == null || items.size() <= 0)
			return;
		int count = items.size();
		for (int i = 0; i < count; i++) {
			FileItem item = items.get(i);
			if (item.mSelected && item.canImport())
				selectedCount++;
		}
		notifySelectionChanged();
		notifyDataSetChanged();
	}

	/**
	 * Clears each mSelected flag, then reports zero and redraws; an empty list only zeroes the
	 * count and sends nothing.
	 */
	public void deselectAll() {
		selectedCount = 0;
		if (this.items == null || items.size() <= 0)
			return;
		int count = items.size();
		for (int i = 0; i < count; i++) {
			FileItem item = items.get(i);
			if (item.mSelected) {
				item.mSelected = false;
			}
		}
		notifySelectionChanged();
		notifyDataSetChanged();
	}

	/**
	 * 取消第一个路径与目标路径不同的已勾选项
	 */
	public void deselectOthers(String targetPath) {
		// Lowers selectedCount for the unchecked item without sending a message. It unchecks only
		// the first checked item whose path differs from targetPath, then stops.
		if (this.items == null || items.size() <= 0)
			return;
		int count = items.size();

		for (int i = 0; i < count; i++) {
			FileItem item = items.get(i);
			if (!item.getFullPath().equals(targetPath) && item.mSelected) {
				item.mSelected = false;
				selectedCount--;
				return;
			}
		}
	}

	/**
	 * Deletes every label row in place; the index advances only when nothing was removed, so two
	 * labels in a row are both deleted. It neither redraws nor touches selectedCount.
	 */
	public void removeLabels() {
		if (items == null)
			return;
		int i = 0;
		while (items != null && i < items.size()) {
			FileItem item = items.get(i);
			if (item.isLabel())
				items.remove(i);
			else
				i++;
		}
	}

	/**
	 * View holder for label rows; it is public because FileLocalListView tests child tags against
	 * this type.
	 */
	public static class LabelViewHolder {
		public FileItem item;
		public TextView titleView;
		public CheckBox checkBox;
		public View lineView;
	}

	/**
	 * Cached view lookups for a file or folder row, stored as the row's tag.
	 */
	private static class FileViewHolder {
		private FileItem item;
		private ImageView icon;
		private TextView titleView;
		private TextView nameView;
		private TextView typeView;
		private TextView sizeView;
		private TextView countView;
		private AppCompatCheckBox checkBox;
		private View importedView;
		private View checkBoxArea;
	}

	/**
	 * Picks badge text and background from mBookType: each listed type gets its own string
	 * resource and a gray, orange, green or blue shape, unknown types fall back to the txt text on
	 * blue, and type 4 keeps empty text on gray. Texts longer than 3 characters switch to the
	 * smaller font dimension.
	 */
	private void bindBookTypeLabel(TextView tv, FileItem item) {
		if (tv == null || item == null) {
			return;
		}

		String content = "";
		int bgRes = R.drawable.shape_local_book_type_gray;
		switch (item.mBookType) {
		case 2: {
			content = APP.getString(R.string.local_book_type_umd);
		}
			break;

		case 3: {
			content = APP.getString(R.string.local_book_type_chm);
		}
			break;

		case 12: {
			content = APP.getString(R.string.local_book_type_pdf);
			bgRes = R.drawable.shape_local_book_type_orange;
		}
			break;

		case 17: {
			content = APP.getString(R.string.local_book_type_xls);
			bgRes = R.drawable.shape_local_book_type_green;
		}
			break;

		case 8: {
			content = APP.getString(R.string.local_book_type_ebk2);
		}
			break;

		case 20: {
			content = APP.getString(R.string.local_book_type_ppt);
			bgRes = R.drawable.shape_local_book_type_orange;
		}
			break;

		case 18: {
			content = APP.getString(R.string.local_book_type_xlsx);
			bgRes = R.drawable.shape_local_book_type_green;
		}
			break;

		case 15: {
			content = APP.getString(R.string.local_book_type_docx);
			bgRes = R.drawable.shape_local_book_type_blue;
		}
			break;

		case 21: {
			content = APP.getString(R.string.local_book_type_pptx);
			bgRes = R.drawable.shape_local_book_type_orange;
		}
			break;

		case 16: {
			content = APP.getString(R.string.local_book_type_wps);
			bgRes = R.drawable.shape_local_book_type_blue;
		}
			break;

		case 14: {
			content = APP.getString(R.string.local_book_type_doc);
			bgRes = R.drawable.shape_local_book_type_blue;
		}
			break;

		case 19: {
			content = APP.getString(R.string.local_book_type_et);
			bgRes = R.drawable.shape_local_book_type_green;
		}
			break;

		case 9: {
			content = APP.getString(R.string.local_book_type_ebk3);
		}
			break;

		case 22: {
			content = APP.getString(R.string.local_book_type_dps);
			bgRes = R.drawable.shape_local_book_type_orange;
		}
			break;

		case 25: {
			content = APP.getString(R.string.local_book_type_mobi);
		}
			break;

		case 29:
			content = APP.getString(R.string.local_book_type_hwn);
			bgRes = R.drawable.shape_local_book_type_blue;
			break;

		case 4:
			break;

		// Types 5 and 24 share the epub badge.
		case 5:
		case 24: {
			content = APP.getString(R.string.local_book_type_epub);
			bgRes = R.drawable.shape_local_book_type_green;
		}
			break;

		default: {
			content = APP.getString(R.string.local_book_type_txt);
			bgRes = R.drawable.shape_local_book_type_blue;
		}
			break;
		}

		tv.setText(content);
		tv.setBackgroundDrawable(APP.getResources().getDrawable(bgRes));
		if (content.length() > 3) {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_small));
		} else {
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, APP.getResources().getDimension(R.dimen.local_book_type_font_size_large));
		}
	}

	/**
	 * 设置不同的排序方式
	 */
    public void sortItems(int type){
        // Types 1 and 3 drop labels and sort in place with the matching comparator; type 2 sorts
        // with its comparator and then adds title headers back through FileLocalManager. Each case
        // returns early, without saving, when the stored fileSortType (2 if never saved) already
        // equals the request, so asking for type 2 on first use changes nothing. Any other type
        // skips sorting but is still saved.
        switch (type){
        	case 1:
        	    //相同的排序就不重新排了
                if(SPHelper.getInstance().getInt("fileSortType" , 2) == 1){
                    return;
                }
				//去掉标签
				removeLabels();
				ArrayList<FileItem> items = getItems();
				Comparator timeComparator = FileSortComparators.getComparator(1, true);
				if (items != null && !items.isEmpty() && timeComparator != null) {
					Collections.sort(items, timeComparator);
				}

				notifyDataSetChanged();
				break;

			case 3:
				if(SPHelper.getInstance().getInt("fileSortType" , 2) == 3){
					return;
				}

				//去掉标签
				removeLabels();
				ArrayList<FileItem> items2 = getItems();
				Comparator sizeComparator = FileSortComparators.getComparator(3, true);

				if (items2 != null && !items2.isEmpty() && sizeComparator != null) {
					Collections.sort(items2, sizeComparator);
				}

				notifyDataSetChanged();
				break;

			case 2:
				//默认按照这个来排
				if(SPHelper.getInstance().getInt("fileSortType" , 2) == 2){
                    return;
                }

				//按照首字母进行排列
				ArrayList<FileItem> items3 = getItems();
				Comparator pinyinComparator = FileSortComparators.getComparator(2, true);
				// Headers are added only when sorting took place; an empty list or a missing
				// comparator leaves the list as it was.
				if (items3 != null && !items3.isEmpty() && pinyinComparator != null) {
					Collections.sort(items3, pinyinComparator);
					//加上头标签
					FileLocalManager.getInstance().addTitleHeaders(items3);
				}

				notifyDataSetChanged();

				break;

			default:
				break;
		}

		//保存排序方式
		SPHelper.getInstance().setInt("fileSortType", type);
	}
}
