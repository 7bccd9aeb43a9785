package com.torbedor.iReader.toolbar;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/**
 * Sets up the title bar of a page that is no activity (a fragment): finds the ZYToolbar in the
 * page's views and hands its back button to the page's onNavigationClick and its menu items to
 * the page's onToolMenuItemClick; the page fills it in
 * (assembleToolbar) once it holds the toolbar.
 */
public class ToolbarBuilder {

    private ZYToolbar toolbar;

    /**
     * Returns null when the page's views hold no ZYToolbar.
     */
    public ZYToolbar build(final IToolbar host, View root) {
        toolbar = findToolbar(root);
        if (toolbar == null) {
            return null;
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                host.onNavigationClick(v);
            }
        });
        if (host instanceof BaseFragment) {
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    return ((BaseFragment) host).onToolMenuItemClick(item);
                }
            });
        }
        return toolbar;
    }

    public void setImmersive(boolean immersive) {
        if (toolbar != null) {
            toolbar.setImmersive(immersive);
        }
    }

    private static ZYToolbar findToolbar(View view) {
        if (view instanceof ZYToolbar) {
            return (ZYToolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ZYToolbar child = findToolbar(group.getChildAt(i));
                if (child != null) {
                    return child;
                }
            }
        }
        return null;
    }
}
