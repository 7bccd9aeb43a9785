/*
 * Shows a transparent bottom bar with three search buttons: search, previous and next. All three
 * share one click listener and are told apart by their tags "search", "pre" and "next".
 * setSearchRectListener must run before build, because build attaches whatever listener is stored
 * at that moment. contains narrows the base hit area to the horizontal span of the search button.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.vellelor.xincao.likan.R;

public class WindowReadQuick extends WindowBase
{


    private ImageView searchQuickView;

    private ImageView searchPrevView;

    private ImageView searchNextView;
    //搜索快捷键
    public View.OnClickListener mClickListener;

    public WindowReadQuick(Context context) {
        super(context);
    }
    public WindowReadQuick(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public WindowReadQuick(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void build(int animateType)
    {
        // The bottom background is set ahead of super.build.
        setButtomBackground(R.drawable.transparent);
        super.build(animateType);
        enableAnimation();
        ViewGroup group = (ViewGroup) mInflater.inflate(R.layout.pop_read_search_quick, null);
        searchQuickView = (ImageView) group.findViewById(R.id.search_quick);
        searchPrevView = (ImageView) group.findViewById(R.id.search_prev);
        searchNextView = (ImageView) group.findViewById(R.id.search_next);
        searchQuickView.setTag("search");
        searchPrevView.setTag("pre");
        searchNextView.setTag("next");
        // If no listener was set before build, a null listener is attached and later calls to
        // setSearchRectListener do not reach these views.
        searchQuickView.setOnClickListener(mClickListener);
        searchPrevView.setOnClickListener(mClickListener);
        searchNextView.setOnClickListener(mClickListener);
        addButtom(group);

    }

    public void setSearchRectListener(View.OnClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    @Override
    protected boolean contains(float x, float y) {
        // A touch counts only if the base window accepts it and x lies strictly between the search
        // button's left and right edges, as measured in its parent. For example, with the button
        // spanning 40..160, x = 100 is inside and x = 200 is not.
        boolean isIn = super.contains(x, y);
        if(isIn) {
            return x > searchQuickView.getLeft() && x < searchQuickView.getRight();
        }
        return isIn;
    }
}
