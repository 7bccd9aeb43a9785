/*
 * Gathers file and bitmap helpers for note pages. Pictures are saved as PNG and rotated.
 * computeRotation and fitBitmapToMatrix together turn a picture orientation and a screen
 * orientation into a scale, rotation and shift that fit the picture into a target size. Page and
 * page-image paths are built under PATH.getEinkNotebook() per notebook name; note page files load
 * through NBPDecoder, while page images load through BitmapFactory. The page-turn type is stored
 * through SPHelperTemp, and notebooks are deleted by their folder, either on the calling thread or
 * on a new thread that reports start and end to a Handler.
 */
package com.torbedor.iReader.handwrite;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.handwrite.engine.NotePage;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class NotePageBitmapUtils {
    /**
     * Name of the subfolder inside each notebook folder where getNotePageBitmapPath places page
     * images.
     */
    public static final String PAGE_DIR_NAME = "NotePageBitmap";

    public static String PAGE_TURN_TYPE_KEY = "notebook_page_turn_type";
    /**
     * Value that getPageTurnType returns when no type has been stored yet.
     */
    public static int PAGE_TURN_TYPE_DEFAULT = 1;
    public static int TURN_TYPE_ALT = 2;
    public static int ORIENTATION_PORTRAIT = 1;
    public static int ORIENTATION_LANDSCAPE = 2;

    public NotePageBitmapUtils() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * 通过bitmap保存图片
     */
    public static boolean saveBitmap(Bitmap bitmap, String bitmapPath) {
        // PNG is lossless, so the quality of 100 does not change the output.
        return saveBitmapWithFormat(bitmap, Bitmap.CompressFormat.PNG, 100,
                bitmapPath);
    }

    /**
     * 保存Bitmap操作
     *
     * @param compress_format 图片存储格式
     * @param quality         图片质量
     * @param bitmapPath      图片路径
     * @return true:图片存储成功; false:图片存储失败
     */
    public static boolean saveBitmapWithFormat(Bitmap bitmap,
                                               Bitmap.CompressFormat compress_format, int quality,
                                               String bitmapPath) {
        // A null or recycled bitmap returns false before any file or folder is created.
        if (bitmap == null || bitmap.isRecycled()) {
            return false;
        }
        File bitmapFile = new File(bitmapPath);
        File dirFile = bitmapFile.getParentFile();
        if (!dirFile.exists()) {
            // Missing parent folders are created first; if that fails, nothing is written and
            // false is returned.
            boolean result = dirFile.mkdirs();
            if (!result) {
                return false;
            }
        }

        FileOutputStream fos = null;
        try {
            // Opening the stream creates or truncates the file. A FileNotFoundException here, such
            // as when the path names a directory, is logged and returns false, and the finally
            // block still runs.
            fos = new FileOutputStream(bitmapPath);
            bitmap.compress(compress_format, quality, fos);
        } catch (FileNotFoundException e) {
            LOG.e(e);
            return false;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
        return true;
    }

    /**
     * 旋转图片
     *
     * @param sourceBitmap 源图片
     * @param degrees      旋转度数
     * @return 旋转后图片
     */
    public static Bitmap rotateBitmap(Bitmap sourceBitmap, int degrees) {
        if (sourceBitmap == null) {
            return null;
        }
        // A zero angle returns the same instance, not a copy, so callers must not recycle the
        // source and the result as if they were two bitmaps.
        if (degrees == 0) {
            return sourceBitmap;
        }
        Matrix matrix = new Matrix();
        // Rotating about the center and letting createBitmap compute the new bounds swaps the
        // sides on quarter turns: 200 x 100 turned 90 degrees gives a 100 x 200 bitmap. The true
        // flag filters the pixels.
        matrix.setRotate(degrees, sourceBitmap.getWidth() / 2f,
                sourceBitmap.getHeight() / 2f);
        return Bitmap.createBitmap(sourceBitmap, 0, 0,
                sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
    }

    /**
     * Only four pairs need a quarter turn. Screen 0 with picture 1 gives 90, and with picture 2
     * gives -90; screen 1 with picture 0 gives -90; screen 2 with picture 0 gives 90. Every other
     * pair, including equal values and unknown screens, gives 0, so the result is always 0, 90 or
     * -90.
     */
    public static int computeRotation(int picOri, int screenOri) {
        int rotate = 0;
        switch (screenOri) {
            case 0:
                if (picOri == 1) {
                    rotate = 90;
                } else if (picOri == 2) {
                    rotate = -90;
                }
                break;
            case 1:
                if (picOri == 0) {
                    rotate = -90;
                }
                break;
            case 2:
                if (picOri == 0) {
                    rotate = 90;
                }
                break;
            default:
                break;
        }
        return rotate;
    }

    /**
     * Fills matrix so the bitmap fits inside w x h while keeping its aspect ratio. setScale resets
     * the matrix first, so earlier contents are discarded, and a null bitmap leaves the matrix
     * unchanged.
     */
    public static void fitBitmapToMatrix(NotePage.PicInfo newItem, int w, int h, int targetOri,
                                         Matrix matrix) {
        Bitmap bitmap = newItem.bitmap;
        if (bitmap == null) {
            return;
        }
        int rotate = computeRotation(newItem.picOri, targetOri);

        boolean needRotate = rotate != 0;
        if (!needRotate) {
            // Example: a 400 x 300 bitmap in 600 x 800 takes min(1.5, 2.67) = 1.5 and draws at 600
            // x 450 from the top-left corner.
            float ratio = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
            matrix.setScale(ratio, ratio);
        } else if (rotate == 90) {
            // For a quarter turn the bitmap's width and height swap roles. Example: 400 x 300 into
            // 600 x 800 takes min(600 / 300, 800 / 400) = 2, giving 800 x 600. Rotating 90 degrees
            // about the origin puts it at x from -600 to 0, and the shift by w = 600 brings it
            // back to 0..600 by 0..800.
            float ratio = Math.min(w / (float) bitmap.getHeight(), h / (float) bitmap.getWidth());
            matrix.setScale(ratio, ratio);
            matrix.postRotate(90);
            matrix.postTranslate(w, 0);
        } else if (rotate == -90) {
            float ratio = Math.min(w / (float) bitmap.getHeight(), h / (float) bitmap.getWidth());
            matrix.setScale(ratio, ratio);
            matrix.postRotate(-90);
            // Turning -90 degrees about the origin puts the image above it, with y from minus its
            // scaled width up to 0, so shifting down by h lines its bottom edge up with the bottom
            // of the target.
            matrix.postTranslate(0, h);
        }
    }

    public static Bitmap loadBitmap(String filename) {
        return NBPDecoder.loadBitmap(filename);
    }

    public static void setPageTurnType(int type) {
        SPHelperTemp.getInstance().setInt(PAGE_TURN_TYPE_KEY, type);
    }

    public static int getPageTurnType() {
        // Returns the type stored by setPageTurnType, or PAGE_TURN_TYPE_DEFAULT (1) if none has
        // been stored.
        return SPHelperTemp.getInstance().getInt(PAGE_TURN_TYPE_KEY, PAGE_TURN_TYPE_DEFAULT);
    }

    public static String getNotePagePath(String notebookName, String fileName) {
        // An empty notebook or file name gives an empty string rather than null.
        if (TextUtils.isEmpty(notebookName) || TextUtils.isEmpty(fileName)) {
            return "";
        }
        String notebookPath = PATH.getEinkNotebook() + notebookName + File.separator;
        // The .hwn extension is added only when missing: "page1" becomes notebookName/page1.hwn,
        // while "page1.hwn" is kept as is.
        if (fileName.endsWith(HandwriteConstants.NOTE_FILE_EXT)) {
            return notebookPath + fileName;
        }
        return notebookPath + fileName + HandwriteConstants.NOTE_FILE_EXT;
    }

    public static String getNotePageBitmapPath(String notebookName, String fileName) {
        if (TextUtils.isEmpty(notebookName) || TextUtils.isEmpty(fileName)) {
            return "";
        }
        // Unlike getNotePagePath, no extension is added; the file name is used exactly as given.
        return PATH.getEinkNotebook() + notebookName + File.separator + PAGE_DIR_NAME + File.separator + fileName;
    }

    public static Bitmap loadNotePageBitmap(String notebookName, String fileName) {
        String filePath = getNotePageBitmapPath(notebookName, fileName);
        File file = new File(filePath);
        // The empty path returned for empty names does not exist, so those calls give null.
        // BitmapFactory is used here rather than NBPDecoder, so the file must be in a standard
        // image format.
        if (file.exists()) {
            return BitmapFactory.decodeFile(filePath);
        }
        return null;
    }

    public static void deleteNotebook(String notePath) {
        deleteNotebookFiles(notePath, false);
    }

    /**
     * notePath names a file inside the notebook folder, and the work is done on its parent folder:
     * the folder is emptied when deleteSelf is false and removed when it is true.
     */
    public static void deleteNotebookFiles(String notePath, boolean deleteSelf) {
        File file = new File(notePath);
        if (deleteSelf) {
            FILE.deleteDirectorySafe(file.getParentFile());
        } else {
            FILE.deleteFilesInDirectorySafe(file.getParentFile());
        }
    }

    public static void deleteNotebookAsync(String notePath) {
        deleteNotebookAsync(notePath, null, 0);
    }

    /**
     * Deletes the notebook folder of notePath on a new thread, like deleteNotebookFiles(notePath,
     * true). When handler is non-null, it gets one message with what 110204 before the delete and
     * one with what 110205 after it. Each message carries notePath as obj and arg as arg1 and is
     * handled on the handler's own thread; with a null handler, nothing is reported.
     */
    public static void deleteNotebookAsync(final String notePath, final Handler handler, final int arg) {
        Thread thread = new Thread(new Runnable() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run() {
                if (handler != null) {
                    Message msg = handler.obtainMessage(110204, notePath);
                    msg.arg1 = arg;
                    handler.sendMessage(msg);
                }

                File file = new File(notePath);
                FILE.deleteDirectorySafe(file.getParentFile());

                if (handler != null) {
                    Message msg = handler.obtainMessage(110205, notePath);
                    msg.arg1 = arg;
                    handler.sendMessage(msg);
                }
            }
        });
        thread.start();
    }
}
