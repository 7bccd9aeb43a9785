/*
 * Shows a list preference in a custom row layout and replaces the framework's choice dialog with a
 * support AlertDialog. Title, summary and divider-line settings from the PreferenceCustom
 * styleable are cached in fields at construction and copied into the row's views each time
 * onBindView runs. The setters update the cache, and the views too once the row is bound.
 * showDialog builds a single-choice dialog and keeps it in the dialog field that getDialog
 * returns. It also registers this object for activity destruction so onActivityDestroy can dismiss
 * that dialog. A chosen entry is stored through setValue, and for two reading-setting keys it is
 * also reported to SettingsEventReporter.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Platform.Collection.behavior.SettingsEventReporter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;

import java.lang.reflect.Method;

public class PreferenceListRightIcon extends ListPreference {

	Context context;
	private View contentView;
	private TextView titleView, summaryView;
	private View lineView;
	private String titleText, summaryText;
	private boolean lineVisible;

	private AlertDialog dialog;

	public PreferenceListRightIcon(Context context) {
		super(context, null);
		initAttributes(context, null, 0, 0);
	}

	public PreferenceListRightIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0, 0);
	}

	public PreferenceListRightIcon(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr, 0);
	}

	public PreferenceListRightIcon(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initAttributes(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Shared by every constructor. The loop visits only attributes actually present in the
	 * TypedArray, so fields for absent attributes keep their defaults: null strings and a false
	 * line flag. The switch compares against the raw styleable index values.
	 */
	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PreferenceCustom, defStyleAttr, defStyleRes);
		int indexCount = a.getIndexCount();
		for (int i = 0; i < indexCount; i++) {
			int attr = a.getIndex(i);
			switch (attr) {
				case 1: // title
					titleText = a.getString(attr);
					break;
				case 4: // summary
					summaryText = a.getString(attr);
					break;
				case 3: // divider line visibility
					lineVisible = a.getBoolean(attr, false);
					break;
			}
		}
		a.recycle();
		initLayout(context);
	}

	private void initLayout(Context context) {
		this.context = context;
		setLayoutResource(R.layout.preference_list_item);
	}

	@Override
	public void setEntries(CharSequence entries[]) {
		super.setEntries(entries);
	}

	/**
	 * Returns the support AlertDialog built by showDialog, or null before the first call. The
	 * superclass's own dialog is not built here, because showDialog is overridden and never calls
	 * super.
	 */
	@Override
	public Dialog getDialog() {
		return dialog;
	}

	@Override
	protected void showDialog(Bundle state) {
		// Both arrays are needed. Entries supply the labels and entryValues the stored strings,
		// and the two are matched by index.
		if (getEntries() == null || getEntryValues() == null) {
			throw new IllegalStateException("ListPreferenceCompat requires an entries array and an entryValues array.");
		}

		// findIndexOfValue yields -1 when the current value is not among entryValues, which leaves
		// no item checked.
		int preselect = findIndexOfValue(getValue());
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(getDialogTitle())
				.setMessage(getDialogMessage()).setIcon(getDialogIcon()).setNegativeButton(getNegativeButtonText(), null)
				.setSingleChoiceItems(getEntries(), preselect, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, int i) {
						// A tap stores the value only when the change listener accepts it and the
						// preference is persistent; the label at the same index is then reported.
						// Example: tapping index 2 stores entryValues[2] and reports entries[2].
						if (i >= 0 && getEntryValues() != null) {
							String value = getEntryValues()[i].toString();
							if (callChangeListener(value)) {
								if (isPersistent()) {
									setValue(value);
									if (getEntries() != null && getEntries().length > i)
										reportSelection((String) getEntries()[i]);
								}
							}
						}
						// Dismissal runs 100 ms later on the application handler. It happens
						// whether or not the value was accepted.
						IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								dialogInterface.dismiss();
							}
						}, 100);
					}
				});

		// onCreateDialogView returns null unless a dialog layout was set; in that case the plain
		// message is used instead.
		View contentView = onCreateDialogView();
		if (contentView != null) {
			onBindDialogView(contentView);
			builder.setView(contentView);
		} else {
			builder.setMessage(getDialogMessage());
		}

		// Register for activity destroy through reflection so the dialog gets dismissed with the activity
		PreferenceManager manager = getPreferenceManager();
		try {
			Method method = manager.getClass().getDeclaredMethod("registerOnActivityDestroyListener",
					PreferenceManager.OnActivityDestroyListener.class);
			method.setAccessible(true);
			method.invoke(manager, this);
		} catch (Exception e) {
			LOG.e(e);
		}

		dialog = builder.create();
		// Styling runs in the show callback, after the dialog's views exist. It passes the dialog
		// to AlertDialogController for accent button colours, night handling and screen handling.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {
				AlertDialogController.buildButtonColor(PreferenceListRightIcon.this.dialog, R.color.colorAccent,
                        R.color.colorAccent, false);

				AlertDialogController.buildAlertNight(PreferenceListRightIcon.this.dialog);
				AlertDialogController.buildAlertScreen(PreferenceListRightIcon.this.dialog);
			}
		});
		// Saved dialog state is restored before show, so a recreated dialog comes back in its
		// prior state.
		if (state != null) {
			dialog.onRestoreInstanceState(state);
		}
		dialog.show();
	}

	/**
	 * Only selections under the progress-show-type and progress-mode keys are reported. An empty
	 * label is skipped, and a missing dialog title is sent as an empty string.
	 */
	private void reportSelection(String selection) {
		if (TextUtils.isEmpty(selection))
			return;

		if (APP.getString(R.string.setting_key_read_progress_show_type).equals(getKey())
				|| APP.getString(R.string.setting_key_read_progress_mode).equals(getKey())) {
			SettingsEventReporter.clickReadingSetting("button", selection,  "window", getDialogTitle() == null ? "" : (String)getDialogTitle());
		}
	}

	/**
	 * Each bind gets fresh views, so the cached texts and line visibility are reapplied. On API 27
	 * and above the row also gets the themed background and the primary text colour.
	 */
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		contentView = view.findViewById(R.id.item_content);
		titleView = (TextView) view.findViewById(R.id.item_title);
		summaryView = (TextView) view.findViewById(R.id.item_summary);
		lineView = view.findViewById(R.id.item_line);

		setTitleText(titleText);
		setSummaryText(summaryText);
		setLineVisible(lineVisible);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			contentView.setBackgroundResource(R.drawable.drawable_common_theme_background);
			titleView.setTextColor(contentView.getResources().getColor(R.color.color_common_text_primary));
		}
	}

	/**
	 * Empty text is ignored and the previous title is kept. The first non-empty title also becomes
	 * the dialog title when no dialog title is set.
	 */
	public void setTitleText(String text) {
		if (!TextUtils.isEmpty(text)) {
			titleText = text;
			if (titleView != null)
				titleView.setText(titleText);

			if (getDialogTitle() == null)
				setDialogTitle(titleText);
		}
	}

	/**
	 * Calls super.setSummary rather than this.setSummary, because the setSummary override below
	 * calls back into this method and would recurse.
	 */
	public void setSummaryText(String text) {
		if (!TextUtils.isEmpty(text)) {
			summaryText = text;
			if (summaryView != null)
				summaryView.setText(summaryText);

			super.setSummary(summaryText);
		}
	}

	public void setLineVisible(boolean visible) {
		lineVisible = visible;
		if (lineView != null) {
			if (lineVisible)
				lineView.setVisibility(View.VISIBLE);
			else
				lineView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns the cached summaryText rather than the superclass value, so callers see whatever
	 * setSummaryText last stored.
	 */
	@Override
	public CharSequence getSummary() {
		return summaryText;
	}

	@Override
	public void setTitle(CharSequence text) {
		super.setTitle(text);
		if (!TextUtils.isEmpty(text)) {
			setTitleText(text.toString());
		}
	}

	@Override
	public void setSummary(CharSequence text) {
		super.setSummary(text);
		if (!TextUtils.isEmpty(text)) {
			setSummaryText(text.toString());
		}
	}

	@Override
	public void onActivityDestroy() {
		super.onActivityDestroy();
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * Below KitKat this override calls notifyChanged itself when the value actually changes, so
	 * the bound row refreshes; TextUtils.equals treats two nulls as equal. From KitKat on it
	 * relies on super alone.
	 */
	@Override
	public void setValue(String value) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			super.setValue(value);
		} else {
			String before = getValue();
			super.setValue(value);
			if (!TextUtils.equals(value, before)) {
				notifyChanged();
			}
		}
	}
}
