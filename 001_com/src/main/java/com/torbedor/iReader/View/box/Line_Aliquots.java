/*
 * Builds a vertical row of tappable buttons, each inflated from a frame layout and tagged with its
 * Aliquot, with an optional subject row above showing a title and a value text. One of the set
 * methods must run first, because it creates aliquotContainer. showTip, hideTip, the enable and
 * disable methods and getAliquotById all walk that container and match children by the tag's
 * mAliquotId. bindAliquotView copies text, size, color, icon, tip and background from each Aliquot
 * and wires one shared click listener, which passes the view and its Aliquot to the
 * ListenerAliquot. The disabled flag, set through setDisable, decides whether the disabling calls
 * take effect.
 */
package com.torbedor.iReader.View.box;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.listener.ListenerAliquot;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * 支持多个按钮，常规的点击功能
 */
public class Line_Aliquots extends ABSPluginView {
    /**
     * Title for the subject row, read from styled attribute index 0; when it is empty no subject
     * row is built.
     */
    private String      subjectText;
    /**
     * Both are assigned only in initSubjectView, so they stay null when there is no subject text,
     * and setValueText then does nothing.
     */
    private TextView    subjectView , valueView;
    /**
     * Null until a set method with a non-empty list or a non-null aliquot runs; every lookup and
     * enable method dereferences it without a check.
     */
    private LinearLayout aliquotContainer;
    /**
     * Read by initSubjectView at build time, so setGoneValue must be called before the set methods
     * for the value text to be hidden.
     */
    private boolean gone;
    /**
     * Gates setExclusiveEnabled and disableById; it is false by default and only setDisable(true)
     * turns it on.
     */
    private boolean disabled;
    /**
     * Attached to each button in bindAliquotView at bind time, so a subclass must assign it before
     * the buttons are built.
     */
    protected View.OnLongClickListener longClickListener;
    
    /**
     * Pixel inset for the single button's text; only setSingleAliquot reads it, and zero leaves
     * that layout untouched.
     */
    private int space;

    /**
     * Receives button clicks; while it is null, clicks are ignored.
     */
    protected ListenerAliquot listener;

    public Line_Aliquots(Context context) {
        this(context, null);
    }

    public Line_Aliquots(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs after the parent has set its defaults, then reads colors from styled attribute indexes
     * 2 and 3 and the subject text from index 0; an absent attribute keeps the inherited value.
     */
    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        super.init(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.plugin_attr);
        if (typedArray.hasValue(2)) {
            mSubjectColor = typedArray.getColor(2, 0);
        }
        if (typedArray.hasValue(3)) {
            mValueColor = typedArray.getColor(3, 0);
        }
        if (typedArray.hasValue(0)) {
            subjectText = typedArray.getString(0);
        }
        // TypedArray instances are pooled, so this one is handed back as soon as the values are
        // read.
        typedArray.recycle();
        disabled = false;
    }

    @Override
    public void setSubjectColor(int color) {
	}
    
    public void setGoneValue() {
    	this.gone = true;
    }
    
    protected void setValueText(String text) {
    	if (valueView != null) {
    		valueView.setText(text);
    	}
    }
    
    public LinearLayout getAliquotContainer() {
    	return this.aliquotContainer;
    }
    
    public void setSpace(int s) {
    	space = s;
    }

    private void initSubjectView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so the layout's root params are dropped and replaced by lpFlat
        // when it is added below.
        LinearLayout div = (LinearLayout) inflater.inflate(R.layout.plugin_default_box_subject, null);
        LayoutParams lpFlat = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpFlat.gravity = Gravity.CENTER_VERTICAL;
        div.setOrientation(LinearLayout.HORIZONTAL);
        subjectView = (TextView) div.findViewById(R.id.ID__plugin_subject);
        valueView = (TextView) div.findViewById(R.id.ID__plugin_subject_value);
        lpFlat.topMargin = dpToPx(10);
        lpFlat.bottomMargin = dpToPx(10);
        subjectView.setText(subjectText);
        if (gone) {
        	valueView.setVisibility(View.GONE);
        }
        this.addView(div, lpFlat);

