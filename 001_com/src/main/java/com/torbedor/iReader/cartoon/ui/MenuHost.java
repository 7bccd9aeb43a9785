/*
 * restoreImmersive falls back to onMenuDismissed, whose default does nothing, so an implementer
 * that overrides only onMenuDismissed handles both events.
 */
package com.torbedor.iReader.cartoon.ui;

/**
 * 带阅读菜单的页面: 菜单或对话框关闭后, 由页面恢复沉浸式 (隐藏导航栏)
 */
public interface MenuHost {
    /** 菜单关闭 */
    default void onMenuDismissed() {
    }

    /** 对话框关闭后恢复沉浸式, 与菜单关闭同样处理 */
    default void restoreImmersive() {
        onMenuDismissed();
    }
}
