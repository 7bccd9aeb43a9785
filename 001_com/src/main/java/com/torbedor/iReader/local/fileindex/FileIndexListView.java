/*
 * Draws a pinned section header over the top edge of an over-scroll list, showing the group label
 * of the first visible item and sliding it up as the next header row arrives. On each frame,
 * dispatchDraw reads the FileIndexAdapter and takes the header height from the first header row on
 * screen. It then draws a separately inflated label view onto the canvas. A gesture detector,
 * installed only by setListenerLabelCall, records the latest touch coordinates for callers and
 * turns a tap inside the header band into a label click under sort type 2. Sort type 3 turns the
 * pinned header off.
 */
package com.torbedor.iReader.local.fileindex;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import app.browser.LabelClickListener;
import com.torbedor.iReader.local.filelocal.FileLocalUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.OverScrollListView;

public class FileIndexListView extends OverScrollListView
{
    private LayoutInflater inflater = null;
    private View labelView;
    private TextView labelText;
    private View labelLine;
    private int labelLeft;
    private int labelTop;
    private int labelRight;
    private int labelBottom;
    /**
     * Stays -1 until a header row has been measured. Until then onSingleTapUp never treats a tap
     * inside the view as a header tap, since no such y is below -1.
     */
    private int labelHeight = -1;
    private int labelShift;
    private int firstChildTop;
    private int sortType;
    private int touchDownY;
    private int touchRawY;
    private int touchX;
    private FileIndexAdapter fileAdapter;
    private FileIndexItem currentItem;

    private ListAdapter listAdapter;
    
    public LabelClickListener listener;
    private LabelTouchDetector gestureDetector;
    
