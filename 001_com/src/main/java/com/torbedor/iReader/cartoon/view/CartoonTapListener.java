package com.torbedor.iReader.cartoon.view;

/**
 * 漫画页面的双击回调 (由 CartoonTapDetector 识别)
 */
public interface CartoonTapListener {
    /** 在 (x, y) 处双击, 作为缩放中心 */
    void onDoubleTap(int x, int y);
}
