/*
 * A modal dialog that lets the reader tick one or more mistake categories and submit them as one
 * string. showWindow stores the activity weakly and calls show, which clears the selection,
 * inflates the layout, wires the eight checkboxes through initViews and creates a new ZYDialog.
 * Each checkbox toggle adds or removes its TYPE_ number, as a string, in selectedTypes and then
 * re-evaluates whether the submit button is enabled. Submit passes the comma-joined set to
 * submitListener and then dismisses; the close icon only dismisses. dismissListener is called both
 * from dismiss() and from the dialog's own dismiss callback.
 */
package com.torbedor.iReader.ui.window;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.View.box.NightShadowLinearLayout;
import com.torbedor.iReader.View.box.ZyCheckBox;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

import com.torbedor.iReader.tools.ScreenUtil;

public class WindowMistakeReport {

    /**
     * Replaced by every show() and set to null by dismiss(); isShowing reads it, so a dismissed
     * window reports false.
     */
    public ZYDialog dialog;

    /**
     * Held weakly so this window does not keep the activity alive; show() returns without doing
     * anything once the activity has been collected.
     */
    public WeakReference<Activity> activityRef;

    /**
     * 标题字号
     */
    public final int TYPE_FONT = 0;

    /**
     * 内容错误
     */
    public final int TYPE_CONTENT = 1;

    /**
     * 章节顺序错误
     */
    public final int TYPE_CHAP_SORT = 2;

    /**
     * 字号排版错误
     */
    public final int TYPE_STYLE = 3;

    /**
     * 插图
     */
    public final int TYPE_IMAGE = 4;


    /**
     * 符号类
     */
    public final int TYPE_SYMBOL = 6;

    /**
     * 侵权盗版
     */
    public final int TYPE_COPYRIGHT = 7;

    /**
     * 其他
     */
    public final int TYPE_OTHER = 5;

    public boolean showing;

    public OnDismissListener dismissListener;

    public Button submitButton;

    /**
     * Holds String.valueOf of the TYPE_ constants, for example "1" and "7". As a HashSet it
     * ignores duplicate adds, and its iteration order is not the order in which boxes were ticked.
     */
    public HashSet<String> selectedTypes = new HashSet<>();

    public onSubmitListener submitListener;

    public interface onSubmitListener {
        /**
         * @param type 提交的类型 不同类型通过","拼接起来
         */
        void onSubmit(String type);
    }

    public void setOnSubmitListener(onSubmitListener submitListener) {
        this.submitListener = submitListener;
    }

    public interface OnDismissListener {
        void onDismiss();
    }


