/*
 * Shows one chosen photo under a crop frame and uploads the avatar. onCreate decodes the photo
 * from its "Album" extra, a Uri or an Album, at a sample size from a memory estimate, and turns it
 * by its EXIF orientation. updateBorder then fits it to the frame once the frame is laid out. In
 * slice mode, confirming grabs the image view, crops it to the frame, scales it to 300x300, writes
 * two JPEG caches and uploads the first; otherwise the original file is uploaded. Messages 8100
 * and 8101 report the upload; success copies the second cache to the user's head-picture path,
 * hands the bitmap to VolleyLoader and closes, and finish, onDestroy and back recycle the bitmaps.
 */
package com.torbedor.iReader.uploadicon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.View.box.AliquotLinearLayout_EX;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.item.ShelfMenuItem;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.download.MultipartUploader;
import com.torbedor.iReader.tools.BitmapUtil2;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.view.listener.ModuleListener;
import permission.PermissionUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ActivityUploadIconEdit extends ActivityBase
{
    private UploadIconImageView mImageView;

    private AlbumBorderView mBorderView;

    private float mCenterX;

    private float mCenterY;

    private Rect mBorderRect;

    private AliquotLinearLayout_EX mEnterLayout;

    private AliquotLinearLayout_EX mExitLayout;

    /**
     * The cropped avatar is always scaled to this 300x300 square, whatever the frame size.
     */
    public static final int OUTPUT_WIDTH = 300;
    public static final int OUTPUT_HEIGHT = 300;
    public static final int RESULT_CANCELED = 156;
    /**
     * Set after a confirm and returned by back, or by reselect in mode 1.
     */
    public static final int RESULT_EDITED = 157;

    public static final String EXTRA_UPLOAD_STATE = "upload_state";

    /**
     * Upload source in slice mode, deleted after a failed upload.
     */
    private String mCachePath = PATH.getCacheDir() + "icon_cache.jpg";
    /**
     * Same bitmap as mCachePath; copied to the head-picture path only after a successful upload.
     */
    private String mSmallCachePath = PATH.getCacheDir() + "icon_cache2.jpg";
    private MultipartUploader mUploadTask;
    private String mCoverUrl;
    private Bitmap mOriginalBitmap;
    private Bitmap mOutputBitmap;
    /**
     * Byte limit for each cache JPEG; compressToFile lowers quality until the file fits.
     */
    private static final int MAX_FILE_SIZE = 100000; // define the max output
                                                     // file size
    public int mResultCode = 0;

    @Override
    public boolean handleMessage(final Message msg)
    {
        boolean isSucc = false;
        switch (msg.what)
        {
            // No success toast when UploadIconHelper.uploadCallback is set; saveAvatar must run
            // before finish, since finish recycles mOutputBitmap unless saveAvatar has cleared it.
            case 8100:
            {
                String uploadState = (String) msg.obj;
                APP.hideProgressDialog();
                if (TextUtils.isEmpty(UploadIconHelper.uploadCallback))
                {
                    APP.showToast(APP.getString(R.string.upload_icon_msg_succ));
                }
                saveAvatar();
                Intent intent = new Intent();
                if (!TextUtils.isEmpty(uploadState))
                    intent.putExtra(EXTRA_UPLOAD_STATE, uploadState);
                this.setResult(Activity.RESULT_OK, intent);
                this.finish();
                isSucc = true;
                break;
            }
            // Only the large cache is deleted; the screen stays open so the user can try again.
            case 8101:
            {
                APP.hideProgressDialog();
                APP.showToast(APP.getString(R.string.upload_icon_msg_error));
                FILE.delete(mCachePath);
                isSucc = true;
                break;
            }
        }
        return isSucc || super.handleMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.upload_icon_lcd);
        mImageView = (UploadIconImageView) findViewById(R.id.iv_photo);
        Intent intent = getIntent();

        if (intent != null && intent.getExtras() != null)
        {
            // A Uri comes from the picker's camera path and an Album from the gallery; an Album
            // without a Uri leaves the view empty.
            Object obj = intent.getParcelableExtra("Album");
            if (obj instanceof Uri)
            {
                mCoverUrl = obj.toString();
                Album album = new Album(mCoverUrl, FILE.getExt(mCoverUrl), FILE.getNameNoPostfix(mCoverUrl));
                mOriginalBitmap = decodeAlbumBitmap(album);
                mImageView.setImageBitmap(mOriginalBitmap);
            }
            else if (obj instanceof Album)
            {
                Album album = (Album) obj;
                mCoverUrl = album.mCoverUrl;
                if (album.getUri() != null)
                {
                    mOriginalBitmap = decodeAlbumBitmap(album);
                    mImageView.setImageBitmap(mOriginalBitmap);
                }
            }

        }
        mBorderView = (AlbumBorderView) findViewById(R.id.viewfinder_view);

        // Without slicing there is no frame to crop to, so it is hidden and the whole layout takes
        // the mask colour.
        if (!UploadIconHelper.sliceUpload)
        {
            mBorderView.setVisibility(View.GONE);
            findViewById(R.id.fl_upload_edit_layout).setBackgroundResource(R.color.barcode_viewfinder_mask_color);
        }

        mEnterLayout = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_enter);
        // Both menus share mModuleListener, which tells items apart by their badgeCount.
        mEnterLayout.initItems(IMenu.initIconEditEnter(), 0, false);
        mEnterLayout.setListener_Module(mModuleListener);

        mExitLayout = (AliquotLinearLayout_EX) findViewById(R.id.upload_icon_aliquot_exit);
        mExitLayout.initItems(IMenu.initIconEditReelect(), 0, false);
        mExitLayout.setListener_Module(mModuleListener);

        updateBorder();
        super.onCreate(savedInstanceState);
        // Closes the dialog the picker opened when the photo was tapped.
        if (AlbumClickListener.progressDialog != null) AlbumClickListener.progressDialog.hide();
    }

    private void updateBorder()
    {
        // Happens when decodeAlbumBitmap returned null after the memory check failed.
        if (mImageView.getDrawable() == null)
        {
            // no border rect until drawable is loaded
            return;
        }
        // The frame has its size only once laid out (onCreate comes before): the photo is placed then.
        if (mBorderView.getVisibility() == View.VISIBLE && !mBorderView.isLaidOut())
        {
            // Re-posted until the frame is laid out, since getBorderRect is read only after that.
            mBorderView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    updateBorder();
                }
            });
            return;
        }

        mBorderRect = mBorderView.getBorderRect();

        // computeInitialScale also sets mCenterX and mCenterY, so it must run before
        // setStartingPosition reads them.
        mImageView.setInitalScale(computeInitialScale());
        mImageView.setBorderRect(mBorderView.getBorderRect());
        mImageView.setStartingPosition(mCenterX, mCenterY);
    }

    /**
     * 初始缩放比例
     */
    private float computeInitialScale()
    {
        // The shorter side of the image fills the frame: in a 600x600 frame, an 1200x800 image
        // gets 600/800 = 0.75 and becomes 900x600, and an 800x1200 image gets 600/800 and becomes
        // 600x900.
        mCenterX = mBorderRect.exactCenterX();
        mCenterY = mBorderRect.exactCenterY();
        float cropHeight = mBorderRect.height();
        float cropWidth = mBorderRect.width();
        float width = mImageView.getDrawable().getIntrinsicWidth();
        float height = mImageView.getDrawable().getIntrinsicHeight();
        return width >= height ? cropHeight / height : cropWidth / width;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // On RESULT_OK the image is reloaded from the helper's camera Uri and the border is
        // recomputed.
        if (requestCode == 186 && resultCode == Activity.RESULT_OK)
        {
            // A photo retaken from this screen replaces the current one, and the frame fit is
            // redone for its size.
            String imagePath = UploadIconHelper.getCameraImageUri().toString();
            Album album = new Album(imagePath, FILE.getExt(imagePath), FILE.getNameNoPostfix(imagePath));
            mOriginalBitmap = decodeAlbumBitmap(album);
            mImageView.setImageBitmap(mOriginalBitmap);
            updateBorder();
        }
    }

    /**
     * 开始上传
     */
    public void startUpload(String path, boolean isCropped)
    {
        // The task is kept so that cancelling the progress dialog can stop the upload.
        mUploadTask = UploadIconHelper.startUploadTask(this, path, isCropped);
        setDialogListener(new APP.ProgressDialogListener()
        {

            @Override
            public void onCancel(Object reason)
            {
                mUploadTask.cancelUpload();
            }

        }, null);
    }

    public void saveAvatar()
    {
        // The copy goes to a path derived from the account's avatar, and the small cache is then
        // removed.
        String headPath = PATH.getUsrHeadPicPath(Account.getInstance().getAvatar());
        FILE.copy(mSmallCachePath, headPath);
        FILE.delete(mSmallCachePath);

        if (BitmapUtil2.isBitmapValid(mOutputBitmap))
        {
            VolleyLoader.getInstance().addCache(headPath, mOutputBitmap);
            // The cache holds the bitmap now, so finish() must not recycle it.
            mOutputBitmap = null;
        }
    }

    /**
     * Writes bmp as a JPEG and calls itself with quality 20 lower while the file is over
     * MAX_FILE_SIZE, e.g. 100, then 80, then 60.
     */
    public void compressToFile(Bitmap bmp, String file, int quality)
    {
        File imgFile = new File(file);
        try
        {
            if (imgFile.exists())
            {
                // Deleting first makes the length check measure only this pass's output.
                imgFile.delete();
            }

            imgFile.createNewFile();
            FileOutputStream out = new FileOutputStream(imgFile);

            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);

            out.flush();
            out.close();
        }
        catch (Exception e)
        {
            LOG.E("log", e.getMessage());
        }

        if (imgFile.length() > MAX_FILE_SIZE)
        {
            int currentQuality = quality - 20;
            compressToFile(bmp, file, currentQuality);
        }
    }

    /**
     * 解码图片并按拍摄方向旋转
     */
    private Bitmap decodeAlbumBitmap(Album album)
    {
        File file = new File(album.mCoverUrl);

        // Order matters: readExifOrientation fills the size that isMemoryEnough uses to set
        // mSampleSize, which the decode then uses.
        album = readExifOrientation(album);

        boolean isMemoryEnough = isMemoryEnough(this, album);
        if (!isMemoryEnough)
        {
            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
            return null;
        }

        BitmapFactory.Options bfo = new BitmapFactory.Options();
        // Four bytes per pixel, as the memory estimate in isMemoryEnough assumes.
        bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
        bfo.inSampleSize = mSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), bfo);

        if (album.mOrientation != 0)
        {
            bitmap = rotateBitmap(bitmap, album.mOrientation);
        }
        return bitmap;
    }

    private Album readExifOrientation(Album album)
    {
        // Anything other than the three rotate values, mirrored ones included, gives 0 and no
        // rotation.
        int orientation = 0;
        int height = 0;
        int width = 0;
        try
        {
            ExifInterface exif = new ExifInterface(album.mCoverUrl);
            int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            // Missing tags or an IOException leave size 0, so the memory estimate is 0 and the
            // check passes.
            width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, 0);
            height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, 0);
            switch (ori)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                default:
                    break;
            }
        }
        catch (IOException e)
        {
            LOG.E("log", e.getMessage());
        }

        album.mOrientation = orientation;

        album.mPhotoWidth = width;
        album.mPhotoHeight = height;
        return album;
    }

    private Bitmap rotateBitmap(Bitmap bitmap, int rotate)
    {
        try
        {
            Matrix m = new Matrix();
            m.setRotate(rotate);
            // On an Error such as running out of memory the unrotated bitmap is returned.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, false);
        }
        catch (Error e)
        {
            LOG.E("log", e.getMessage());
        }
        return bitmap;
    }

    private ModuleListener mModuleListener = new ModuleListener()
    {

        @Override
        public void onModuleClick(View view, ShelfMenuItem item)
        {
            // badgeCount serves as the action id: 0 reselects or retakes, 1 confirms.
            switch (item.badgeCount)
            {
                case 0:
                    // In mode 1 the user came from an album's photo grid, so reselect returns
                    // there; otherwise a new camera shot is taken.
                    if (AlbumClickListener.mode == 1)
                    {
                        setResult(mResultCode);
                        finish();
                    }
                    else
                        PermissionUtils.requestCameraPermission(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                startActivityForResult(UploadIconHelper.createCameraIntent(), 186);
                            }
                        });
                    break;
                case 1:
                    // The frame rect is in view coordinates, so the crop is taken from the view as
                    // drawn, not from the decoded bitmap.
                    Bitmap screenshot = mImageView.captureBitmap();
                    if (screenshot == null)
                    {
                        APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                        return;
                    }

                    if (UploadIconHelper.sliceUpload)
                    {
                        Rect rect = mBorderView.getBorderRect();
                        // Rejects a frame with a negative origin or a negative width or height.
                        if (rect.top < 0 || rect.left < 0 || rect.right - rect.left < 0
                                || rect.bottom - rect.top < 0)
                        {
                            APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            return;
                        }
                        try
                        {
                            // For a frame of (100,200)-(700,800) this cuts a 600x600 region, which
                            // is then scaled to 300x300.
                            Bitmap croppedImage = Bitmap.createBitmap(screenshot, rect.left, rect.top,
                                    rect.right - rect.left, rect.bottom - rect.top, null, true);
                            mOutputBitmap = Bitmap.createScaledBitmap(croppedImage, OUTPUT_WIDTH, OUTPUT_HEIGHT, true);
                        }
                        catch (IllegalArgumentException e)
                        {
                            LOG.E("log", e.getMessage());
                            if(APP.isInMultiWindowMode)
                            {
                                APP.showToast(APP.getString(R.string.tip_mulitwindow_mode_limit_m));
                            }
                            else
                            {
                                APP.showToast(APP.getString(R.string.upload_icon_edit_error));
                            }
                            return;
                        }
                        // Both caches start at quality 100 and shrink on their own to the size
                        // limit.
                        compressToFile(mOutputBitmap, mCachePath, 100);
                        compressToFile(mOutputBitmap, mSmallCachePath, 100);
                        startUpload(mCachePath, true);
                    }
                    else
                    {
                        if(!TextUtils.isEmpty(mCoverUrl))
                        {
                            // Without slicing, the original file is uploaded uncropped.
                            startUpload(mCoverUrl, false);
                        }
                    }

                    // Set as soon as an upload starts, before its outcome is known.
                    mResultCode = RESULT_EDITED;
                    break;
                default:
                    break;
            }
        }
    };

    private void recycleBitmaps()
    {
        // The isRecycled checks let this run again from finish and onDestroy after back has
        // already called it.
        if (mOutputBitmap != null && !mOutputBitmap.isRecycled())
        {
            mOutputBitmap.recycle();
        }

        if (mOriginalBitmap != null && !mOriginalBitmap.isRecycled())
        {
            mOriginalBitmap.recycle();
        }
    }

    @Override
    public void finish()
    {
        recycleBitmaps();
        super.finish();
    }

    @Override
    protected void onDestroy()
    {
        recycleBitmaps();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            recycleBitmaps();
            setResult(mResultCode);
            finish();
            return true;
        }
        else
            return super.onKeyDown(keyCode, event);
    }

    /**
     * Set by isMemoryEnough before each decode.
     */
    private int mSampleSize = 1;

    public boolean isMemoryEnough(Context context, Album album)
    {
        int availableMemory = UploadIconHelper.getAvailableMemoryMb(context);
        int width = album.mPhotoWidth;
        int height = album.mPhotoHeight;
        String mimeType = album.mMimeType;

        // A 4000x3000 photo needs 48,000,000 bytes, and integer division gives 45 MB; the sample
        // size is then 45/6 = 7, and under 6 MB it is 0, which BitmapFactory treats as 1.
        int memoryRequired = width * height * 4 / 1024 / 1024;

        mSampleSize = Math.round(memoryRequired / 6);
        return memoryRequired <= availableMemory;
    }

    @Override
    protected boolean isEnableGuesture()
    {
        return false;
    }

}
