/*
 * Shows a RecyclerView list of files queued for WiFi transfer. setItems swaps in a new list and
 * refreshes the view. onBindViewHolder fills each row's status view and name, plus a progress line
 * chosen by the item's upload status. Each row's menu button opens a popup whose only action
 * dismisses it and asks the presenter to delete the item stored on that button's tag.
 */
package com.torbedor.iReader.ui.adapter;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.batch.ui.view.UploadStatusView;
import com.torbedor.iReader.local.fileindex.FileIndexItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.WifiSendlistPresenter;

import java.util.List;

public class UploadListAdapter extends RecyclerView.Adapter
{
	private List<FileIndexItem> items;
	private Context context;
	private WifiSendlistPresenter presenter;

	public UploadListAdapter(Context context, WifiSendlistPresenter presenter)
	{
		this.presenter = presenter;
		this.context = context;
	}

	/**
	 * Must be called before the list is shown, because getItemCount reads items without a null
	 * check.
	 */
	public void setItems(List<FileIndexItem> items)
	{
		this.items = items;
		notifyDataSetChanged();
	}

    /**
     * The row is inflated without a parent, so the layout params of the row layout's root are not
     * applied.
     */
    public ItemViewHolder createItemViewHolder(ViewGroup parent, int viewType)
	{
		View view = LayoutInflater.from(context).inflate(R.layout.wifi_sendlist_item, null);
		return new ItemViewHolder(view);
	}

	public void bindItemView(ItemViewHolder vh, int position)
	{
		FileIndexItem item = items.get(position);
		// The item is stored on the menu view's tag so the popup's delete action can read it back
		// from its anchor.
		vh.itemView.setTag(item);
		vh.menuView.setTag(item);
		vh.statusView.setStatus(item.mUploadStatus);
		vh.nameView.setText(item.mFileName);

		vh.menuView.setOnClickListener(menuClickListener);

		// Status 1 shows the transferred size over the total size as formatted uploaded/total.
		// Statuses 5 and 4 show the success and failure text. Any other value shows the waiting
		// text.
		switch (item.mUploadStatus)
		{
		case 1:
			vh.progressView.setText(String.format("%s/%s", Util.getFileSizeFormatStr(item.mUploadSize), Util.getFileSizeFormatStr(item.mTotalSize)));
			break;
		case 5:
			vh.progressView.setText("传输成功");
			break;
		case 4:
			vh.progressView.setText("传输失败");
			break;
		default:
			vh.progressView.setText("等待传输");
			break;

		}
	}

	@Override
	public int getItemCount()
	{
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
	{
		bindItemView((ItemViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return createItemViewHolder(parent, viewType);
	}

	/**
	 * All rows share one listener, which finds the row's item through the clicked view's tag. Only
	 * a view with id menu opens the popup.
	 */
	private View.OnClickListener menuClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.menu:
				showPopupMenu(v);
				break;
			}
		}
	};

	private void showPopupMenu(final View anchor)
	{

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View menuView = inflater.inflate(R.layout.download_op_menu, null);
		final TextView menuView_Pause = (TextView) menuView.findViewById(R.id.menu_delete);
		boolean night = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
		if (night)
		{
			menuView_Pause.setBackgroundResource(R.drawable.booklibrary_right_menu_night_bg);
		}
		else
		{
			menuView_Pause.setBackgroundResource(R.drawable.booklibrary_right_menu_bg);
		}

		// A focusable popup that accepts outside touches and has a background drawable, so a tap
		// outside it closes it.
		final PopupWindow popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		View anchorView = anchor;
		// The popup drops down from the menu button, shifted 5dp right and 45dp up.
		popupWindow.showAsDropDown(anchorView, Util.dipToPixel(context, 5), Util.dipToPixel(context, -45));
		menuView_Pause.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				popupWindow.dismiss();
				// The anchor's tag is the item set in bindItemView, so the item deleted is the one
				// that row showed when it was last bound.
				FileIndexItem item = (FileIndexItem) anchor.getTag();
				presenter.deleteItem(item);
			}
		});
	}

	/**
	 * Looks up the row's child views once, so binding does not search for them by id each time.
	 */
	public class ItemViewHolder extends RecyclerView.ViewHolder
	{
		public UploadStatusView statusView;
		public TextView nameView;
		public ImageView menuView;
		public TextView progressView;

		public ItemViewHolder(View itemView)
		{
			super(itemView);
			statusView = (UploadStatusView) itemView.findViewById(R.id.status);
			nameView = (TextView) itemView.findViewById(R.id.name);
			menuView = (ImageView) itemView.findViewById(R.id.menu);
			progressView = (TextView) itemView.findViewById(R.id.progress);
		}
	}
}
