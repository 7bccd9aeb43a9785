/*
 * Shows a one-time cloud-sync guide dialog over the bookshelf, driven by BasePresenter2's register
 * and unregister calls. canShow allows it only while the "KEY_CLOUD_SYNC_GUIDE" preference is
 * unset, markNeedsGuide has been called and a fragment exists. show builds the dialog on first use
 * and displays it. Any dismissal unregisters and, when the guide was needed, sets that preference
 * so canShow stays false afterwards. While needsGuide is set, unregister also resumes bookshelf
 * cloud sync.
 */
package com.torbedor.iReader.cloud3.ui;

import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.bookshelf.manager.CloudBookshelfSync;
import com.torbedor.iReader.bookshelf.ui.BookShelfFragment;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import app.presenter.BasePresenter2;

public class CloudGuidePresenter extends BasePresenter2<BookShelfFragment> {

    private View      rootView;
    private ZYDialog  dialog;
    private ImageView imageView;

    private TextView  knowButton;
    private ImageView closeButton;
    private ViewGroup bookRootView;
    private TextView backupHintView;
    /**
     * Set by markNeedsGuide and cleared by hideGuide; it gates canShow, the saved preference and
     * the sync resume.
     */
    private boolean needsGuide;
    private static final String NEW_USER_TAG = "cloud_new_user_tag";
    public static       boolean shouldShowGuide;
    public static       boolean hasShownGuide;

    public CloudGuidePresenter(BookShelfFragment fragment) {
        super(fragment);

    }

    @Override
    public boolean canShow() {
        return !SPHelper.getInstance().getBoolean("KEY_CLOUD_SYNC_GUIDE", false) && needsGuide
                && getFragment() != null;
    }

    public void dismiss() {
        register();
    }

    /**
     * 标识新用户
     */
    public static void setNewUserTag(boolean isNewUser) {
        if (isNewUser) 
            SPHelper.getInstance().setBoolean(NEW_USER_TAG, true);
    }

    public void markNeedsGuide() {
        this.needsGuide = true;
    }
    
    public void hideGuide() {
        this.needsGuide = false;
        hide();
    }

    @Override
    public void show() {
        final BaseFragment fragment = getFragment();
        if (fragment == null) return;
        // The views and dialog are built once and reused by later calls until hide clears them.
        if (dialog == null) {
            rootView = View.inflate(fragment.getActivity(), R.layout.cloud_window, null);
            imageView = (ImageView) rootView.findViewById(R.id.cloud_image);
            knowButton = (TextView) rootView.findViewById(R.id.cloud_btn_know);
            closeButton = (ImageView) rootView.findViewById(R.id.cloud_close);
            bookRootView = (ViewGroup) rootView.findViewById(R.id.cloud_book_root);
            backupHintView = (TextView) rootView.findViewById(R.id.cloud_hint_backup);
            View.OnClickListener clickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int id = v.getId();
                    // The button and the close area both end the guide through unregister; only
                    // the close area also logs a "cldButton" event with "tg" set to "0".
                    if (id == R.id.cloud_btn_know) {
                        unregister();
                    } else if (id == R.id.cloud_close_layout) {
                        unregister();
                        ArrayMap<String,String> arrayMap = new ArrayMap<>();
                        arrayMap.put("tg", "0");
                        BEvent.event("cldButton", arrayMap);
                    }
                }
            };
            rootView.findViewById(R.id.cloud_close_layout).setOnClickListener(clickListener);
            knowButton.setOnClickListener(clickListener);
            dialog = ZYDialog.newDialog(fragment.getActivity())
                    .setTheme(R.style.search_Dialog)
                    .setWindowFormat(PixelFormat.TRANSLUCENT)
                    .setGravity(Gravity.CENTER)
                    .setTransparent(true)
                    .setRootView(rootView)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Every dismissal passes through here, so the preference is written on any
                    // close while needsGuide holds.
                    unregister();

                    if (needsGuide) {
                        SPHelper.getInstance().setBoolean("KEY_CLOUD_SYNC_GUIDE", true);
                    }
                }
            });
        }
        // isExpired is true while the dialog is on screen, so calling show on a visible dialog
        // does nothing more.
        if (!isExpired()) {
            boolean isNight = ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
            dialog.show();
        }
    }

    @Override
    public void hide() {
        // Dismisses only a showing dialog, then drops the references so the next show inflates the
        // layout again.
        if (isExpired()) {
            dialog.dismiss();
        }
        dialog = null;
        rootView = null;
        imageView = null;
        knowButton = null;
        closeButton = null;
        
    }

    @Override
    public boolean isExpired() {
        // True only while the dialog exists and is showing.
        return dialog != null && dialog.isShowing();

    }

    @Override
    public void register() {
        super.register();
    }

    @Override
    public void unregister() {
        // Sync is resumed only for a guide that was marked as needed.
        if(needsGuide) {
            CloudBookshelfSync.getInstance().resumeSync();
        }
        super.unregister();
    }

    @Override
    public int getPriority() {
        return 2;
    }
}
