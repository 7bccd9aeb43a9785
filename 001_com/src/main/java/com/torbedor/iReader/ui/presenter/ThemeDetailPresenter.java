/*
 * Binds the skin detail fragment to the base fragment presenter, adding no behaviour beyond the
 * inherited empty lifecycle hooks.
 */
package com.torbedor.iReader.ui.presenter;

import com.torbedor.iReader.ui.fragment.ThemeDetailFragment;

/**
 * The presenter of the skin detail page: the page does its own loading and applying, and this
 * takes the page's lifecycle calls that BaseFragment hands on.
 */
public class ThemeDetailPresenter extends FragmentPresenter<ThemeDetailFragment> {

    /**
     * The fragment passed in becomes the presenter's view.
     */
    public ThemeDetailPresenter(ThemeDetailFragment view) {
        super(view);
    }
}
