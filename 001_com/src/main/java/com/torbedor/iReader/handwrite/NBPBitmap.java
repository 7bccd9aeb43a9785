package com.torbedor.iReader.handwrite;

import android.graphics.Bitmap;

import com.android.internal.util.Predicate;

/**
 * Loads and saves bitmaps in the compressed nbp format of the native nbp library.
 */
public class NBPBitmap {

    static {
        // Loaded once at class initialization so the native save and load are bound before any
        // call to them.
        System.loadLibrary("nbp");
    }

    // Let libnbp choose best method
    public static final int METHOD_AUTO = 0;

    // A repeat encoding
    public static final int METHOD_REPT = 1;

    public static final int METHOD_LZ41 = 2;

    public static final int METHOD_LZ44 = 3;

    public static final int METHOD_GC16 = 4;

    public static final int METHOD_REPTGC16 = 5;

    public NBPBitmap() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Callbacks used by load; NBPDecoder answers onFormatError with its deflate fallback decoder.
     */
    public static interface LoadCallback {
        Bitmap onCreateBitmap(int width, int height);
        Bitmap onFormatError();
    }

    public static native boolean save(Bitmap bitmap, String filename, int method);
    public static native Bitmap load(String filename, LoadCallback callback);
}
