/*
 * Implemented by CategoryPresenter; the click listeners in this package only forward to it and
 * change no state themselves.
 */
package com.vellelor.iReader.ui.activity.SelectBook.preference;

import android.view.View;

/**
 * 偏好页的点击: 分类图标 (或其角标), 分类下的一个选项, 选项多于一页时的翻页图
 */
public interface SelectListener {
    void onTypeClick(SinglePrefContainer container);

    void onOptionClick(ExpandViewContainer expandView, View item);

    void onMoreClick(ExpandViewContainer expandView);
}
