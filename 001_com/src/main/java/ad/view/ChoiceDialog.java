/*
 * Builds a plain dialog in code, with an optional title, an optional message and a row of text
 * buttons. init adds an empty 280dp root layout. Each show() clears that layout and rebuilds every
 * child view from the current fields, so setButtons takes effect at the next show. All button
 * clicks go through one shared listener, which reads the button's integer tag and passes it as the
 * which value to the DialogInterface.OnClickListener.
 */
package ad.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import ad.util.DeviceUtils;

public class ChoiceDialog extends Dialog {

	/**
	 * Parallel arrays: buttonTags[i] is reported when the button labelled buttonTexts[i] is
	 * clicked. Entries beyond the shorter array are ignored.
	 */
	protected int[] buttonTags;
	protected String[] buttonTexts;

    protected Context context;
    protected TextView titleView;
    protected TextView messageView;
    protected LinearLayout rootLayout;
    protected LinearLayout titleLayout;
    protected LinearLayout messageLayout;
    protected LinearLayout buttonLayout;

    protected String title;
	protected String message;
	protected boolean titleVisible;
	protected boolean messageVisible;
	/**
	 * CENTER by default. With no explicit width, CENTER also makes the window wrap its content.
	 */
	protected int gravity;
	/**
	 * Window animation style, applied in show() only when non-zero.
	 */
	protected int animResId;
	/**
	 * Window size in pixels; 0 selects the default size in show().
	 */
	private int width, height;
	private DialogInterface.OnClickListener clickListener;

	public ChoiceDialog(Context context) {
		super(context);
		init(context);
	}

	public ChoiceDialog(Context context, int theme) {
		super(context, theme);
		init(context);
	}

