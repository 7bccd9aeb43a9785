/*
 * Builds the content view of a dialog for entering a new or changed book list name, with an input
 * box, a counter of remaining characters out of 16, a prompt line and submit and cancel buttons.
 * The constructor calls initView at once, which inflates the layout, attaches the text watcher and
 * submit handler, and then fills in the default name. On submit, the trimmed name is checked for
 * emptiness and network state and then given to the SubmitListener set through setSubmitListener.
 * Callers embed getRootLayout() in a dialog and use showPrompt and hidePrompt to show or clear
 * messages.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

/**
 * 新建或修改书单名的dialog
 */
public class CreateBooklistDialog {

	/**
	 * Callback that receives the trimmed, non-empty name once submit passes its checks.
	 */
	interface SubmitListener {
		void onSubmit(String text);
	}

	private ViewGroup rootLayout;
	private Context context;
	// 提交按钮
	private View submitButton;
	// 输入框
	private EditText nameInput;
	// 取消按钮
	private TextView cancelButton;
	// 显示剩余可输入字数
	private TextView countText;
	// 提示信息
	private TextView promptText;

	private String[] initialNames;
	private String defaultName;
	private SubmitListener listener;

	/**
	 * Views are built inside the constructor, so defaultName must be non-null (initView calls its
	 * length()) and context must be an Activity (showKeyboard casts it).
	 */
	public CreateBooklistDialog(Context context, String[] initialNames, BookListActionListener listener, String defaultName) {

		this.context = context;
		this.initialNames = initialNames;
		this.defaultName = defaultName;
		initView();
		if (Boolean.FALSE) {
			System.out.println(Predicate.class);
		}
	}

	public ViewGroup getRootLayout() {
		if (rootLayout != null)
			return rootLayout;
		return null;
	}

	/**
	 * Does nothing while nameInput is still null, as it is when initView calls this before
	 * inflating the layout.
	 */
	private void showKeyboard() {
		if (nameInput == null) {
			return;
		}
		nameInput.setFocusableInTouchMode(true);
		nameInput.requestFocus();
		((Activity) context).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		im.showSoftInput(nameInput, 0);
		im.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void initView() {
		showKeyboard();
		// Inflated without a parent so that the caller decides where the layout is attached.
		LinearLayout layoutParent = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.book_list__update_book_list_name_dialog, null, false);
		rootLayout = layoutParent;
		// 输入框
		nameInput = (EditText) layoutParent.findViewById(R.id.book_list__create_book_list_dialog__input_view);
		submitButton = layoutParent.findViewById(R.id.book_list__create_book_list_dialog__submit);
		cancelButton = (TextView) layoutParent.findViewById(R.id.book_list__create_book_list_dialog__cancle);
		promptText = (TextView) layoutParent.findViewById(R.id.booklist_filter_prompt_create_booklist_dialog);
		countText = (TextView) layoutParent.findViewById(R.id.booklist_overplus_description_number);

		nameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter only changes while the text is at most 16 characters, e.g. "abc"
				// gives 16 - 3 = 13; longer text leaves the last count on screen.
				if (nameInput.getText().toString().length() <= 16) {
					// 剩余可输入字数
					int number = 16 - nameInput.getText().toString().length();
					countText.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_last_name_number), number));
					// Any edit hides a visible prompt, so an earlier message goes away once the
					// user changes the name.
					if (promptText != null && promptText.getVisibility() == View.VISIBLE)
						promptText.setVisibility(View.GONE);
				}
			}
		});
		// Set after the watcher is attached, so the counter is computed for the default name; the
		// selection puts the cursor after it.
		nameInput.setText(defaultName);
		nameInput.setSelection(defaultName.length());
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes a name of only spaces count as empty.
				String name = nameInput.getText().toString().trim();
				if (TextUtils.isEmpty(name)) {
					APP.showToast(R.string.book_list_general__input_null);
					return;
				} else if (Device.getNetType() == DeviceInfor.NET_UNKNOW) {
					APP.showToast(R.string.tip_net_error);
					return;
				}

				// With no listener set, a valid submit has no effect.
				if (CreateBooklistDialog.this.listener != null) {
					CreateBooklistDialog.this.listener.onSubmit(name);
				}
			}
		});
		ZYDialog.setTagOnZYClick(cancelButton);
	}

	public TextView getPromptView() {
		return promptText;
	}

	/**
	 * Shows a message under the input; hidePrompt reverses this and clears the text.
	 */
	public void showPrompt(String msg) {
		promptText.setVisibility(View.VISIBLE);
		promptText.setText(msg);
	}

	public void hidePrompt() {
		promptText.setVisibility(View.GONE);
		promptText.setText("");
	}

	public View getSubmitButton() {
		return submitButton;
	}

	public EditText getNameInput() {
		return nameInput;
	}

	public void setSubmitListener(SubmitListener listener) {
		this.listener = listener;
	}
}
