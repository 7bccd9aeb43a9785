/*
 * Turns the button row into a stepper: each button's mAliquotValue is added to currentValue, which
 * is clamped to the range given by one of the range setters. A tap steps once, and a long press
 * keeps stepping every 100 ms while the button stays pressed and enabled. When stepping ends,
 * scheduleUpdate disables the pressed button at either bound or enables all of them otherwise. It
 * then posts a delayed message, so the value text and onValueChanged fire once for a burst of
 * changes.
 */
package com.torbedor.iReader.View.box;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.torbedor.iReader.View.box.listener.ListenerAliquot;
import com.torbedor.iReader.View.box.listener.ListenerAliquotSeek;

import java.util.ArrayList;

/**
 * 带加减按钮的数值调节行
 */
public class Line_Aliquots_Seek extends Line_Aliquots {

    private static final int MSG_WHAT_UPDATE = 2;

    /**
     * Created with the constructing thread's looper, so the delayed update runs on the thread that
     * built the view.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_WHAT_UPDATE:
                	setValueText(String.valueOf(currentValue));
                    if (listenerSeek != null) {
                        listenerSeek.onValueChanged(maxValue, minValue, currentValue);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private ListenerAliquotSeek listenerSeek;
    
    private int maxValue;
    private int minValue;
    private int currentValue;
    private boolean repeat;

    public Line_Aliquots_Seek(Context context) {
        this(context, null);
    }

    public Line_Aliquots_Seek(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs after the parent constructor, so the listeners it sets are in place before any
        // buttons are bound; calling setListenerAliquot later replaces the stepping listener, and
        // taps then stop changing the value.
        initSeekListeners();
    }

    // 初始化加减的Seek
    public void setAliquotsWithRange(ArrayList<Aliquot> aliquots, int max, int min, int value) {
    	// The range is stored after the buttons and subject row are built, so setValueText can
    	// show the start value; that value is not clamped here.
    	super.setAliquots(aliquots);
        maxValue = max;
        minValue = min;
        currentValue = value;
        setValueText(String.valueOf(currentValue));
    }

    public void setAliquotsWeightedWithRange(ArrayList<Aliquot> aliquots, int max, int min, int value) {
    	super.setAliquotsWeighted(aliquots);
        maxValue = max;
        minValue = min;
        currentValue = value;
        setValueText(String.valueOf(currentValue));
    }
    
    public void setAliquotsWithMarginAndRange(ArrayList<Aliquot> aliquots, boolean disable, int max, int min, int value) {
    	super.setAliquotsWithMargin(aliquots, disable);
    	maxValue = max;
    	minValue = min;
    	currentValue = value;
    	setValueText(String.valueOf(currentValue));
    }
    

    // 设置可重复
    public void setRepeat(boolean _repeat) {
        this.repeat = _repeat;
    }

    public void setListenerAliquot_Seek(ListenerAliquotSeek _listenerSeek) {
        this.listenerSeek = _listenerSeek;
    }

    private void initSeekListeners() {
    	longClickListener = new OnLongClickListener() {
    		
    		@Override
    		public boolean onLongClick(View v) {
    			Aliquot target = (Aliquot) v.getTag();
    			handleAliquotTouch(v, target);
    			// Returning true consumes the long press, so releasing the button does not also
    			// fire a click step.
    			return true;
    		}
    	};
    	
    	listener = new ListenerAliquot() {
			@Override
			public void onAliquotClick(View v, Aliquot me) {
				selectAliquot(me);
				scheduleUpdate(me);
			}
		};
		// Long presses repeat unless setRepeat(false) is called.
		repeat = true;
    }
    
	protected void selectAliquot(Aliquot me) {
        // Example: value 5 with step +3 and max 7 gives 8, clamped to 7; value 5 with step -10 and
        // min 0 gives 0.
        int currentMutableVaule = currentValue + me.mAliquotValue;
        if (currentMutableVaule >= maxValue) {
        	currentMutableVaule = maxValue;
        } else if (currentMutableVaule <= minValue) {
        	currentMutableVaule = minValue;
        }
        
        currentValue = currentMutableVaule;
        setValueText(String.valueOf(currentValue));
        if (listenerSeek != null) {
            listenerSeek.onValueChanging(maxValue, minValue, currentValue);
        }
	}
	
	
	// 这里检查是否是多次触发，就延时再处理一次。针对长按事件。
	private void handleAliquotTouch(final View v, final Aliquot target) {
		// Each pass steps once and reschedules itself 100 ms later; once the button is released or
		// disabled, or repeat is off, it runs scheduleUpdate instead.
		selectAliquot(target);
		if (repeat && v.isPressed() && v.isEnabled()) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					handleAliquotTouch(v, target);
				}
			}, 100);
		} else {
			// 更新Aliquot状态，先更新，再通知。
			scheduleUpdate(target);
		}
	}
	
	// 更新可用状态
	private void scheduleUpdate(Aliquot me) {
        // 到达最大值，禁用当前Aliquot
		if (maxValue == currentValue) {
			// Disables the pressed button and enables the rest, but only after setDisable(true)
			// has been called.
			setExclusiveEnabled(me.mAliquotId);
        // 到达最小值，禁用当前Aliquot
		} else if (minValue == currentValue) {
			setExclusiveEnabled(me.mAliquotId);
        // 都能点击
		} else {
			enableAll();
		}
        // 如果多次切换，只保留最后次更新
        handler.removeMessages(MSG_WHAT_UPDATE);
        // Removing pending messages first means steps that come less than 100 ms apart produce a
        // single onValueChanged carrying the final value.
        handler.sendEmptyMessageDelayed(MSG_WHAT_UPDATE, 100);
	}
}