	protected void init(Context context) {
		gravity = Gravity.CENTER;
		this.context = context;
		// Any exception here is swallowed so that construction continues.
		try{
            this.setCanceledOnTouchOutside(true);
        } catch (Exception e){
            
        }
        // Must come before addContentView, because Android rejects window feature requests once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        rootLayout =  new LinearLayout(context);
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                DeviceUtils.dipToPx(context, 280), LinearLayout.LayoutParams.WRAP_CONTENT);
        addContentView(rootLayout, rootParams);
	}

	@SuppressLint("RtlHardcoded")
	protected void buildViews(Context context) {
        titleLayout = new LinearLayout(context);
        buttonLayout = new LinearLayout(context);
        messageLayout = new LinearLayout(context);
        titleView = new TextView(context);
        messageView = new TextView(context);

        LinearLayout.LayoutParams wrapContent = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams messageParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.gravity = Gravity.CENTER;
        messageParams.gravity = Gravity.CENTER;

        rootLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        messageLayout.setOrientation(LinearLayout.VERTICAL);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);

        // From KitKat on, the base params are copied for each view; below KitKat the same instance
        // is reused.
        LinearLayout.LayoutParams titleViewParams = Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT? new LinearLayout.LayoutParams(wrapContent):wrapContent;
        titleViewParams.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
        titleViewParams.leftMargin = DeviceUtils.dipToPx(context, 10);
        titleView.setLayoutParams(titleViewParams);
        titleView.setPadding(0, DeviceUtils.dipToPx(context, 8), 0, DeviceUtils.dipToPx(context, 8));
        titleView.setSingleLine();
        titleView.setTextColor(0xffe8554d);
        titleView.setTextSize(16f);
        titleView.setText(TextUtils.isEmpty(title)? "" : title);

        messageParams = Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT? new LinearLayout.LayoutParams(wrapContent):wrapContent;
        messageParams.gravity = Gravity.CENTER;
        messageParams.leftMargin = DeviceUtils.dipToPx(context, 20);
        messageParams.rightMargin = messageParams.leftMargin;
        messageView.setLayoutParams(messageParams);
        messageView.setPadding(0, DeviceUtils.dipToPx(context, 10), 0, DeviceUtils.dipToPx(context, 10));
        messageView.setTextColor(0xff333333);
        messageView.setTextSize(16f);
        messageView.setText(TextUtils.isEmpty(message)? "" : message);

        wrapContent = Build.VERSION.SDK_INT>= Build.VERSION_CODES.KITKAT? new LinearLayout.LayoutParams(wrapContent):wrapContent;
        wrapContent.gravity = Gravity.CENTER;
        wrapContent.weight = 1;
        wrapContent.leftMargin = DeviceUtils.dipToPx(context, 10);
        wrapContent.rightMargin = wrapContent.leftMargin;
        
        // A button is made only where both arrays have an entry and the text is non-empty.
        // Example: tags {1,2} with texts {"OK",""} gives one button, tagged 1.
        if(buttonTags != null && buttonTexts != null){
        	for (int i = 0; i < buttonTags.length && i < buttonTexts.length; i++) {
        		if(!TextUtils.isEmpty(buttonTexts[i])){
        			TextView button = new TextView(context);
        			button.setLayoutParams(wrapContent);
        			button.setText(buttonTexts[i]);
                    button.setGravity(Gravity.CENTER);
                    button.setPadding(0, DeviceUtils.dipToPx(context, 10), 0, DeviceUtils.dipToPx(context, 10));
                    button.setTag(Integer.valueOf(buttonTags[i]));
                    button.setTextColor(0xff333333);
                    // buttonClickListener is a field initializer, so it is already set whenever
                    // show() runs this.
                    if(buttonClickListener != null){
                    	button.setOnClickListener(buttonClickListener);
                    }
                    buttonLayout.addView(button);
				}
			}
		}


        titleLayout.addView(titleView);
        messageLayout.addView(messageView);
        rootLayout.addView(titleLayout);
        rootLayout.addView(messageLayout);
        rootLayout.addView(buttonLayout);

        rootLayout.setBackgroundColor(Color.WHITE);
        // Title and message stay hidden until setTitle or setMessage is given non-empty text.
        if(!titleVisible) titleLayout.setVisibility(View.GONE);
        if(!messageVisible) messageLayout.setVisibility(View.GONE);
	}

	public void setButtons(int[] tags, String[] texts){
		buttonTags = tags;
		buttonTexts = texts;
	}

	@Override
	public void show() {
        // Rebuilding on every call drops the old views, so the current field values always apply.
        rootLayout.removeAllViews();
        buildViews(context);
		// Window size, gravity and animation are applied only when the dialog is not yet showing.
		// Calling show() while it is visible only rebuilds the content.
		if (!isShowing()) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			if (width != 0) {
				lp.width = width;
			} else {
				// With no explicit width, a centered dialog wraps its content and any other
				// gravity spans the full width.
				lp.width = gravity == Gravity.CENTER ? WindowManager.LayoutParams.WRAP_CONTENT : WindowManager.LayoutParams.MATCH_PARENT;
			}
			if (height != 0) {
				lp.height = height;
			} else {
				lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
			}
			lp.gravity = gravity;
			getWindow().setAttributes(lp);
			
			try {
			    if(animResId != 0){
                    getWindow().setWindowAnimations(animResId);  
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
		}

		super.show();
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		// Empty text is ignored, leaving the previous title in place. A non-empty title must be a
		// String, because it is cast.
		if (!TextUtils.isEmpty(title)) {
			this.title = (String) title;
			titleVisible = true;
			// The views exist only after the first show(). Before that, only the fields are
			// stored, and buildViews reads them later.
			if (titleLayout != null)
			    titleLayout.setVisibility(View.VISIBLE);
			if (titleView != null)
				titleView.setText(title);
		}
	}

	public void setMessage(String message) {
		if (!TextUtils.isEmpty(message)) {
			this.message = message;
			messageVisible = true;
			if (messageLayout != null)
			    messageLayout.setVisibility(View.VISIBLE);
			if (messageView != null)
				messageView.setText(message);
		}
	}

	public void setOnButtonClickListener(DialogInterface.OnClickListener listener){
		clickListener = listener;
	}

	/**
	 * Only views with an Integer tag forward clicks, and that tag becomes the which argument.
	 */
	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag != null && tag instanceof Integer) {
				if (clickListener != null) {
					clickListener.onClick(ChoiceDialog.this, (Integer) tag);
				}
			}
		}
	};

}
