/*
 * Shows a spinner built in code, with no layout file, until finishLoading hides it.
 */
package com.vellelor.iReader.ui.activity.SelectBook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * 选书页等待推荐书时的加载页: 居中的进度圈, 结束时隐藏
 */
public class SelectLoadingFragment extends Fragment {
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The FrameLayout root lets Gravity.CENTER in the child's layout params center the spinner
        // both ways.
        FrameLayout root = new FrameLayout(inflater.getContext());
        progressBar = new ProgressBar(inflater.getContext());
        root.addView(progressBar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }

    /** 结束加载 */
    public void finishLoading() {
        // Before onCreateView has run, progressBar is null and the call does nothing; GONE also
        // frees the spinner's space.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
