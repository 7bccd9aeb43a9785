/*
 * Wraps an EditText, inflated from a layout, together with a clear button in one RelativeLayout,
 * and exposes pass-through setters and getters for the inner field. A focus listener and a text
 * watcher both toggle the clear button, so it is visible only while the field is focused and holds
 * text. The focus listener then forwards each event to an optional outside listener. When the
 * field's input type is exactly TYPE_CLASS_PHONE, every text change is rewritten into 3-4-4 groups
 * separated by spaces, and the cursor is moved to match.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.tools.LOG;

/*
 * 可以清除输入文字框
 */
public class DeleteEditText extends RelativeLayout {
    private View clearButton; // 清除按钮
    private EditText editText; // 输入框
    private OnFocusChangeListener focusChangeListener;
    private String formattedText;
    /**
     * Stays false with the one-argument constructor, so that form hides the clear button; the
     * attribute form defaults it to true.
     */
    private boolean deleteEnabled;

    public DeleteEditText(Context context) {
        super(context);
        initView();
    }

    public DeleteEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.DeleteEditText, 0, 0);
        // Reads the styleable entry at index 1, defaulting to true when absent. It must be set
        // before initView, which consults it through initClearButton.
        deleteEnabled = typedArray.getBoolean(1, true);
        typedArray.recycle();
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.edittext_layout, this);
        // The clear button is wired before the EditText is looked up; its click handler reads
        // editText only when it fires.
        clearButton = findViewById(R.id.clear);
        initClearButton();
        editText = (EditText) findViewById(R.id.editText);

        editText.addTextChangedListener(new ClearTextWatcher());

        editText.setOnFocusChangeListener(new ClearFocusListener());
    }

    private void initClearButton() {
        // Also called by setEnabelDelete. Disabling hides the button; enabling only attaches the
        // click handler, and the watchers decide visibility on the next focus or text change.
        if (!deleteEnabled) {
            clearButton.setVisibility(GONE);
        } else {
            clearButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    editText.setText("");
                }
            });
        }
    }

    /**
     * Outside focus listener, called after the clear button is updated, because the inner
     * EditText's own focus listener slot is taken by ClearFocusListener.
     */
    public void setTextFoucsChangedListener(OnFocusChangeListener listener) {
        focusChangeListener = listener;
    }

    // 添加输入类型
    public void setInputType(int type) {
        try {
            editText.setInputType(type);
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
    }

    // 添加最大长度
    public void setMaxLength(int maxLength) {
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                maxLength) });
    }

    // 获得输入文字
    public String getText() {
        return editText.getText().toString();
    }

    // 获得没有空格的文字
    public String getTextWithoutSpaces() {
        String text = editText.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            // Only plain spaces are removed; for example, "138 1234 5678" becomes "13812345678".
            text = text.replaceAll(" ", "");
        }
        return text;
    }

    public void setSingleLine(boolean single) {
        editText.setSingleLine(single);
    }

    public void addTextWatcher(TextWatcher w) {
        editText.addTextChangedListener(w);
    }

    // 设置输入文字
    public void setText(String text) {
        editText.setText(text);
    }

    // 设置位置
    public void setSelection(int position) {
        try {
            editText.setSelection(position);
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
    }

    // 设置hint
    public void setHint(CharSequence hint) {
        editText.setHint(hint);
    }

    // 获得输入框
    public EditText getEditText() {
        return editText;
    }

    // 根据焦点显示或隐藏删除按钮
    private class ClearFocusListener implements OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (deleteEnabled && clearButton != null) {
                if (hasFocus) {
                    // Gaining focus shows the button only if there is text to clear; losing focus
                    // hides it.
                    clearButton.setVisibility(editText.getText().length() > 0 ? VISIBLE : GONE);
                } else {
                    clearButton.setVisibility(GONE);
                }
            }
            if (focusChangeListener != null) {
                focusChangeListener.onFocusChange(v, hasFocus);
            }
        }
    }

    private class ClearTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Edits made while the field is unfocused don't reveal the button.
            if (deleteEnabled && editText.isFocused() && clearButton != null) {
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
            }

            // Exact comparison: a phone class combined with other flags does not trigger
            // formatting.
            if (editText.getInputType() == InputType.TYPE_CLASS_PHONE) {
                formatWithSpaces(s, start, before);
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void afterTextChanged(Editable s) {
        }
    }

    // 手机号按 3-4-4 分组插入空格，最多 13 个字符
    private void formatWithSpaces(CharSequence s, int start, int before) {
        if (s == null || s.length() == 0)
            return;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            // Spaces are dropped except at indices 3 and 8, where the grouping places them.
            // Whenever the rebuilt text reaches length 4 or 9 with a non-space last character, a
            // space is inserted before that character.
            if ((i == 3 || i == 8) || s.charAt(i) != ' ') {
                sb.append(s.charAt(i));
                if ((sb.length() == 4 || sb.length() == 9)
                        && sb.charAt(sb.length() - 1) != ' ') {
                    sb.insert(sb.length() - 1, ' ');
                }
            }
        }
        // Worked example: typing the fourth digit of "1381" (start=3, before=0) rebuilds "138 1".
        // Index 3 now holds a space and this is an insertion, so offset goes from 4 to 5, the end
        // of the text.
        int offset = start + 1;
        if (!sb.toString().equals(s.toString())) {
            if (sb.length() == 0) {
                return;
            }
            formattedText = sb.toString();
            // setText fires this watcher again, but the rebuilt text is already grouped, so the
            // second pass finds it unchanged and stops.
            editText.setText(formattedText);

            try {
                if (sb.length() <= start)
                    offset = sb.length() - 1;
                else if (sb.charAt(start) == ' ') {
                    // A space at the edit position moves the cursor past it when typing and back
                    // before it when deleting; a one-character deletion elsewhere moves it back
                    // one.
                    if (before == 0) {
                        offset++;
                    } else {
                        offset--;
                    }
                } else if (before == 1) {
                    offset--;
                }

                editText.setSelection(offset);
            } catch (Throwable e) {
                LOG.E("log", e.getMessage());
            }
        } else if (sb.length() > 13) {
            formattedText = sb.substring(0, 13);
            editText.setText(formattedText);
            editText.setSelection(13);
        }
    }

    public int getTextLength() {
        // Counts only text rewritten by formatWithSpaces, so it stays 0 until a phone number has
        // been reformatted.
        return TextUtils.isEmpty(formattedText) ? 0 : formattedText.length();
    }

    public void setEnabelDelete(boolean enable) {
        deleteEnabled = enable;
        initClearButton();
    }
}
