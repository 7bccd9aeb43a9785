/*
 * Shows a centred progress circle with a status line under it while LoadPluginPresenter, made in
 * the constructor, does the work. The presenter reports through setProgressText and showError.
 * Both setters do nothing until onCreateView has built the views, so a call made before then is
 * dropped.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoadPluginPresenter;

/**
 * The page that waits while a plug-in is fetched and installed (LoadPluginPresenter does the work
 * and then opens the plug-in's page): a turning circle with the plug-in's state under it, or the
 * error when it could not be had.
 */
public class LoadPluginFragment extends BaseFragment<LoadPluginPresenter> {

    /**
     * The fixed tip that showError puts in the text line.
     */
    private static final String ERROR_TIP = "加载失败，请稍后重试";

    private ProgressBar mProgressBar;
    private TextView mTextView;

    public LoadPluginFragment() {
        // The presenter is bound at construction, so it exists before the fragment is attached,
        // unlike the login pages, which make theirs in onAttach.
        setPresenter(new LoadPluginPresenter(this));
    }

    public static LoadPluginFragment newInstance(Bundle args) {
        LoadPluginFragment fragment = new LoadPluginFragment();
        // A null args becomes an empty Bundle, so getArguments() on a fragment made here is never
        // null.
        fragment.setArguments(args == null ? new Bundle() : args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // There is no layout file: the tree is built in code as a vertical LinearLayout, centred
        // both ways, with the circle above the text.
        Context context = inflater.getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        mProgressBar = new ProgressBar(context);
        mTextView = new TextView(context);
        mTextView.setGravity(Gravity.CENTER);
        root.addView(mProgressBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(mTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    /** The plug-in's state while it loads. */
    public void setProgressText(String text) {
        // mTextView is null until onCreateView runs. Both views are made together, so checking
        // this one also covers mProgressBar.
        if (mTextView != null) {
            // Shows the circle again, which matters when a status follows an earlier showError
            // that hid it.
            mProgressBar.setVisibility(View.VISIBLE);
            mTextView.setText(text);
        }
    }

    /** The plug-in could not be had (action names the step that failed). */
    public void showError(String action) {
        if (mTextView != null) {
            // GONE rather than INVISIBLE, so the circle's space collapses and the error text sits
            // alone in the centre.
            mProgressBar.setVisibility(View.GONE);
            mTextView.setText(ERROR_TIP);
        }
    }
}
