/*
 * Asks the user for a new file name in an edit dialog and renames the file through
 * BookFileManager.renameBookAndFiles, then reports the new full path to a listener. The
 * constructor stores its arguments and shows the dialog at once, so the context must be an
 * ActivityBase that is also an Activity. Any dialog event first hides the keyboard, and only event
 * 11 goes on to act.
 */
package com.torbedor.iReader.local.fileindex;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.EditDialogHelper;

import app.browser.BookFileManager;

public class FileRenameDialog {

    private String filePath;
    private String dirName;
    private String nameNoPostfix;
    private Context context;
    private RenameResultListener listener;

    public FileRenameDialog(Context context, String filePath,
                            String dirName, String nameNoPostfix,
                            RenameResultListener listener) {
        this.context = context;
        this.filePath = filePath;
        this.dirName = dirName;
        this.nameNoPostfix = nameNoPostfix;
        this.listener = listener;
        showRenameDialog();
    }

    	public interface RenameResultListener {
    		void onRenamed(String newPath);
    	}

    private void showRenameDialog() {
        // If any argument is null, nothing is shown and the listener is never called.
        if (filePath == null || dirName == null || nameNoPostfix == null) {
            return;
        }
        AlertDialogController alertDialogController = ((ActivityBase) context).getAlertDialogController();
        final EditText editText = EditDialogHelper.getView((Activity) context, 50);
        // This local listener shadows the field of the same name, which is why the success path
        // uses FileRenameDialog.this.listener.
        IDefaultFooterListener listener = new IDefaultFooterListener() {

            @Override
            public void onEvent(int which, Object customView) {
                UiUtil.hideVirtualKeyboard(context, editText);
                switch (which) {
                    case 1:
                        break;
                    case 11:
                        // An empty trimmed name only shows a toast, and a name equal to the
                        // current one does nothing.
                        String newName = editText.getText().toString().trim();
                        if (TextUtils.isEmpty(newName)) {
                            APP.showToast(APP.getString(R.string.tip_input_null));
                            return;
                        }
                        if (!nameNoPostfix.equals(newName)) {
                            BookFileManager bookFileManager = new BookFileManager();
                            String name = FILE.getName(filePath);
                            // The new path keeps the original extension and appends the name
                            // directly to dirName, so dirName must end with a separator: dirName
                            // "/books/", file "/books/a.txt" and name "b" give "/books/b.txt".
                            String newPath = dirName + newName + "." + FILE.getExt(name);
                            // An existing target is refused with the failure toast rather than
                            // overwritten, and a failed rename also shows a toast and skips the
                            // listener.
                            if (!FILE.isExist(newPath)) {
                                if (!bookFileManager.renameBookAndFiles(filePath, newPath)) {
                                    APP.showToast(R.string.tip_local_file_rename_fail);
                                    return;
                                }
                                if (FileRenameDialog.this.listener != null) {
                                    FileRenameDialog.this.listener.onRenamed(newPath);
                                }
                            } else {
                                APP.showToast(APP.getString(R.string.tip_local_file_rename_fail));
                            }
                        }
                }
            }
        };
        editText.setText(nameNoPostfix);
        alertDialogController.setListenerResult(listener);
        alertDialogController.showDialog(context, editText, APP.getString(R.string.rename));
        // Posted to the current handler so it runs after this setup finishes. It places the cursor
        // at the end of the name, capped at the edit_Length resource, then requests the keyboard.
        APP.getCurrHandler().post(new Runnable() {

            @Override
            public void run() {

                if (!TextUtils.isEmpty(nameNoPostfix)) {
                    editText.setSelection(nameNoPostfix.length() <= APP.getResources().getInteger(R.integer.edit_Length) ? nameNoPostfix.length()
                            : APP.getResources().getInteger(R.integer.edit_Length));
                } else {
                    editText.setSelection(0);
                }

                UiUtil.requestVirtualKeyboard(context, editText);
            }
        });
    }
}
