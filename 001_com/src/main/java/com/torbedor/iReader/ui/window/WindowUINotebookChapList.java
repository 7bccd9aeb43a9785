/*
 * Shows a notebook's pages as a list in a side panel with the book title, sized to a fraction of
 * the screen width like the chapter panel. Data, selection, colors and title are set before
 * build(), which inflates the layout and attaches a NotePageListAdapter to the list. setData and
 * setSelectedChapter create the adapter lazily, so they work before build. Tapping a row makes
 * that page the selection, redraws the list and forwards the page and its position to the
 * registered listener. onOpen scrolls the list to the selected page.
 */
package com.torbedor.iReader.ui.window;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.DisplayUtil;

import adapter.NotePageListAdapter;

import java.util.List;

public class WindowUINotebookChapList extends AbsGestureWindow {
    private static final float SCALE_LARGE = 0.8875f;// 竖屏时窗口宽度比例
    private static final float SCALE_SMALL = 0.618f;// 横屏时窗口宽度比例
    private ViewGroup mContainer;
    private TextView mTitleView;
    private ListView mListView;

    public LinearLayout mBottomLayout;
    private NotePageListAdapter mAdapter;
    private ListenerItemClick mItemClickListener;
    private List<NotePage> mNotes;
    /**
     * The selected page is matched to list rows by mPageNum, not by identity.
     */
    private NotePage mSelectedPage;
    private String mBookName;

    public int mBGColor;
    public int mFontColor;

    private int mWidth;
    private int mHeight;

    public WindowUINotebookChapList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WindowUINotebookChapList(Context context, int w, int h) {
        super(context);
        mWidth = w;
        mHeight = h;
    }

    public WindowUINotebookChapList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void build(int animIn) {
        super.build(animIn);

        disableFocus();
        enableAnimation();

        int topPadding = DisplayUtil.getInsets()[0];
        ViewGroup root = (ViewGroup) mInflater.inflate(R.layout.pop_read_chap_list_notebook, null);
        root.setPadding(topPadding, 0, 0, 0);
        mContainer = (ViewGroup) root.findViewById(R.id.chap_list_group);
        mTitleView = (TextView) root.findViewById(R.id.chap_list_title);
        mListView = (ListView) root.findViewById(R.id.list_id);
        mBottomLayout = (LinearLayout) root.findViewById(R.id.exportNotes);

        if (DisplayUtil.hasTopInset()) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTitleView.getLayoutParams();
            params.topMargin += DisplayUtil.topInset;
        }

        mTitleView.setText(mBookName);
        mTitleView.setTextColor(mFontColor);

        // Reuses an adapter already filled by setData or setSelectedChapter.
        if (mAdapter == null) {
            mAdapter = new NotePageListAdapter();
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mNotes directly, so the list given to setData must be the
                // one the adapter shows.
                NotePage page = mNotes.get(position);
                setSelectedChapter(page);
                mAdapter.notifyDataSetChanged();

                if (mItemClickListener != null) {
                    mItemClickListener.onItemClick(page, position);
                }
            }
        });

        applyBackgroundColor();

        int rWidth = 0;
        if (mWidth > 0) {
            rWidth = mWidth;
        } else {
            rWidth = this.getResources().getDisplayMetrics().widthPixels;
        }

        int rHeight = 0;
        if (mHeight > 0) {
            rHeight = mHeight;
        } else {
            rHeight = this.getResources().getDisplayMetrics().heightPixels;
        }

        // Same rule as the chapter panel: an area wider than tall uses 0.618 of the width, others
        // 0.8875.
        float scale = rWidth > rHeight ? SCALE_SMALL : SCALE_LARGE;

        int width = (int) (rWidth * scale);
        LinearLayout.LayoutParams layoutparms = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);

        addRoot(root, layoutparms);
    }

    @Override
    public void onOpen() {
        super.onOpen();
        // Scrolls to the selected page each time the panel opens, or to the top when none matches.
        int index = findSelectedIndex();
        mListView.setSelection(index);
    }

    @Override
    protected boolean contains(float x, float y) {
        return true;
    }

    /**
     * Returns the first row whose page number equals the selected page's; it returns 0 when
     * nothing is selected, no data is set or no row matches.
     */
    private int findSelectedIndex() {
        int selectIndex = 0;
        if (mSelectedPage != null && mNotes != null) {
            for (int i = 0; i < mNotes.size(); i++) {
                if (mNotes.get(i).mPageNum == mSelectedPage.mPageNum) {
                    selectIndex = i;
                    break;
                }
            }
        }

        return selectIndex;
    }

    public void setData(List<NotePage> list) {

        mNotes = list;

        if (mAdapter == null) {
            mAdapter = new NotePageListAdapter();
        }
        mAdapter.setPages(mNotes);
    }

    /**
     * Tells the adapter which page to mark; callers call notifyDataSetChanged to redraw.
     */
    public void setSelectedChapter(NotePage page) {
        mSelectedPage = page;

        if (mAdapter == null) {
            mAdapter = new NotePageListAdapter();
        }
        mAdapter.setCurrentPage(page);
    }

    public void notifyDataSetChanged() {

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void initColor(int bgcolor, int fontColor) {
        mBGColor = bgcolor;
        mFontColor = fontColor;
    }

    public void setBookName(String name) {
        mBookName = name;
    }

    public void setListenerItemClick(ListenerItemClick click) {
        mItemClickListener = click;
    }

    public interface ListenerItemClick {
        void onItemClick(NotePage notePage, int position);
    }

    /**
     * An error while setting the color is logged, not thrown.
     */
    private void applyBackgroundColor() {
        try {
            mContainer.setBackgroundColor(mBGColor);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }
}
