/*
 * EditText that passes each text change, after the superclass has handled it, to a
 * BookDetailAdapter.TextChangeListener along with itself, so one listener can tell which field
 * changed.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 自定义EditText,文本变化时回调监听器
 *
 */
public class ViewEditText extends EditText{
	
	private BookDetailAdapter.TextChangeListener listener;
	
	public ViewEditText(Context context) {
		super(context);
	}
	
	public ViewEditText(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public void setListener(BookDetailAdapter.TextChangeListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int before,
			int after) {
		super.onTextChanged(text, start, before, after);
		// The null check matters because TextView can report text changes while its constructor
		// sets initial text, before setListener runs.
		if(listener != null) listener.onTextChanged(this, text);
	}
}
