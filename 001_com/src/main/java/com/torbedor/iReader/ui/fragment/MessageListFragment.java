/*
 * Shows one group's messages in the shared message list with a footer row, and starts loading as
 * soon as its view exists, since no pager selection triggers it.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.View;

/**
 * The messages of one group ("groupType" of "moduleType"), paged by the last id; opened from a
 * group row of the message centre.
 */
public class MessageListFragment extends MessageBaseFragment {

    @Override
    public boolean supportsFooter() {
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mPresenter.refreshOnShow();
    }
}
