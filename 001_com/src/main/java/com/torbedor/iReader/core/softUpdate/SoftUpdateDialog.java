/*
 * Shows a software-update dialog listing release notes parsed from a JSON string array, titled
 * with the installed and the offered version. show(Activity, String, String) stores the arguments
 * and builds the dialog at once, while showForced stores them, sets forceUpdate and hands the
 * object to the presenter base through register(). The submit and close buttons both end by
 * unregistering in forced mode or hiding otherwise, and close can also exit the app when
 * SoftUpdateManager reports a forced update. The activity is held weakly, so show() quietly does
 * nothing once it has been collected.
 */
package com.torbedor.iReader.core.softUpdate;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.tools.ApkInstaller;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.presenter.BasePresenter2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SoftUpdateDialog extends BasePresenter2<BaseFragment> {
	private String contentJson;
	private String version;
	private boolean forceUpdate;
	/**
	 * Weak so this presenter does not keep the activity alive; show() re-reads it and stops when
	 * it is gone.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * Non-null only while a dialog built by show() exists; hide() clears it, and isExpired reads
	 * it.
	 */
	private ZYDialog dialog;

	public SoftUpdateDialog(BaseFragment base) {
		super(base);
	}

	public void show(Activity activity, String contentJson, String version) {
		if (activity == null) {
			return;
		}
		activityRef = new WeakReference<Activity>(activity);
		this.contentJson = contentJson;
		this.version = version;
		show();
	}

	public void showForced(Activity activity, String contentJson, String version) {
		if (activity == null) {
			return;
		}

		activityRef = new WeakReference<Activity>(activity);
		this.contentJson = contentJson;
		this.version = version;
		forceUpdate = true;
		register();
	}

	/**
	 * A malformed contentJson is only logged and leaves the list without an adapter, but the title
	 * and both button listeners are still set. For example "[\"Fix\",\"\",\"New\"]" yields two
	 * rows, because DescAdapter drops the empty entry.
	 */
	private void fillDialogView(View root, String contentJson, String version) {
		ImageView closeButton = (ImageView) root.findViewById(R.id.dialog_public_top_bar_title_close);
		TextView title = (TextView) root.findViewById(R.id.soft_update_title_version);
		Button submit = (Button) root.findViewById(R.id.soft_update_submit);
		ListView contentView = (ListView) root.findViewById(R.id.soft_update_listViewId);

		try {
			JSONArray array = new JSONArray(contentJson);

			DescAdapter adapter = new DescAdapter(array);
			contentView.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			LOG.e(e);
		}

		String titlePrefix = ApkInstaller.getVersionName(APP.getAppContext());
		// The format string receives the installed version name first and the offered version
		// second.
		title.setText(String.format(APP.getString(R.string.soft_update_des_title), titlePrefix, version));

		submit.setOnClickListener(submitListener);

		closeButton.setOnClickListener(closeListener);
	}

	@Override
	public boolean canShow() {
		if (isExpired()) {
			return false;
		}

		if (!CloudBookshelfSync.getInstance().deferUpdateCallback(this)) {
			return false;
		} 
 
		return true;
	}

	@Override
	public void show() {
		Activity activity  = activityRef.get();
		if (activity == null) {
			return;
		}
		
		View contentView = View.inflate(activity, R.layout.soft_update_des, null);
		fillDialogView(contentView, contentJson, version);
		// Neither back nor outside touches can cancel it, so the dialog closes only through the
		// two button listeners; its height is two thirds of the display height, in integer
		// arithmetic.
		dialog = ZYDialog.newDialog(activity).setTheme(R.style.DialogYesDimEnabled).setContent(contentView).setCanceledOnTouchOutside(false).setCancelable(false)

				.setContentHeight((DeviceInfor.DisplayHeight() * 2 / 3)).create();

		dialog.show();
	}

	@Override
	public void hide() {
		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = null;
	}

	@Override
	public boolean isExpired() {
		return dialog == null ? false : dialog.isShowing();
	}

	@Override
	public void register() {
		super.register();
	}

	@Override
	public void unregister() {
		super.unregister();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SoftUpdateDialog) {
			SoftUpdateDialog other = (SoftUpdateDialog) o;
			boolean ret = true;
			if (ret) {
				ret = contentJson != null ? contentJson.equals(other.contentJson) : other.contentJson == null;
			}

			if (ret) {
				ret = version != null ? version.equals(other.version) : other.version == null;
			}
			if (ret) {
				ret = forceUpdate == other.forceUpdate;
			}

			return ret;
		}
		return super.equals(o);
	}

	private View.OnClickListener submitListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The update action runs first; only after it does the dialog leave, through
			// unregister() in forced mode or hide() otherwise.
			SoftUpdateManager.onUpdateButtonClick(v.getContext());
			if (forceUpdate) {
				unregister();
			} else {
				hide();
			}
		}
	};

	private View.OnClickListener closeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Exit is decided by the manager's global flag, independently of this instance's
			// forceUpdate, so the dialog is still unregistered or hidden afterwards.
			if (SoftUpdateManager.isForceUpdate()) {
				APP.onAppExit();
			}

			if (forceUpdate) {
				unregister();
			} else {
				hide();
			}
		}
	};

	/**
	 * Turns a JSON array into a list of non-empty strings. Entries that cannot be read as strings
	 * are logged and skipped, and a null array gives an empty list.
	 */
	private static class DescAdapter extends BaseAdapter {

		private ArrayList<String> items = null;

		private DescAdapter(JSONArray array) {
			int count = array == null ? 0 : array.length();

			items = new ArrayList<String>();

			String value = null;
			for (int i = 0; i < count; ++i) {
				try {
					value = array.getString(i);
					if (!StringUtil.isEmpty(value)) {
						items.add(value);
					}
				} catch (JSONException e) {
					LOG.e(e);
				}
			}
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items == null ? "" : items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String item = (String) getItem(position);
			View contentView = null;
			TextView textView = null;
			if (convertView == null) {
				contentView = View.inflate(parent.getContext(), R.layout.soft_update_des_item, null);

				textView = (TextView) contentView.findViewById(R.id.soft_update_des);
			}

			else {
				contentView = convertView;
				textView = (TextView) contentView.getTag();
			}
			textView.setText(item);
			contentView.setTag(textView);

			return contentView;
		}

	}

	@Override
	public int getPriority() {
		return 4;
	}
}
