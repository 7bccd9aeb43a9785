/*
 * Responds to a tap on an album cell built by the adapters. It takes the Album from the view's
 * tag, records its position in UploadIconHelper.uploadStatus, then either loads the album's images
 * or forwards the single item, depending on mImageType. Taps on other views, or on views without
 * an Album tag, do nothing. The static mode and progressDialog fields are shared by every
 * instance.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.ui.view.widget.dialog.helper.ProgressDialogHelper;

import java.util.ArrayList;

public class AlbumClickListener implements View.OnClickListener {
    private OnAlbumBindListener bindListener;
    /**
     * 0 for the list layout and 1 for the grid; AlbumAdapter's sizing methods read it, and setMode
     * on any instance changes it for all.
     */
    public static int mode;
    @SuppressLint("StaticFieldLeak")
    public static ProgressDialogHelper progressDialog;

    public AlbumClickListener() {
    }

    public void setMode(int mode) {
        AlbumClickListener.mode = mode;
    }

    @Override
    public void onClick(View v) {

        if (!(v instanceof RelativeLayout)) {
            return;
        }
        if (!(v.getTag() instanceof Album)) {
            return;
        }
        final RelativeLayout layout = (RelativeLayout) v;

        progressDialog = new ProgressDialogHelper(APP.getCurrActivity());
        progressDialog.buildDialog("", false, null);
        // The dialog is built on every tap but shown only when slice upload is on.
        if (UploadIconHelper.sliceUpload)
            progressDialog.show(APP.getString(R.string.dealing_tip));

        final Album al = (Album) layout.getTag();
        // mPosition is set by AlbumAdapter.bindItem; GridAlbumAdapter does not set it.
        UploadIconHelper.uploadStatus = al.mPosition;
        switch (al.mImageType) {
            case 0:
                // load the album's images and hand them to the current handler
                APP.getCurrHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<Album> albums = UploadIconHelper.getAlbumImages(al.mAlbumId, APP.getCurrActivity());
                        Message msg = APP.getCurrHandler().obtainMessage();
                        msg.what = 10010;
                        msg.obj = albums;
                        APP.getCurrHandler().sendMessage(msg);
                    }
                });
                break;
            // The album is sent unchanged to APP with what 8102.
            case 1:
                Message msg = new Message();
                msg.what = 8102;
                msg.obj = al;
                APP.sendMessage(msg);

                break;
            default:
                break;
        }
    }

    public void setOnAlbumBindListener(OnAlbumBindListener listener) {
        this.bindListener = listener;
    }

    /**
     * Callback for binding an album to an image view at a given position.
     */
    public interface OnAlbumBindListener {
        void bindAlbum(ImageView image, int position, Album album);
    }
}
