/*
 * Shows a prompt to continue a book: setData fills the cover, name and last chapter from a JSON
 * object, and tapping the content opens that book. The book opens from a local file when the shelf
 * holds its id, and from online ids otherwise. After that, a close tap, or any touch its children
 * do not consume, makes the view fade out. Click handling drops quick repeat taps and logs a
 * statistics event for each tap it handles.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;
import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;

import reader.BookOpener;

import statistics.StatisticsUtil;

import com.torbedor.iReader.tools.ImageUtil;
import com.torbedor.iReader.tools.StringUtil;

public class MainTabReadMoreView extends LinearLayout implements View.OnClickListener {
    public RelativeLayout contentLayout;
    public MultiShapeView bookCover;
    public TextView bookNameView;
    public TextView chapterView;
    public TextView actionButton;
    public ImageView closeButton;

    /**
     * Keys read: bookId, filePath, readPosition, chapterID, bookPic, bookName and chapterName.
     * Stays null until setData receives a non-null object.
     */
    public JSONObject bookInfo;

    public MainTabReadMoreView(Context context) {
        super(context);
        setAlpha(1f);
        initView(context);
    }

    public MainTabReadMoreView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setAlpha(1f);
        initView(context);
    }

    public MainTabReadMoreView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setAlpha(1f);
        initView(context);
    }

    private void fadeOut() {
        // A fade starts only from full opacity, so repeated calls during or after a fade do
        // nothing. The start action sets GONE as the animation begins.
        if (getAlpha() == 1f) {
            animate().alpha(0f)
                    .setDuration(150)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(GONE);
                        }
                    })
                    .start();
        }
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.guide_read_more, this, true);
        contentLayout = (RelativeLayout) findViewById(R.id.id_read_more_view);
        bookCover = (MultiShapeView) findViewById(R.id.id_read_more_book_view);
        bookNameView = (TextView) findViewById(R.id.id_read_more_book_name);
        chapterView = (TextView) findViewById(R.id.id_read_more_content);
        actionButton = (TextView) findViewById(R.id.id_read_more_btn);
        closeButton = (ImageView) findViewById(R.id.id_read_more_close);
        contentLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    private void openBook() {
        if (bookInfo == null) {
            return;
        }
        // The shelf check chooses between opening the local file at filePath and opening online by
        // bookId and chapterID; both use readPosition.
        if (PluginRely.isExistInBookshelf(bookInfo.getInteger("bookId"))) {
            BookOpener.openLocalBook(APP.getCurrActivity(),
                    bookInfo.getString("filePath"),
                    bookInfo.getString("readPosition"),
                    false);
        } else {
            BookOpener.openOnlineBook(bookInfo.getString("bookId"),
                    bookInfo.getString("chapterID"),
                    bookInfo.getString("readPosition"));
        }
        fadeOut();
    }

    /**
     * Null data is ignored and keeps the previous book. Each field is set only when its value is
     * non-empty, so a missing key leaves the view's earlier content. An exposure event is logged
     * on each non-null call.
     */
    public void setData(JSONObject data) {
        if (data != null) {
            bookInfo = data;
            if (bookCover != null && !StringUtil.isEmpty(bookInfo.getString("bookPic"))) {
                ImageUtil.loadImage(bookCover, bookInfo.getString("bookPic"), null);
            }
            if (bookNameView != null && !StringUtil.isEmpty(bookInfo.getString("bookName"))) {
                bookNameView.setText(bookInfo.getString("bookName"));
            }
            if (chapterView != null && !StringUtil.isEmpty(bookInfo.getString("chapterName"))) {
                String readContent = "读到：" + bookInfo.getString("chapterName");
                chapterView.setText(readContent);
            }
            StatisticsUtil.onExposure();
        }
    }

    @Override
    public void onClick(View v) {
        // Quick repeat taps are dropped before any action or statistics event.
        if(PluginRely.inQuickClick()) {
            return;
        }
        if (v == contentLayout) {
            openBook();
            StatisticsUtil.onClickEvent("继续阅读");
        } else if (v == closeButton) {
            fadeOut();
            StatisticsUtil.onClickEvent("关闭");
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        fadeOut();
        return false;
    }


}
