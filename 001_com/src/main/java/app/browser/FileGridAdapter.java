/*
 * Shows image files as grid tiles with a toggle button for choosing at most one file, while label
 * rows are drawn by the parent list adapter. Each tile shows the name, a size in KB or MB, and a
 * thumbnail loaded from the file's path. Directory tiles show a folder icon and an item count, and
 * they cannot be selected. Tapping a tile's toggle flips the item's mSelected flag, asks the
 * parent to clear another selected item, and posts message 808 to the handler. That message
 * carries the chosen path, or an empty string when the file is deselected.
 */
package app.browser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.local.ui.LocalIconImageView;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.extension.view.CompoundButton_EX;

import java.util.ArrayList;

public class FileGridAdapter extends FileListAdapter {

	public FileGridAdapter(Context cxt, Handler handler,
			ArrayList<FileItem> itemArray, int viewMode) {
		super(cxt, handler, itemArray, viewMode);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An empty list or an out-of-range position returns the recycled view unchanged, which may
		// be null.
		if (items == null || items.size() <= 0 || position >= items.size()) {
			return convertView;
		}
		FileItem item_p = items.get(position);
		if (item_p.isLabel()) {
			return createLabelView(position, convertView, parent);
		}
		//这里应该是减少不必要的初始化
		if (convertView == null || (convertView.findViewById(com.torbedor.ad.R.id.icon) == null)) {
			convertView = inflater.inflate(
					R.layout.file_browser_item_image, null);
		}

		bindGridItem(convertView, item_p);
		convertView.setTag(item_p);
		return convertView;
	}

	@SuppressLint({ "DefaultLocale", "SetTextI18n" })
	private void bindGridItem(View container, final FileItem item) {
		LocalIconImageView imageView = (LocalIconImageView) container
				.findViewById(R.id.local_icon);
		final CompoundButton_EX checkbox = (CompoundButton_EX) container
				.findViewById(R.id.defualt_compoundButton);
		TextView name = (TextView) container.findViewById(R.id.image_name_t);
		TextView type = (TextView) container.findViewById(R.id.image_type);
		name.setText(item.mFileName);
		// For directories the size comes from mFileSize as an item count instead. For example,
		// 1,572,864 bytes gives 1536.0 KB, which is not below 1024, so the tile shows "1.50MB".
		double sizeKB = item.mFile.length() / 1024.0;
		if (item.isDirectory()) {
			imageView.setSrcBitmap(R.drawable.file_type_folder);
			checkbox.setVisibility(View.INVISIBLE);
			type.setText(String.format("%d", Long.valueOf(item.mFileSize)) + APP.getString(R.string.item));
		} else {
			if (sizeKB < 1024) {
				type.setText(String.format("%.2fKB", sizeKB));
			} else {
				type.setText(String.format("%.2fMB", sizeKB / 1024.0));
			}
			checkbox.setVisibility(View.VISIBLE);
			imageView.setSrcBitmapPath(item.getFullPath());
			checkbox.setChecked(item.mSelected);
			if (item.mSelected) {
				checkbox.setText(APP.getResources().getString(R.string.btn_apply_ed));
			}else{
				checkbox.setText(APP.getResources().getString(R.string.btn_apply));
			}
			checkbox.setColorStateList();
			checkbox.setBackgroundDrawable(ThemeManager.getInstance()
					.getDrawable(R.drawable.default_btn_selector_c));
			checkbox.setFocusable(false);
			// A new listener is attached on every bind so that it captures the item now shown in
			// this recycled view, not an earlier one.
			checkbox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					item.mSelected = !item.mSelected;
					checkbox.setChecked(item.mSelected);
					if (item.mSelected) {
						checkbox.setText(APP.getResources().getString(R.string.btn_apply_ed));
					}else{
						checkbox.setText(APP.getResources().getString(R.string.btn_apply));
					}
					// The parent clears only the first other selected item it finds and resets its
					// selectedCount to 0 without notifying. Single selection therefore holds only
					// while at most one other item was selected.
					clearSelectionExcept(item.getFullPath());
					if (handler != null) {
						// arg2 carries the button id and obj carries the path, unlike the parent's
						// 808 message, which puts viewMode in obj and the count in arg1.
						if (item.mSelected) {
							Message msg = new Message();
							msg.what = 808;
							msg.arg2 = R.id.defualt_compoundButton;
							msg.obj = item.getFullPath();
							handler.sendMessage(msg);
						} else {
							Message msg = new Message();
							msg.what = 808;
							msg.arg2 = R.id.defualt_compoundButton;
							msg.obj = "";
							handler.sendMessage(msg);
						}
					}
				}
			});
		}
	}
}
