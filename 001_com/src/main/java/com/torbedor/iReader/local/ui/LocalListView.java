/*
 * A file list that, when its sort type is 2, draws a pinned label header over its top edge naming
 * the section of the first visible row. dispatchDraw finds the first visible label row to learn
 * the header height and to push the header up as the next label reaches it. setListenerLabelCall
 * routes touches through a gesture detector, so a tap inside the header area calls the label
 * listener. The owner sets the sort type through setSortType; other values draw no header.
 */
package com.torbedor.iReader.local.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.bookshelf.item.FileItem;
import com.torbedor.iReader.tools.LOG;

import app.browser.FileListAdapter;
import app.browser.LabelClickListener;

public class LocalListView extends ListView {
    private LabelClickListener labelListener;
    private int labelTop;
    private int labelLeft;
    private int labelRight;
    private int labelBottom;
    private int labelOffset;

    /**
     * Stays -1 until dispatchDraw meets a label row while the sort type is 2.
     */
    private int labelHeight = -1;
    private FileListAdapter fileAdapter;
    private FileItem labelItem;
    private TextView labelText;
    private View labelView;
    private View labelChild;//第一个label的指定VIEW
    private int labelChildTop;
    private LayoutInflater inflater = null;

    private int sortType;
    private TouchDetector gestureDetector;

    public LocalListView(Context context) {
        super(context);
        initLabel(context);
    }

    public LocalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLabel(context);
    }

    public LocalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initLabel(context);
    }

    @SuppressLint("InflateParams")
    private void initLabel(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        labelView = inflater.inflate(R.layout.file_browser_label_layout, null);//顶部固定LABEL的一行
        labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
        labelView.setTag(labelView);//方便监听事件判断
    }

    public int getLabelHeight() {
        return labelHeight;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);


        // The header is drawn only for sort type 2 and a non-empty list; any exception while
        // drawing it is logged and the rows already drawn remain.
        if (sortType == 2 && getChildCount() > 0) {
            try {

                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = getChildAt(i);
                    // Scans visible rows from the top; the first label found sets labelChild and
                    // the header height.
                    labelItem = (FileItem) view.getTag();
                    if (labelItem.isLabel()) {
                        labelChild = view;
                        labelHeight = view.getMeasuredHeight();//记录label高度
                        break;
                    }
                }
                fileAdapter = (FileListAdapter) getAdapter();
                labelItem = (FileItem) getChildAt(0).getTag();//获取第一个可见的文件
                // findLabelOf maps the first visible row to the label it belongs to, whose name
                // goes into the header.
                labelItem = fileAdapter.findLabelOf(labelItem);//查找所在label

                labelLeft = getLeft() + getLeftPaddingOffset();
                labelTop = getTop() + getTopPaddingOffset();
                labelRight = getRight() - getRightPaddingOffset();
                labelBottom = labelTop + labelHeight;
                labelOffset = 0;

                // If no label row is visible now, labelChild and labelChildTop keep their values
                // from an earlier frame.
                if (labelChild != null) {
                    labelChildTop = labelChild.getTop();
                }

                //顶推label
                if (labelChildTop > 0 && labelChildTop < labelHeight)
                    labelOffset = labelChildTop - labelHeight;
                // At the very top of the list with the first label row below the edge, the real
                // label is on screen, so no pinned copy is drawn.
                if (getFirstVisiblePosition() == 0 && labelChildTop > 0) return;

                if (labelItem != null) {
                    labelText.setText(labelItem.mFileName);
                }
                // The header view was inflated without a parent, so it is measured and laid out
                // here to the list's padded width and the recorded label height.
                labelView.measure(labelRight - labelLeft, labelHeight);
                labelView.layout(labelLeft, labelTop, labelRight,
                        labelBottom);
                canvas.save();
                // With labelHeight 40 and the next label's top at 25, labelOffset is 25 - 40 =
                // -15, so the header is drawn 15 pixels higher and appears pushed up by that
                // label.
                canvas.translate(0, labelOffset);
                labelView.draw(canvas);
                canvas.restore();
            } catch (Exception e) {
                LOG.e(e);
            }

        }
    }

    public void setListenerLabelCall(LabelClickListener labelCalll) {
        this.labelListener = labelCalll;
        // Each call creates a new detector and replaces any earlier touch listener.
        gestureDetector = new TouchDetector(new GestureListener());
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            Adapter adapter = getAdapter();
            // A tap above labelHeight lands in the pinned header; it reaches the listener only
            // when the list has items and the sort type is 2, otherwise the default tap result is
            // returned.
            if (e.getY() < labelHeight && labelListener != null) {
                if (adapter != null && adapter.getCount() > 0 && sortType == 2) {
                    labelListener.onLabelClick();
                    return true;
                }
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    class TouchDetector extends GestureDetector {

        public TouchDetector(OnGestureListener listener) {
            super(listener);

        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            return super.onTouchEvent(ev);
        }
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any Throwable thrown while dispatching is swallowed and the event is reported as
        // handled.
        try{
            return super.dispatchTouchEvent(ev);
        }catch (Throwable e){
            return true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    public void setSortType(int sortType) {
        // Read by dispatchDraw and onSingleTapUp; value 2 turns on the pinned header.
        this.sortType = sortType;
    }

}
