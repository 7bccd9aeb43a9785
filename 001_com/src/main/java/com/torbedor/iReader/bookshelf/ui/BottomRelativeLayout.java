/*
 * Edit-mode bottom bar. It inflates its content, wires five action views to one shared click
 * listener that forwards to a BottomClickListener, and marks each view with an integer tag so the
 * receiver can tell them apart from the View alone. A red dot on the "more" button stays until the
 * first forwarded click on it, and SPHelper keeps that choice across instances. Enabled state is
 * applied recursively, so setMoreLayoutEnable must run after setViewBg(false) to keep "more"
 * clickable.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.callback.BottomClickListener;

import com.android.internal.util.Predicate;
import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ThemeLinearLayout;

/**
 * 编辑模式的底部功能栏
 */
public class BottomRelativeLayout extends ThemeLinearLayout {

    private TextView countView;
    private View deleteLayout;
    private View moveLayout;
    private View detailLayout;
    private View moreLayout;
    private View similarityLayout;
    private View redPoint;

    private BottomClickListener bottomClickListener;
    private final String redPointKey = "key_more_red_point";

    public BottomRelativeLayout(Context context) {
        super(context);
        initView(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public BottomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    private void initView(Context context) {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view itself, which is why the findViewById calls below can find the
        // bar's children.
        layoutInflater.inflate(R.layout.bookshelf_bottom_bar_content, this);
        // 文件选择数量
        countView = (TextView) findViewById(R.id.tv_count);
        Util.setContentDesc(countView, "bookshelf_delete_num");
        // 删除文件
        deleteLayout = findViewById(R.id.tv_delete_layout);
        // 移动文件
        moveLayout = findViewById(R.id.tv_move_layout);
        similarityLayout = findViewById(R.id.tv_similarity_book_layout);
        // 书籍信息
        detailLayout = findViewById(R.id.tv_detail_layout);
        // 更多
        moreLayout = findViewById(R.id.tv_more_layout);
        redPoint = findViewById(R.id.red_point);
        // Defaults to true, so the dot shows on every instance until the flag is stored as false.
        boolean isShow = SPHelper.getInstance().getBoolean(redPointKey, true);
        redPoint.setVisibility(isShow ?VISIBLE :GONE);

        // Tags 1, 2, 13, 3 and 5 are what the listener reads through getTag() to tell the buttons
        // apart; changing one changes which action the receiver runs.
        deleteLayout.setTag(1);
        moveLayout.setTag(2);
        similarityLayout.setTag(13);
        detailLayout.setTag(3);
        moreLayout.setTag(5);

        deleteLayout.setOnClickListener(clickListener);
        moveLayout.setOnClickListener(clickListener);
        similarityLayout.setOnClickListener(clickListener);
        detailLayout.setOnClickListener(clickListener);
        moreLayout.setOnClickListener(clickListener);

        Drawable countViewBg = APP.getResources().getDrawable(R.drawable.bookshelf_edit_del_bg);
        countView.setBackgroundDrawable(countViewBg);
    }

    private OnClickListener clickListener = new OnClickListener() {
        {
            if (Boolean.FALSE) {
                System.out.println(Predicate.class);
            }
        }

        @Override
        public void onClick(View v) {
            // With no BottomClickListener set, clicks do nothing, and the red dot is not cleared
            // either.
            if (bottomClickListener != null) {
                bottomClickListener.onBottomClick(v);
                if (v == moreLayout) {
                    // Hides the dot and stores false, so later instances start with the dot
                    // hidden; once hidden, repeat clicks skip the write.
                    if (redPoint.getVisibility() == VISIBLE) {
                        redPoint.setVisibility(GONE);
                        SPHelper.getInstance().setBoolean(redPointKey,false);
                    }
                }
            }
        }
    };

    public void setIBottomClickListener(BottomClickListener iBottomClickListener) {
        bottomClickListener = iBottomClickListener;

    }

    /**
     * 隐藏删除数量显示
     *
     * @param count
     */
    @SuppressLint("SetTextI18n")
    public void setDeleteCount(int count) {
        countView.setVisibility(GONE);
    }

    public void setViewBg(boolean isEnable) {
        // Enables or disables the bar and every descendant, "more" included.
        setChildViewEnable(this, isEnable);
    }

    /**
     * 强制设置更多按钮可点击
     */
    public void setMoreLayoutEnable() {
        // Re-enables only moreLayout and its subtree. Calling setViewBg afterwards overrides it,
        // so this call has to come last.
        setChildViewEnable(moreLayout, true);
    }

    /**
     * Sets the flag on the view itself first, then depth-first on each child of a ViewGroup; a
     * plain View stops the recursion.
     */
    public void setChildViewEnable(View v, boolean enabled) {
        v.setEnabled(enabled);
        if (v instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) v;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                setChildViewEnable(child, enabled);
            }
        }
    }

}
