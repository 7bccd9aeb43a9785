/*
 * Lets the user pick an avatar photo from a list of albums, then from the photos of one album, and
 * hands the chosen photo on to be cropped, uploaded or returned as a path. loadAlbums fills
 * mAlbums and sends MSG_SHOW_PHOTOS, which draws the albums in a two-column grid. MSG_SHOW_ALBUMS
 * carries one album's photos and redraws the same GridView with four columns. Message 8102 carries
 * the picked Album, and 8100/8101 report the upload outcome. The view state is shared through
 * static fields: AlbumClickListener.mode is 0 while albums are shown, which makes back and
 * navigation either finish or return to the album grid, and UploadIconHelper's flags choose the
 * upload path.
 */
package com.torbedor.iReader.uploadicon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.Util;
import permission.PermissionUtils;

import java.util.ArrayList;

/**
 * 上传头像
 * <p>
 * 包括展示相册和相册下所有的图片
 */
public class ActivityUploadIcon extends ActivityBase
{
    /**
     * MSG_SHOW_PHOTOS draws the album grid and resets mode to 0; MSG_SHOW_ALBUMS draws the photo
     * grid of one album from the list in msg.obj.
     */
    public static final int MSG_SHOW_PHOTOS = 10086;
    public static final int MSG_SHOW_ALBUMS = 10010;
    private ArrayList<Album> mAlbums;
    /**
     * Static, so the photos of the album last opened outlive this instance; each MSG_SHOW_ALBUMS
     * message replaces it.
     */
    public static ArrayList<Album> sPhotoList;

    private TextView mNoPhotoButton;

    private GridAlbumAdapter mPhotoAdapter;
    private AlbumAdapter mAlbumAdapter;
    private GridView mGridView;
    private RelativeLayout mNoPhotoLayout;

    /**
     * A single GridView serves both screens, so each message sets its own column count.
     */
    private static final int ALBUM_COLUMN_COUNT = 2;
    private static final int PHOTO_COLUMN_COUNT = 4;

