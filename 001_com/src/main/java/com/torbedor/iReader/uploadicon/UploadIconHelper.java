/*
 * Supports choosing, previewing, compressing and uploading a user icon image. openUploadIcon and
 * setUploadUrl store the upload settings in static fields, and startUploadTask later reads
 * uploadUrl from them. getAllAlbums and getAlbumImages read MediaStore rows, filter them with
 * shouldIncludeImage, and turn each kept row into an Album. getThumbnail uses thumbnail paths
 * cached by loadThumbnailPaths, so that call should come first. When no path is cached, it decodes
 * and scales the full image to the size chosen by initThumbnailSize. compressImage and saveBitmap
 * shrink a picked image into the cache directory before upload.
 */
package com.torbedor.iReader.uploadicon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.Thumbnails;
import android.text.TextUtils;
import android.util.TypedValue;

import com.vellelor.xincao.likan.R;
import com.torbedor.iReader.Slide.SlideManager;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.download.DownloadCallback;
import com.torbedor.iReader.core.download.MultipartUploader;
import com.torbedor.iReader.online.ui.ActivityOnlineBase;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StorageUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.ui.view.AbsDownloadWebView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UploadIconHelper {

    public static boolean uploadInProgress;
    public static int uploadStatus;
    public static final int PH_PHOTOHRAPH = 186;// 拍照
    public static final int PH_PHOTORESOULT = 187;// 选相册
    public static final int PH_PHOTOCC = 188;// 图片裁剪

    /**
     * Set by openUploadIcon or setUploadUrl and read by startUploadTask when an upload starts;
     * empty until one of them runs.
     */
    public static String uploadUrl = "";
    public static String uploadCallback = "";
    public static String sPendingPath = "";
    /**
     * Defaults to true and is overwritten by the isSlice flag on each openUploadIcon call.
     */
    public static boolean sliceUpload = true;
    public static final String FILE_PATH_KEY = "filePath";
    public static boolean useFilePath;

    /**
     * Default thumbnail size of 160x120, which initThumbnailSize may raise; the values persist for
     * the process because they are static.
     */
    private static int sThumbHeight = 120;
    private static int sThumbWidht = 160;
    /**
     * 5 KB threshold used by shouldIncludeImage; smaller images are hidden from the album lists.
     */
    private static int sMinImageSize = 1024 * 5;
    private static String sExcludeBucketName = "cache";

    /**
     * Capture target shared by createCameraIntent and getCameraImageUri.
     */
    public static String cameraImagePath = PATH.getCacheDir() + "user_carame.jpg";

    /**
     * Maps a MediaStore image id (as a string) to its thumbnail file path. Filled by
     * loadThumbnailPaths and never cleared here, so a reload only adds or overwrites entries.
     */
    private static HashMap<String, String> sThumbPathMap = new HashMap<String, String>();

    public static Uri getCameraImageUri() {
        // Uri.parse of a bare path yields a Uri with no scheme, unlike the Uri handed to the
        // camera in createCameraIntent.
        return Uri.parse(cameraImagePath);
    }

    public static Intent createCameraIntent() {
        File file = new File(cameraImagePath);
        Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes the captured photo to cameraImagePath through the Uri built by
        // Util.getFileUrl.
        intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Util.getFileUrl(APP.getAppContext(), file));
        return intentFromCapture;
    }

    /**
     * Registers an existing JPEG file with MediaStore so galleries list it. Relies on
     * APP.getCurrActivity returning an activity for its ContentResolver.
     */
    public static void insertImageToGallery(String path) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, path);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "save image ---");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        APP.getCurrActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * Always updates the global URL. ActivityOnlineBase also receives it, while ActivityUploadIcon
     * and other activities get only the global copy.
     */
    public static void setUploadUrl(Activity activity, String str) {
        uploadUrl = str;
        if (activity instanceof ActivityUploadIcon) {
            return;
        }
        if (activity instanceof ActivityOnlineBase) {
            ((ActivityOnlineBase) activity).setUploadUrl(str);
        }
    }

    /**
     * Missing JSON keys fall back to an empty url and callback, slicing on, file path off and
     * position 0. The fields are stored before any routing, so ActivityUploadIcon gets the
     * settings without opening a menu.
     */
    public static void openUploadIcon(final Activity activity, AbsDownloadWebView webView, JSONObject jsonObject) {
        final String url = jsonObject.optString("uploadUrl");
        uploadUrl = url;
        uploadCallback = jsonObject.optString("uploadCallback");
        sliceUpload = jsonObject.optBoolean("isSlice", true);
        useFilePath = jsonObject.optBoolean(FILE_PATH_KEY, false);
        final int pos = jsonObject.optInt("pos", 0);
        if (activity instanceof ActivityUploadIcon) {
            return;
        }
        if (activity instanceof ActivityOnlineBase) {
            ((ActivityOnlineBase) activity).showUploadIconMenu(url, pos);
        } else if (webView != null && webView instanceof CustomWebView) {
            ((CustomWebView) webView).getFragment().sendUploadMessage(url, pos);
        } else {
            // The cast assumes any other activity extends ActivityBase; a different type throws
            // ClassCastException.
            final CoverFragmentManager coverFragmentManager = ((ActivityBase) activity)
                    .getCoverFragmentManager();
            // Posted to the application handler, so the fragment stack is inspected later on that
            // handler's thread rather than during this call.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (coverFragmentManager != null) {
                        // 登录页在最上层时，取其下方的页面
                        int position = 0;
                        if (coverFragmentManager.getFragmentByLastIndex(0) instanceof LoginFragment) {
                            position = 1;
                        }
                        // If the chosen fragment or its handler is missing, the request is dropped
                        // without notice.
                        if (coverFragmentManager.getFragmentByLastIndex(position) != null
                                && coverFragmentManager.getFragmentByLastIndex(position).getHandler() != null) {
                            Message msg = Message.obtain();
                            Bundle bundle = new Bundle();
                            bundle.putString("uploadUrl", url);
                            bundle.putInt("position", pos);
                            msg.what = 910028;
                            msg.setData(bundle);
                            coverFragmentManager.getFragmentByLastIndex(position).getHandler().sendMessage(msg);
                        }
                    }
                }
            });
        }
    }

    /**
     * Rows arrive newest first by DATE_TAKEN, so the first kept row of each bucket creates that
     * album's entry and sets its path. Later rows that equal an existing entry under Album's
     * equality only increment that entry's mNum. Returns an empty list when the query yields no
     * cursor.
     */
    public static ArrayList<Album> getAllAlbums(Context context) {
        String[] items = new String[] { MediaStore.Images.ImageColumns._ID, // ID
                MediaStore.Images.ImageColumns.BUCKET_ID, // bucketId
                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,// name
                MediaStore.Images.ImageColumns.DATA, // 图片的路径
                MediaStore.Images.ImageColumns.BUCKET_ID, // bucketId
                MediaStore.Images.ImageColumns.SIZE };
        Cursor cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, items, null, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC");
        ArrayList<Album> albums = new ArrayList<Album>();
        if (cursor == null) {
            return albums;
        }

        try {
            String wordPath = PATH.getWorkDir();
            // The trailing dot makes the filter match files named after the avatar path with any
            // extension.
            String avatarName = StorageUtil.getAvatarPath() + ".";
            while (cursor.moveToNext()) {
                if (!shouldIncludeImage(cursor, wordPath, avatarName)) {
                    continue;
                }
                String id = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns._ID));
                int albumId = cursor.getInt(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                String albumName = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                String path = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                Album album = new Album(id, albumId, albumName, path, 0);
                fillImageUri(album);
                if (!albums.contains(album)) {
                    albums.add(album);
                } else {
                    albums.get(albums.indexOf(album)).mNum++;
                }
            }
        } finally {
            // Closed in finally so an exception while reading rows still releases the cursor.
            Util.close(cursor);
        }
        return albums;
    }

    /***
     * 获取指定目录下面的所有图片
     */
    public static ArrayList<Album> getAlbumImages(int bucketId, Context context) {
        ArrayList<Album> photos = new ArrayList<Album>();
        ContentResolver mContentResolver = context.getContentResolver();
        String where = MediaStore.Images.Media.BUCKET_ID + " = " + bucketId;
        Cursor cursor = mContentResolver.query(Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { Images.Media.DATA, Images.Media.TITLE, Images.Media._ID,
                        Images.Media.BUCKET_DISPLAY_NAME, Images.Media.SIZE, Images.Media.MIME_TYPE }, where, null,
                Images.Media.DATE_ADDED + " DESC");
        if (cursor == null)
            return photos;

        String wordPath = PATH.getWorkDir();
        String avatarName = StorageUtil.getAvatarPath() + ".";

        while (cursor.moveToNext()) {
            if (!shouldIncludeImage(cursor, wordPath, avatarName)) {
                continue;
            }
            String path = cursor.getString(cursor.getColumnIndex(Images.Media.DATA));
            String title = cursor.getString(cursor.getColumnIndex(Images.Media.TITLE));
            int id = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
            String albumName = cursor.getString(cursor
                    .getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
            String mimeType = cursor.getString(cursor.getColumnIndex(Images.Media.MIME_TYPE));
            // The numeric id is turned into a string so it can be used as a key in sThumbPathMap
            // and to build the content Uri.
            Album mImage = new Album(id + "", path, albumName, title, 1, 0, 0, mimeType);
            fillImageUri(mImage);
            photos.add(mImage);
        }
        cursor.close();
        return photos;
    }

    /**
     * Only on versions where Util.isGreaterAndroidP is true: the id is appended to the images
     * collection Uri, so id 42 gives that Uri plus "/42". Older versions leave the thumbnail Uri
     * unset.
     */
    private static void fillImageUri(Album album) {
        if (Util.isGreaterAndroidP()) {
            album.setUriThum(Uri
                    .parse(Images.Media.EXTERNAL_CONTENT_URI.toString() + File.separator
                            + album.mId));
        }
    }

    /**
     * Copies the MediaStore thumbnail table into sThumbPathMap as image id to file path. A null or
     * empty cursor returns early and leaves the map unchanged.
     */
    public static void loadThumbnailPaths(Context context) {
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] thumbColumns = new String[] { Thumbnails._ID, Thumbnails.IMAGE_ID, Thumbnails.DATA };
            cursor = cr.query(Thumbnails.EXTERNAL_CONTENT_URI, thumbColumns, null, null, null);
            if (cursor == null || cursor.getCount() <= 0)
                return;
            cursor.moveToFirst();
            int count = cursor.getCount();
            // Walks exactly getCount rows, moving forward after each put.
            for (int i = 0; i < count; i++) {
                String id = cursor.getString(cursor.getColumnIndex(Thumbnails.IMAGE_ID));
                String path = cursor.getString(cursor.getColumnIndex(Thumbnails.DATA));
                sThumbPathMap.put(id, path);
                cursor.moveToNext();
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * A cached thumbnail file is decoded directly and hasThum is set. Otherwise the full image is
     * decoded and scaled, and hasThum is cleared.
     */
    public static Bitmap getThumbnail(Album album, Context context) {
        if (sThumbPathMap != null && sThumbPathMap.get(album.mId) != null) {
            album.hasThum = true;
            return BitmapFactory.decodeFile(sThumbPathMap.get(album.mId));
        } else {
            album.hasThum = false;
            return decodeAlbumThumbnail(album);
        }
    }

    public static String getThumbnailPath(Album album) {
        return sThumbPathMap.get(album.mId);
    }

    /**
     * Decodes from uri.getPath(), so only Uris holding a file path work here. extractThumbnail
     * center-crops to the current thumbnail size; a failed decode yields a null thumbnail.
     */
    @SuppressLint("NewApi")
    public static Bitmap createThumbnail(Uri uri) {
        Bitmap bit = BitmapFactory.decodeFile(uri.getPath());
        Bitmap thumb = ThumbnailUtils
                .extractThumbnail(bit, sThumbWidht, sThumbHeight, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
        // The isRecycled check avoids recycling a bitmap that extractThumbnail already recycled.
        if (bit != null && !bit.isRecycled()) {
            bit.recycle();
        }
        return thumb;
    }

    /**
     * A row is kept only when it has a path that lies outside the work directory and is not an
     * avatar file, its bucket is not named "cache", and its size is at least 5 KB or not positive.
     * For example, a 3000-byte image is dropped and a size of 0 is kept.
     */
    public static boolean shouldIncludeImage(Cursor cursor, String wordPath, String avatarName) {
        int size = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.SIZE));
        String albumName = cursor
                .getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
        String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        return !TextUtils.isEmpty(path)
                && (size >= sMinImageSize || size <= 0)
                && !path.startsWith(wordPath)
                && // 不筛选工作目录下的
                !path.startsWith(avatarName)
                && // 不筛选头像
                !sExcludeBucketName.equals(albumName); // 不筛选cache下的
    }

    public static Bitmap decodeAlbumThumbnail(Album item) {
        return createThumbnail(item.getUri());
    }

    /**
     * Opens the image through the ContentResolver, so it works with content Uris such as those
     * built by fillImageUri. Returns null for null arguments or when the file cannot be opened.
     */
    public static Bitmap decodeThumbnailFromUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return null;
        }
        try {
            ParcelFileDescriptor parcelFileDescripor = context.getContentResolver().openFileDescriptor(uri, "r");
            FileDescriptor fileDescripor = parcelFileDescripor.getFileDescriptor();
            Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescripor);
            // The descriptor can be closed here because the bitmap has already been fully decoded
            // into memory.
            parcelFileDescripor.close();
            return ThumbnailUtils.extractThumbnail(bitmap, sThumbWidht, sThumbHeight,
                    ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void initThumbnailSize() {
        // This is the pixel area of the screen, so a 1280x800 display gives 1,024,000 and just
        // meets the phone threshold.
        int density = DeviceInfor.DisplayHeight() * DeviceInfor.DisplayWidth();
        // Pads get 240x180, qualifying phones get 200x150, and every other device keeps the
        // current size.
        if (DeviceInfor.mScreenType == DeviceInfor.ScreenType.PAD) {
            sThumbWidht = 240;
            sThumbHeight = 180;
        } else if (DeviceInfor.mScreenType == DeviceInfor.ScreenType.PHONE && density >= 1024000) {
            sThumbWidht = 200;
            sThumbHeight = 150;
        }
    }

    /**
     * Shows a progress dialog and then uploads the file as form field "upfile" to the stored
     * uploadUrl. Event type 0 hides the dialog and sends 8101 to the activity handler. Event type
     * 5 hides it, sends 8100 with the event object's text, and sets the slide update flag. Other
     * event types leave the dialog showing.
     */
    public static MultipartUploader startUploadTask(final ActivityBase activity, String path, boolean isSlice) {
        APP.showProgressDialog(APP.getString(R.string.upload_icon_msg_wait));
        MultipartUploader uploader = new MultipartUploader();
        uploader.setListener(new DownloadCallback() {

            @Override
            public void onEvent(int type, Object obj) {
                switch (type) {
                case 0:
                    APP.hideProgressDialog();
                    activity.getHandler().sendEmptyMessage(8101);
                    break;
                case 5:
                    APP.hideProgressDialog();
                    Message errMsg = new Message();
                    errMsg.what = 8100;
                    errMsg.obj = obj.toString();
                    activity.getHandler().sendMessage(errMsg);
                    SlideManager.getInstance().setUpdateFlag(true);
                    break;
                default:
                    break;
                }
            }
        });
        // initUpload must run before uploadChunk, and uploadUrl is read at this moment, so later
        // changes do not affect this upload.
        uploader.initUpload(path, uploadUrl, "upfile", isSlice);
        uploader.uploadChunk();
        return uploader;
    }

    public static String compressToCacheFile(String path) {
        // Uses a fixed file name, so each call overwrites the previous cached copy.
        return compressImage(path, "icon_photo_cache.jpg");
    }

    /**
     * A bounds-only pass gives the size at 4 bytes per pixel, in whole MB, and the sample size is
     * the floor of its square root. For example, 4000x3000 gives 48,000,000 bytes, 45 MB and 6,
     * which the decoder rounds down to a power of two, 4, producing 1000x750. Images under 1 MB
     * give 0 and decode at full size.
     */
    public static String compressImage(String path, String fileName) {
        BitmapFactory.Options option = new BitmapFactory.Options();
        option.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, option);
        long pixels = (long) option.outWidth * option.outHeight * 4;
        long bytes = pixels / 1024 / 1024;
        option.inSampleSize = (int) Math.sqrt(bytes);
        option.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, option);
        // The target path is returned whether or not saveBitmap succeeded.
        String targetPath = PATH.getCacheDir() + fileName;
        saveBitmap(bitmap, targetPath);
        return targetPath;
    }

    /**
     * Replaces any existing file with a JPEG at quality 100. Exceptions are only logged, so
     * callers cannot detect a failed write.
     */
    public static void saveBitmap(Bitmap bm, String filePath) {

        File f = new File(filePath);
        try {
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            FileOutputStream fOut = new FileOutputStream(f);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static int getAvailableMemoryMb(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);
        // Converts available bytes to whole megabytes, truncating any remainder.
        return (int) (info.availMem / 1024 / 1024);
    }

    public static int dpToPx(int dp) {
        Resources resources = APP.getAppContext().getResources();
        // Adding 1 before truncating rounds the result upward, so 10 dp at density 1.5 gives 15 +
        // 1 = 16 px.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics()) + 1.0F);
    }
}