        // A non-zero subject color goes to both texts first, so the value color below wins when
        // both are set; zero means unset and keeps the layout colors.
        if (0 != mSubjectColor) {
            subjectView.setTextColor(mSubjectColor);
            valueView.setTextColor(mSubjectColor);
        }
        if (0 != mValueColor) {
        	valueView.setTextColor(mValueColor);
        }
    }
    
    
    /**
     * 初始化，添加子Aliquot，
     *
     * @param aliquots
     */
    public void setAliquots(ArrayList<Aliquot> aliquots) {
    	int size = 0;
    	// A null list and an empty list both return before anything is added, leaving
    	// aliquotContainer as it was.
    	if (aliquots == null) {
    		size = 0;
    	} else {
    		size = aliquots.size();
    	}
    	// 没有子View
    	if (size <= 0) {
    		return;
    	}
    	
    	// Each call appends another subject row and another container below any earlier ones
    	// instead of replacing them, so calling twice gives two rows of buttons.
    	this.setOrientation(VERTICAL);
    	// 有主题
    	if (!TextUtils.isEmpty(subjectText)) {
    		initSubjectView();
    	}

    	aliquotContainer = new LinearLayout(getContext());
        LayoutParams lpFlat = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpFlat.gravity = Gravity.CENTER;
        this.addView(aliquotContainer, lpFlat);
        // One shared params object with weight 1 gives every button an equal share of the row, and
        // it is reused for each addView.
        LayoutParams lpaliquot = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpaliquot.weight = 1;
        lpaliquot.gravity = Gravity.CENTER;
        aliquotContainer.setOrientation(LinearLayout.HORIZONTAL);
        for (int i = 0; i < size; i++) {
        	Aliquot aliquot = aliquots.get(i);
        	LayoutInflater inflater = LayoutInflater.from(getContext());
        	FrameLayout div = (FrameLayout) inflater.inflate(R.layout.plugin_view_frame_button, null);
        	div.setTag(aliquot);
        	aliquotContainer.addView(div, lpaliquot);
        	// The seek subclass gets a 17 dp left margin, converted to pixels, on each button, set
        	// through the params that addView has already attached.
        	if (this instanceof Line_Aliquots_Seek) {
        		LayoutParams params = (LayoutParams)div.getLayoutParams();
        		params.leftMargin = Util.dipToPixel(getContext(), 17);
        		div.setLayoutParams(params);
        	}

        	// Binding comes after setTag and addView, because bindAliquotView reads the Aliquot
        	// back from the tag.
        	bindAliquotView(div);
        }

    }

    // 第二个Aliquot加宽，其余等宽，设置文字颜色，背景，以及点击回调。总之所有Aliquot都新行插入
    public void setAliquotsWeighted(ArrayList<Aliquot> aliquots) {
    	int size = 0;
    	if (aliquots == null) {
    		size = 0;
    	} else {
    		size = aliquots.size();
    	}
    	// 没有子View
    	if (size <= 0) {
    		return;
    	}
    	
    	this.setOrientation(VERTICAL);
    	// 有主题
    	if (!TextUtils.isEmpty(subjectText)) {
    		initSubjectView();
    	}

    	aliquotContainer = new LinearLayout(getContext());
        LayoutParams lpFlat = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpFlat.gravity = Gravity.CENTER;
        this.addView(aliquotContainer, lpFlat);
        for (int i = 0; i < size; i++) {
        	Aliquot aliquot = aliquots.get(i);
        	LayoutInflater inflater = LayoutInflater.from(getContext());
        	FrameLayout div = (FrameLayout) inflater.inflate(R.layout.plugin_view_frame_button, null);
        	div.setTag(aliquot);
        	LayoutParams lpaliquot = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        	// Unlike setAliquots, fresh params are made per button so that the second one alone
        	// can weigh 1.3; with three buttons the weights are 1, 1.3 and 1.
        	if (i == 1) {
        		lpaliquot.weight = 1.3f;
        	} else {
        		lpaliquot.weight = 1;
        	}
        	lpaliquot.gravity = Gravity.CENTER;
        	aliquotContainer.setOrientation(LinearLayout.HORIZONTAL);
        	aliquotContainer.addView(div, lpaliquot);
        	if (this instanceof Line_Aliquots_Seek) {
        		LayoutParams params = (LayoutParams)div.getLayoutParams();
        		div.setLayoutParams(params);
        	}
        	
        	bindAliquotView(div);
        }

    }

    public void setSingleAliquot(Aliquot aliquot, boolean disable, int mGravity) {
    	// A null aliquot adds nothing, not even the subject row.
    	if (aliquot == null) {
    		return;
    	}

    	this.setOrientation(VERTICAL);
    	// 有主题
    	if (!TextUtils.isEmpty(subjectText)) {
    		initSubjectView();
    	}
    	
    	aliquotContainer = new LinearLayout(getContext());
    	LayoutParams lpFlat = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	lpFlat.gravity = Gravity.CENTER_VERTICAL;
    	this.addView(aliquotContainer, lpFlat);
    	LayoutParams lpaliquot = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    	lpaliquot.weight = 1;
    	// The caller's gravity replaces the centring that the list variants use.
    	lpaliquot.gravity = mGravity;
		LayoutInflater inflater = LayoutInflater.from(getContext());
    	FrameLayout div = (FrameLayout) inflater.inflate(R.layout.plugin_view_frame_button, null);
    	div.setTag(aliquot);
    	aliquotContainer.addView(div, lpaliquot);
    	TextView content = (TextView) div.getChildAt(0);
    	// Only a non-zero space changes the text's margins and gravity, which are edited in place
    	// on the text view's existing layout params.
    	if (space != 0) {
    		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)content.getLayoutParams();
    		params.leftMargin = space;
    		params.rightMargin = space;
    		params.gravity = mGravity;
    	}
    	// With disable true, the text, tip and long-click wiring are skipped: the drawable id
    	// becomes the text view's background, the frame gets the Aliquot background, and only the
    	// click listener is attached.
    	if (disable) {
    		content.setBackgroundResource(aliquot.mSrcRightDrawableId);
            div.setBackgroundResource(aliquot.mBackgroundId);
    		div.setOnClickListener(aliquotClickListener);
    	} else {
    		bindAliquotView(div);
    	}
    	
    }
    
    // 所有Aliquot等宽，设置文字颜色，背景，以及点击回调。总之所有Aliquot都新行插入
    public void setAliquotsWithMargin(ArrayList<Aliquot> aliquots, boolean disable) {
        int size = 0;
        if (aliquots == null) {
        	size = 0;
        } else {
        	size = aliquots.size();
        }
        // 没有子View
        if (size <= 0) {
        	return;
        }

        this.setOrientation(VERTICAL);
        // 有主题
        if (!TextUtils.isEmpty(subjectText)) {
            initSubjectView();
        }

        aliquotContainer = new LinearLayout(getContext());
        LayoutParams lpFlat = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpFlat.gravity = Gravity.CENTER;
        this.addView(aliquotContainer, lpFlat);
        // Shared params with weight 1 and 5 dp on each side, so two neighbouring buttons sit 10 dp
        // apart.
        LayoutParams lpaliquot = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lpaliquot.weight = 1;
        lpaliquot.gravity = Gravity.CENTER;
        lpaliquot.leftMargin = dpToPx(5);
        lpaliquot.rightMargin = dpToPx(5);
        for (int i = 0; i < size; i++) {
        	Aliquot aliquot = aliquots.get(i);
    		LayoutInflater inflater = LayoutInflater.from(getContext());
    		FrameLayout div = (FrameLayout) inflater.inflate(R.layout.plugin_view_frame_button, null);
        	div.setTag(aliquot);
        	aliquotContainer.addView(div, lpaliquot);
        	bindAliquotView(div);
        }

    }

    // 重设每个子Aliquot
    protected void bindAliquotView(final FrameLayout div) {
        // Relies on the frame's first child being the content TextView and its second being the
        // tip TextView.
        final Aliquot target = (Aliquot) div.getTag();
        TextView content = (TextView) div.getChildAt(0);
        TextView tip = (TextView) div.getChildAt(1);
        content.setText(target.mContent);
        // -1 means no size was given and the layout's size stays; any other value goes to
        // setTextSize, which reads it as scaled pixels.
        if (target.mTextSize != -1) {
            content.setTextSize(target.mTextSize);
        }
        if (target.mAliquotColor != 0) {
            content.setTextColor(target.mAliquotColor);
        }
        
        applyDrawable(content, target);

        // Either tip text or a tip background makes the tip visible; nothing here hides it again,
        // which is left to hideTip.
        if (!TextUtils.isEmpty(target.mTipContent)) {
        	tip.setVisibility(VISIBLE);
            tip.setText(target.mTipContent);
        }
        if (target.mTipBackgroundId != 0) {
        	tip.setVisibility(VISIBLE);
        	tip.setBackgroundResource(target.mTipBackgroundId);
        }
        div.setBackgroundResource(target.mBackgroundId);
        // The same listener instance serves every button and tells them apart by the tag.
        div.setOnClickListener(aliquotClickListener);
        // In the base class this may still be null, which leaves long presses unhandled.
        div.setOnLongClickListener(longClickListener);
    }
    
    
    /**
     * Shows the tip of the first button whose Aliquot id matches, then stops; an unknown id
     * changes nothing.
     */
    public void showTip(int _id) {
    	int size = aliquotContainer.getChildCount();
    	for (int i = 0; i < size; i++) {
    		FrameLayout div = (FrameLayout) aliquotContainer.getChildAt(i);
    		Aliquot target = (Aliquot) div.getTag();
    		if (target.mAliquotId == _id) {
    			View tip = div.getChildAt(1);
    			tip.setVisibility(VISIBLE);
    			return;
    		}
    	}
    }
    
    public void hideTip(int _id) {
    	int size = aliquotContainer.getChildCount();
    	for (int i = 0; i < size; i++) {
    		FrameLayout div = (FrameLayout) aliquotContainer.getChildAt(i);
    		Aliquot target = (Aliquot) div.getTag();
    		if (target.mAliquotId == _id) {
    			View tip = div.getChildAt(1);
    			// GONE rather than INVISIBLE, so the hidden tip takes no space in the frame.
    			tip.setVisibility(GONE);
    			return;
    		}
    	}
    }

    // 重设所有Aliquot为可用状态
	public void enableAll() {
		int size = aliquotContainer.getChildCount();
		for (int i = 0; i < size; i++) {
			FrameLayout child = (FrameLayout) aliquotContainer.getChildAt(i);
			if (!child.isEnabled()) {
				child.setEnabled(true);
			}
		}
	}
	
	// 将指定_id的Aliquot在可用和禁止间互斥，仅在 setDisable(true) 后生效
	public void setExclusiveEnabled(int _id) {
		int size = aliquotContainer.getChildCount();
		for (int i = 0; i < size; i++) {
			FrameLayout child = (FrameLayout) aliquotContainer.getChildAt(i);
			Aliquot target = (Aliquot) child.getTag();
			// Example with ids 1, 2 and 3 and _id 2: button 2 is disabled while 1 and 3 are
			// enabled, but only when disabled is true; otherwise nothing changes.
			boolean able = true;
			if (target.mAliquotId != _id) {
				able = true;
			} else {
				able = false;
			}
			if (child.isEnabled() == able) {
				continue;
			}
			if (!disabled) {
				continue;
			}
			child.setEnabled(able);
		}
	}

	/**
	 * The inverse of setExclusiveEnabled: only the matching button stays enabled, and this method
	 * ignores the disabled flag.
	 */
	public void setEnabledById(int _id) {
		int size = aliquotContainer.getChildCount();
		for (int i = 0; i < size; i++) {
			FrameLayout child = (FrameLayout) aliquotContainer.getChildAt(i);
			Aliquot target = (Aliquot) child.getTag();
			boolean able = true;
			if (target.mAliquotId == _id) {
				able = true;
			} else {
				able = false;
			}
			if (child.isEnabled() == able) {
				continue;
			}
			child.setEnabled(able);
		}
	}

    // 禁用指定_id的Aliquot，仅在 setDisable(true) 后生效
    public void disableById(int _id) {
        int size = aliquotContainer.getChildCount();
        for (int i = 0; i < size; i++) {
            FrameLayout child = (FrameLayout) aliquotContainer.getChildAt(i);
            Aliquot aliquot = (Aliquot) child.getTag();
            // The loop stops at the first match even when the flag blocks the change.
            if (aliquot.mAliquotId == _id) {
            	if (disabled) {
            		child.setEnabled(false);
            	}
                break;
            }
        }
    }
    
    // 恢复Aliquot为可用
    public void enableById(int _id) {
        int size = aliquotContainer.getChildCount();
        for (int i = 0; i < size; i++) {
            FrameLayout child = (FrameLayout) aliquotContainer.getChildAt(i);
            Aliquot aliquot = (Aliquot) child.getTag();
            if (aliquot.mAliquotId == _id) {
                child.setEnabled(true);
                break;
            }
        }
    }

    // 按_id查找Aliquot
    public Aliquot getAliquotById(int _id) {
        // Returns the Aliquot of the first button with that id, or null when none matches.
        int size = aliquotContainer.getChildCount();
        for (int i = 0; i < size; i++) {
            FrameLayout child = (FrameLayout) aliquotContainer.getChildAt(i);
           Aliquot aliquot = (Aliquot) child.getTag();
            if (aliquot.mAliquotId == _id) {
                return aliquot;
            }
        }
        return null;

    }
    
    
    /**
     * Reads listener at click time, so a listener set after the buttons were built still receives
     * their clicks.
     */
    private OnClickListener aliquotClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null == listener) {
                return;
            }
            listener.onAliquotClick(v, (Aliquot) v.getTag());
        }
    };

    // 设置监听
    public void setListenerAliquot(ListenerAliquot listener) {
        this.listener = listener;
    }

    @SuppressLint("RtlHardcoded")
    private void applyDrawable(TextView textView, Aliquot aliquot) {
        // Zero means no icon, and the text view keeps its current drawables and background.
        int id = aliquot.mSrcRightDrawableId;
        if (0 == id) {
            return;
        }
        // The bitmap is wrapped with bounds equal to its pixel size, because setCompoundDrawables
        // draws with the bounds it is given.
        Bitmap bitmap = VolleyLoader.getInstance().get(getContext(), aliquot.mSrcRightDrawableId);
        Drawable icon = new BitmapDrawable(bitmap);
        icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());

        // Only the exact values LEFT, RIGHT, TOP or BOTTOM place the icon beside the text; any
        // other gravity, including a combination such as LEFT with CENTER_VERTICAL, uses the
        // resource as the text view's background instead.
        switch (aliquot.mGravity) {
            case Gravity.LEFT:
                textView.setCompoundDrawables(icon, null, null, null);
                break;
            case Gravity.RIGHT:
                textView.setCompoundDrawables(null, null, icon, null);
                break;
            case Gravity.TOP:
                textView.setCompoundDrawables(null, icon, null, null);
                break;
            case Gravity.BOTTOM:
                textView.setCompoundDrawables(null, null, null, icon);
                break;

            default:
                textView.setBackgroundResource(aliquot.mSrcRightDrawableId);
                break;
        }

    }
    
    /**
     * Must be true before setExclusiveEnabled and disableById take effect; enableById, enableAll
     * and setEnabledById never check it.
     */
    public void setDisable(boolean disable) {
    	this.disabled = disable;
    }
}