    @Override
    public boolean handleMessage(Message msg)
    {
        // Codes handled here return true; any other code falls through to
        // ActivityBase.handleMessage.
        boolean isSucc = false;
        switch (msg.what)
        {
            // Upload finished: the optional state string is passed back to the caller under
            // EXTRA_UPLOAD_STATE.
            case 8100:
            {
                String uploadState = (String) msg.obj;
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(uploadState)) intent.putExtra(ActivityUploadIconEdit.EXTRA_UPLOAD_STATE, uploadState);
                setResult(Activity.RESULT_OK, intent);
                finish();
                isSucc = true;
                break;
            }
            // Upload failed: the picker stays open so another photo can be tried.
            case 8101:
            {
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.upload_icon_msg_error));
                isSucc = true;
                break;
            }
            case 8102:
            {
                // In slice mode the photo goes to the crop screen with request code 188; when the
                // current activity is this one, its result comes back through onActivityResult.
                if (UploadIconHelper.sliceUpload)
                {
                    Intent intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                    intent.putExtra("Album", (Album) msg.obj);
                    APP.getCurrActivity().startActivityForResult(intent, 188);
                    isSucc = true;
                    break;
                }
                String coverUrl = ((Album) msg.obj).mCoverUrl;
                // Without slicing, the uncropped file is uploaded when an upload URL is set.
                // Otherwise the raw path is returned if useFilePath is set. If neither is set,
                // the message is consumed and nothing happens.
                if (!TextUtils.isEmpty(UploadIconHelper.uploadUrl))
                {
                    UploadIconHelper.startUploadTask(this, UploadIconHelper.compressToCacheFile(coverUrl), false);
                }
                else if (UploadIconHelper.useFilePath)
                {
                    Intent intent = new Intent();
                    intent.putExtra("filePath", coverUrl);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                isSucc = true;
                break;
            }
            case MSG_SHOW_PHOTOS:
            {
                // Mode 0 marks the album view, so back and navigation finish instead of returning
                // here.
                AlbumClickListener.mode = 0;
                // 显示相册列表
                mGridView.setVisibility(View.VISIBLE);
                mNoPhotoLayout.setVisibility(View.GONE);
                mToolbar.setTitle(APP.getString(R.string.upload_icon_album_title));

                // Spacing and column count undo the photo-grid settings made by MSG_SHOW_ALBUMS.
                mGridView.setVerticalSpacing(0);
                mGridView.setNumColumns(ALBUM_COLUMN_COUNT);
                if (mAlbums != null && mAlbums.size() > 0)
                {
                    // The adapter is built once and reused each time the user comes back from a
                    // photo grid.
                    if (mAlbumAdapter == null) mAlbumAdapter = new AlbumAdapter(APP.getCurrActivity(), mAlbums);
                    mGridView.setAdapter(mAlbumAdapter);

                    mAlbumAdapter.notifyDataSetChanged();
                    // Scrolls to the position held in UploadIconHelper.uploadStatus.
                    mGridView.setSelection(UploadIconHelper.uploadStatus);
                }
                else
                {
                    // 没有相册
                    mGridView.setVisibility(View.GONE);
                    mNoPhotoLayout.setVisibility(View.VISIBLE);
                    // 跳转到拍照模式
                    mNoPhotoButton.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Taking a photo needs the camera permission first; the capture
                            // returns under request code 186.
                            PermissionUtils.requestCameraPermission(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    startActivityForResult(UploadIconHelper.createCameraIntent(), 186);
                                }
                            });
                        }
                    });
                }
                isSucc = true;
                break;
            }
            case MSG_SHOW_ALBUMS:
            {
                // Unchecked cast of the message payload; a null or empty list leaves the view
                // unchanged, but the message is still consumed.
                sPhotoList = (ArrayList<Album>) msg.obj;
                if (sPhotoList != null && sPhotoList.size() > 0)
                {
                    // Every photo in the list belongs to the same album, so the first one supplies
                    // the title.
                    mToolbar.setTitle(sPhotoList.get(0).mAlbumName);
                    mGridView.setNumColumns(PHOTO_COLUMN_COUNT);
                    mGridView.setVerticalSpacing(UploadIconHelper.dpToPx(6));
                    mPhotoAdapter = new GridAlbumAdapter(APP.getCurrActivity(), sPhotoList, mGridView);
                    mGridView.setAdapter(mPhotoAdapter);
                    // Adds 16dp of top padding and keeps the existing bottom padding.
                    mGridView.setPadding(0, Util.dipToPixel(APP.getAppContext(), 16), 0, mGridView.getPaddingBottom());

                    mPhotoAdapter.notifyDataSetChanged();
                    // Closes the progress dialog that AlbumClickListener keeps statically while
                    // photos load.
                    if (AlbumClickListener.progressDialog != null) AlbumClickListener.progressDialog.hide();
                }
                isSucc = true;
                break;
            }
        }
        return isSucc || super.handleMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.upload_icon_album);
        // initViews must run before loadAlbums, because the MSG_SHOW_PHOTOS handler touches
        // mGridView and mNoPhotoLayout.
        hideSoftInput(ActivityUploadIcon.this);
        initViews();
        loadAlbums();
        setScrollListener();
    }

    @Override
    public void onNavigationClick(View v)
    {
        // Outside album mode, navigation returns to the album grid rather than closing.
        if (AlbumClickListener.mode == 0) finish();
        else
        {
            getHandler().sendEmptyMessage(MSG_SHOW_PHOTOS);
        }
    }

    @Override
    public void assembleToolbar()
    {
        mToolbar.inflateMenu(R.menu.menu_uploadicon_cancle);
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item)
    {
        // The menu holds only a cancel entry, so any item closes the picker.
        finish();
        return super.onToolMenuItemClick(item);
    }

    private void initViews()
    {
        mGridView = (GridView) findViewById(R.id.upload_icon_gridview);
        mNoPhotoLayout = (RelativeLayout) findViewById(R.id.upload_icon_no_photo_ll);
        mNoPhotoButton = (TextView) findViewById(R.id.upload_icon_no_photo_click);
        mGridView.setVerticalFadingEdgeEnabled(false);
        // ColorDrawable(0) is fully transparent, which hides the grid's press highlight.
        mGridView.setSelector(new ColorDrawable(0));
    }

    private void loadAlbums()
    {
        // Album listing is deferred through the activity handler instead of running inline; its
        // result arrives as MSG_SHOW_PHOTOS.
        getHandler().post(new Runnable()
        {

            @Override
            public void run()
            {
                Message msg = Message.obtain();
                msg.what = MSG_SHOW_PHOTOS;
                // The old list is emptied before the helper's new list replaces it.
                if(mAlbums!=null)
                {
                    mAlbums.clear();
                }
                mAlbums = UploadIconHelper.getAllAlbums(APP.getCurrActivity());
                getHandler().sendMessage(msg);
            }

        });
    }

    private void setScrollListener()
    {
        APP.setPauseOnScrollListener(mGridView, new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                switch (scrollState)
                {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // uploadInProgress is true while the grid is scrolled or flung and false
                        // once it is idle; APP.setPauseOnScrollListener installs the listener.
                        UploadIconHelper.uploadInProgress = false;
                        break;
                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                        UploadIconHelper.uploadInProgress = true;
                        break;
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            // Back behaves the same way as the navigation button and always consumes the key.
            if (AlbumClickListener.mode == 0) finish();
            else
                getHandler().sendEmptyMessage(MSG_SHOW_PHOTOS);
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                // 186 is the camera capture: the photo is opened in the crop screen by the Uri
                // UploadIconHelper gave the camera.
                case 186:
                    Intent intent = new Intent(APP.getCurrActivity(), ActivityUploadIconEdit.class);
                    intent.putExtra("Album", UploadIconHelper.getCameraImageUri());
                    startActivity(intent);
                    break;
                case 188:
                    // 188 is the crop screen: its result intent is passed on unchanged to this
                    // picker's caller.
                    setResult(Activity.RESULT_OK, data);
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        if(mAlbums != null)
        {
            mAlbums.clear();
            mAlbums = null;
        }
        // Static mode is reset so the next picker opens in album mode.
        AlbumClickListener.mode = 0;
        super.onDestroy();
    }
}
