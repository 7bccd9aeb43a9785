/*
 * Gives every fragment lifecycle step an empty hook, so a subclass overrides only the steps it
 * cares about. It also exposes the view's Handler for posting work back to the screen. onAttach
 * does nothing but call onAttached, so subclasses that never need the Context can override the
 * no-argument hook. The order of calls follows the fragment that forwards them.
 */
package com.torbedor.iReader.ui.presenter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.torbedor.iReader.ui.view.BaseView;

/**
 * The presenter of a BaseFragment (or another BaseView): the fragment hands each of its lifecycle calls on to it, and
 * offers it each message first (handleMessage returns true when the presenter consumed it).
 */
public class FragmentPresenter<V extends BaseView> extends BasePresenter<V> {

    public FragmentPresenter(V view) {
        super(view);
    }

    /**
     * Returns null when the presenter holds no view, so callers must check before posting.
     */
    public Handler getHandler() {
        return mView == null ? null : mView.getHandler();
    }

    /**
     * By default nothing is consumed, so the view goes on to handle every message itself.
     */
    public boolean handleMessage(Message msg) {
        return false;
    }

    /**
     * The context is dropped here; a subclass that needs it must override this method rather than
     * onAttached.
     */
    public void onAttach(Context context) {
        onAttached();
    }

    /** Called once the presenter's fragment is attached to its activity. */
    public void onAttached() {
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onDestroyView() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }
}