    public void setOnDismissListener(OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * True only while a dialog exists and reports itself showing; false before the first show and
     * after dismiss().
     */
    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    /**
     * A null activity is ignored. activityRef must be assigned before show(), because show()
     * dereferences it without a check.
     */
    public void showWindow(Activity activity) {
        if (activity == null) return;

        activityRef = new WeakReference<>(activity);
        show();
    }

    /**
     * The listener runs before dismiss(), so it fires while the dialog is still up. The button is
     * disabled while selectedTypes is empty, so a click normally delivers at least one type.
     */
    public View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (submitListener != null)
                submitListener.onSubmit(joinSelectedTypes());
            dismiss();
        }
    };

    public View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };

    /**
     * The first element is appended bare and every later one gets a leading comma, so {"1","4"}
     * yields "1,4" or "4,1" depending on hash order, and an empty set yields "".
     */
    private String joinSelectedTypes() {
        Iterator<String> iterator = selectedTypes.iterator();
        StringBuilder sb = new StringBuilder();
        while (iterator.hasNext()) {
            if (sb.length() == 0) {
                sb.append(iterator.next());
                continue;
            }
            sb.append("," + iterator.next());
        }
        return sb.toString();
    }

    /**
     * Must follow showWindow, since activityRef is read without a null check. Each call inflates
     * fresh views and replaces dialog, so the previous selection's checkboxes are gone and
     * selectedTypes is cleared to match.
     */
    public void show() {
        Activity activity = activityRef.get();
        if (activity == null) return;

        selectedTypes.clear();

        View mistakeWindowView = View.inflate(activity, R.layout.window_mistake_report, null);
        initViews(mistakeWindowView);

        // The dialog cannot be closed by touching outside it, but it is built as cancelable.
        dialog = ZYDialog.newDialog(activity)
                .setTheme(R.style.DialogYesDimEnabled)
                .setRootView(mistakeWindowView)
                .setSupportDiffScreen(true)
                .setCanceledOnTouchOutside(false)
                .setCancelable(true)
                .create();

        dialog.show();
        // Attached after show(), this forwards the dialog's own dismiss events to dismissListener,
        // so closes that do not go through dismiss() are still reported.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (dismissListener != null)
                    dismissListener.onDismiss();
            }
        });
    }

    /**
     * Must run on the freshly inflated view before the dialog is built, because it assigns
     * submitButton, which updateSubmitState later reads.
     */
    private void initViews(View parent) {
        NightShadowLinearLayout mistakeWindow = parent.findViewById(R.id.ll_mistake_window);
        ImageView mistakeClose = parent.findViewById(R.id.iv_mistake_close);
        submitButton = parent.findViewById(R.id.btn_mistake_submit);
        submitButton.setOnClickListener(submitClickListener);
        mistakeClose.setOnClickListener(closeClickListener);
        // In landscape the side padding becomes the larger of 30dp and the screen's horizontal
        // inset. The top padding is zeroed and the bottom padding is kept as the layout defined
        // it.
        if (!APP.isScreenPortrait) {
            int margin = Util.dipToPixel2(30);
            int marginBottom = mistakeWindow.getPaddingBottom();
            margin = ScreenUtil.getHorizontalInset() > margin ? ScreenUtil.getHorizontalInset() : margin;
            mistakeWindow.setPadding(margin, 0, margin, marginBottom);
        }

        ZyCheckBox cbFonts = parent.findViewById(R.id.cb_mistake_font);
        ZyCheckBox cbContent = parent.findViewById(R.id.cb_mistake_content);
        ZyCheckBox cbChapSort = parent.findViewById(R.id.cb_mistake_chapSort);
        ZyCheckBox cbStyle = parent.findViewById(R.id.cb_mistake_style);
        ZyCheckBox cbImage = parent.findViewById(R.id.cb_mistake_image);
        ZyCheckBox cbSymbol = parent.findViewById(R.id.cb_mistake_symbol);
        ZyCheckBox cbCopyRight = parent.findViewById(R.id.cb_mistake_copyright);
        ZyCheckBox cbOther = parent.findViewById(R.id.cb_mistake_other);

        // Each checkbox maps to exactly one TYPE_ constant. Unticking it removes that same string,
        // so the set always mirrors the boxes in the current layout.
        cbFonts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTypeSelected(isChecked, String.valueOf(TYPE_FONT));
            }
        });

        cbContent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTypeSelected(isChecked, String.valueOf(TYPE_CONTENT));
            }
        });

        cbChapSort.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTypeSelected(isChecked, String.valueOf(TYPE_CHAP_SORT));
            }
        });

        cbStyle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTypeSelected(isChecked, String.valueOf(TYPE_STYLE));
            }
        });

        cbImage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTypeSelected(isChecked, String.valueOf(TYPE_IMAGE));
            }
        });

        cbSymbol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTypeSelected(isChecked, String.valueOf(TYPE_SYMBOL));
            }
        });

        cbCopyRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTypeSelected(isChecked, String.valueOf(TYPE_COPYRIGHT));
            }
        });

        cbOther.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setTypeSelected(isChecked, String.valueOf(TYPE_OTHER));
            }
        });

        // selectedTypes was just cleared in show(), so the submit button always starts disabled.
        updateSubmitState();
    }

    /**
     * Works even when no dialog exists: in that case it still notifies dismissListener and leaves
     * dialog null.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
        dialog = null;
    }

    /**
     * Submit is enabled only when at least one type is selected. Before initViews has assigned
     * submitButton, this does nothing.
     */
    private void updateSubmitState() {
        if (submitButton != null) {
            if (selectedTypes.size() > 0) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
    }

    /**
     * Called from every checkbox listener. It keeps the set and the submit button's enabled state
     * in step after each toggle.
     */
    private void setTypeSelected(boolean isSelect, String flag) {
        if (isSelect) {
            selectedTypes.add(flag);
        } else {
            selectedTypes.remove(flag);
        }
        updateSubmitState();
    }

}
