/*
 * Callbacks that a comic list fires when it is scrolled beyond its first or last item.
 */
package com.torbedor.iReader.cartoon.view;

/**
 * 漫画列表滚动越过首尾时的回调
 */
public interface OverScrollListener {
    void onScrollPastTop();

    void onScrollPastBottom();
}