    public FileIndexListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initLabel(context);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }
    
    public FileIndexListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initLabel(context);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }
    
    public FileIndexListView(Context context)
    {
        super(context);
        initLabel(context);
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }
    
    @SuppressLint("InflateParams")
    private void initLabel(Context context)
    {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent and never added to the hierarchy; dispatchDraw measures, lays
        // out and draws it by hand.
        labelView = inflater.inflate(R.layout.file_browser_label_layout_index, null);
        labelText = (TextView) labelView.findViewById(R.id.file_list_label_text);
        labelLine = labelView.findViewById(R.id.file_list_label_line);
        labelLine.setVisibility(View.INVISIBLE);
    }
    
    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);
        
        if (sortType == 3)
            return;
        
        if (getChildCount() > 0)
        {
            View topChild = null;
            try
            {
            	fileAdapter = (FileIndexAdapter) getAdapter();
            	currentItem = fileAdapter.getItemAt(getFirstVisiblePosition());
                int childCount = getChildCount();
                
                // The first child tagged with a FileIndexAdapter.LabelViewHolder is the header row
                // on screen. Its measured height sets the pinned header's height, and the old
                // value is kept when no header row is visible.
                for (int i = 0; i < childCount; i++)
                {
                    final View child = getChildAt(i);
                    Object tagObj = child.getTag();
                    if (tagObj instanceof FileIndexAdapter.LabelViewHolder)
                    {
                        topChild = child;
                        labelHeight = child.getMeasuredHeight();
                        break;
                    }
                }
                labelLeft = getLeft() + getLeftPaddingOffset();
                labelTop = getTop() + getTopPaddingOffset();
                labelRight = getRight() - getRightPaddingOffset();
                labelBottom = labelTop + labelHeight;
                labelShift = 0;
                firstChildTop = 0;
                
                if (topChild != null)
                {
                	firstChildTop = topChild.getTop();
                    // When that header row overlaps the pinned band, the pinned header moves up by
                    // the overlap. With a height of 40 and a row top of 25 the shift is -15, so
                    // the incoming row appears to push it off.
                    if (firstChildTop > 0 && firstChildTop < labelHeight)
                    {
                        labelShift = firstChildTop - labelHeight;
                    }
                }
                
                String currentLabeL = "";
                // With no current item the label keeps the text from the previous frame.
                if (currentItem != null)  
                {
					char title = currentItem.mTitle;
					// 标题字符 1 到 4 表示时间分段
					if (title <= 4 && title >= 1)
						currentLabeL = FileLocalUtil.getRangeLabel(title);
					else
						currentLabeL = String.valueOf(title);
					labelText.setText(currentLabeL);
				}
                // At the very top of the list, when a header row sits below the top edge, no
                // pinned copy is drawn.
                if (getFirstVisiblePosition() == 0 && firstChildTop > 0)
                    return;
                labelView.measure((labelRight - labelLeft), labelHeight);
                labelView.layout(labelLeft, labelTop, labelRight, labelBottom);
                // Drawing under a translation moves the header by labelShift without re-layout.
                // Save and restore keep the shift out of later drawing.
                canvas.save();
                canvas.translate(0, labelShift);
                labelView.draw(canvas);
                canvas.restore();
                
            } catch (Exception ex)
            {
                // Any failure, such as an adapter that is not a FileIndexAdapter, is logged and
                // the header is skipped for this frame.
                LOG.e(ex);
            }
        }
    }
    
    public int getTouchX()
    {
        return touchX;
    }

    public int getTouchRawY()
    {
        return touchRawY;
    }

    public void setListenerLabelCall(LabelClickListener listener)
    {
        this.listener = listener;
        // Each call builds a new detector and replaces the view's touch listener. When the
        // detector returns true, the list's own touch handling is skipped for that event.
        gestureDetector = new LabelTouchDetector(new LabelGestureListener());
        this.setOnTouchListener(new OnTouchListener()
        {
            {
                if (Boolean.FALSE)
                {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return gestureDetector.onTouchEvent(event);
            }
        });
    }

    class LabelGestureListener extends GestureDetector.SimpleOnGestureListener
    {
        LabelGestureListener()
        {
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            Adapter adapter = FileIndexListView.this.getAdapter();
            
            // A tap counts as a header tap when its y lies inside the header band, a listener is
            // set and the adapter has rows. Under sort type 2 it fires onLabelClick and consumes
            // the tap; otherwise the event's action is rewritten to cancel before default
            // handling.
            if (e.getY() < labelHeight && listener != null && adapter != null && adapter.getCount() > 0)
            {
                if(sortType == 2)
                {
                    listener.onLabelClick();
                    return true;
                }
                e.setAction(MotionEvent.ACTION_CANCEL);
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e)
        {
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) 
        {
        	return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    class LabelTouchDetector extends GestureDetector
    {
        public LabelTouchDetector(GestureDetector.OnGestureListener listener)
        {
            super(listener);
            if (Boolean.FALSE)
            {
                System.out.println(Predicate.class);
            }
        }
        
        @Override
        public boolean onTouchEvent(MotionEvent ev)
        {
            // Coordinates are stored on every event, not only on down, so getTouchX and
            // getTouchRawY report the latest event and touchDownY is overwritten by moves too.
            touchX = (int)ev.getX();
            touchDownY = (int)ev.getY();
            touchRawY = (int)ev.getRawY();
            LOG.I("onTouchEvent", "onTouchEvent mDownY:" + touchDownY + " mRawY:" + touchRawY);
            return super.onTouchEvent(ev);
        }
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) 
    {
    	return super.dispatchTouchEvent(ev);
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) 
    {
    	return super.onInterceptTouchEvent(ev);
    }

    public void setSortType(int sortType)
    {
        this.sortType = sortType;
    }

    public String getSortTypeName()
    {
        // Sort type 1 maps to the by-time name; 2 and every other value map to the by-name name.
        switch (sortType)
        {
            case 1:
                return "按时间";
            case 2:
            	return "按名称";
            default:
            	return "按名称";
        }
    }

    public int getSortType()
    {
        return sortType;
    }
    
    @Override
    public void setAdapter(ListAdapter adapter) 
    {
    	// Kept as passed in, so getListAdapter returns the caller's own object whatever the
    	// inherited getAdapter returns.
    	this.listAdapter = adapter;
    	super.setAdapter(adapter);
    }

    public ListAdapter getListAdapter() 
    {
        return listAdapter;
    }
}
