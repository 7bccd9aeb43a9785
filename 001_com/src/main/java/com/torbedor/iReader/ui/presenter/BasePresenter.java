/*
 * Stores the view given to the constructor in mView, which subclasses may read directly; destroyUI
 * is the only method here that clears it, and none sets it again.
 */
package com.torbedor.iReader.ui.presenter;

/**
 * A presenter that holds its view (a fragment or an activity) until the view's UI is destroyed;
 * after destroyUI, getView returns null and isViewAttached false, so late callbacks can tell.
 */
public class BasePresenter<V> {

    protected V mView;

    public BasePresenter(V view) {
        mView = view;
    }

    public V getView() {
        return mView;
    }

    public boolean isViewAttached() {
        return mView != null;
    }

    public void destroyUI() {
        mView = null;
    }
}
