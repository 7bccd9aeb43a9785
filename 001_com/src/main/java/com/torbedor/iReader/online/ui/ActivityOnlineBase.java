package com.torbedor.iReader.online.ui;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

/** Base of the screens that show store pages: they take the page's avatar upload requests. */
public class ActivityOnlineBase extends ActivityBase {

    protected String mUploadUrl;

    public void setUploadUrl(String uploadUrl) {
        mUploadUrl = uploadUrl;
    }

    /** Asks the top page to show the upload menu (message 910028, as WebFragment sends it). */
    public void showUploadIconMenu(String uploadUrl, int position) {
        mUploadUrl = uploadUrl;
        BaseFragment top = getCoverFragmentManager().getTopFragment();
        if (top == null || top.getHandler() == null) {
            return;
        }
        Message msg = Message.obtain();
        Bundle data = new Bundle();
        data.putString("uploadUrl", uploadUrl);
        data.putInt("position", position);
        msg.what = 910028;
        msg.setData(data);
        top.getHandler().sendMessage(msg);
    }

    @Override
    public void onBackPressed() {
        if (!getCoverFragmentManager().onBackPress()) {
            super.onBackPressed();
        }
    }
}
