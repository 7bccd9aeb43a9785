/*
 * Turns note page bitmap files into Bitmaps. loadBitmap first hands the path to the native
 * NBPBitmap.load, with a callback that takes the target bitmap from BitmapPool. If the native side
 * reports a format error, the callback falls back to decompressBitmapFile. That method inflates
 * the file as raw deflate data and, when the header's format field is 2, passes it to decodeBitmap
 * for palette and run-length decoding. Problems on this Java path are caught as IOException,
 * logged and answered with null. The two 16-entry palettes are static tables filled once when the
 * class loads.
 */
package com.torbedor.iReader.handwrite;

import android.graphics.Bitmap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.handwrite.engine.BitmapPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

public class NBPDecoder {

    /**
     * Index 0 is fully transparent (alpha 0); indices 1 to 15 are opaque grays running from black
     * up to white.
     */
    public static final int[] GRAY_PALETTE = new int[16];

    // Black at increasing alpha levels
    public static final int[] LEVEL_PALETTE = new int[16];

    static {
        GRAY_PALETTE[0] = 0x000000;
        GRAY_PALETTE[1] = 0xff000000;
        GRAY_PALETTE[2] = 0xff111111;
        GRAY_PALETTE[3] = 0xff222222;
        GRAY_PALETTE[4] = 0xff333333;
        GRAY_PALETTE[5] = 0xff444444;
        GRAY_PALETTE[6] = 0xff555555;
        GRAY_PALETTE[7] = 0xff666666;
        GRAY_PALETTE[8] = 0xff777777;
        GRAY_PALETTE[9] = 0xff999999;
        GRAY_PALETTE[10] = 0xffaaaaaa;
        GRAY_PALETTE[11] = 0xffbbbbbb;
        GRAY_PALETTE[12] = 0xffcccccc;
        GRAY_PALETTE[13] = 0xffdddddd;
        GRAY_PALETTE[14] = 0xffeeeeee;
        GRAY_PALETTE[15] = 0xffffffff;

        LEVEL_PALETTE[0] = 0x00000000;
        LEVEL_PALETTE[1] = 0x0f000000;
        LEVEL_PALETTE[2] = 0x1f000000;
        LEVEL_PALETTE[3] = 0x2f000000;
        LEVEL_PALETTE[4] = 0x3f000000;
        LEVEL_PALETTE[5] = 0x4f000000;
        LEVEL_PALETTE[6] = 0x5f000000;
        LEVEL_PALETTE[7] = 0x6f000000;
        LEVEL_PALETTE[8] = 0x7f000000;
        LEVEL_PALETTE[9] = 0x8f000000;
        LEVEL_PALETTE[10] = 0x9f000000;
        LEVEL_PALETTE[11] = 0xaf000000;
        LEVEL_PALETTE[12] = 0xbf000000;
        LEVEL_PALETTE[13] = 0xdf000000;
        LEVEL_PALETTE[14] = 0xef000000;
        LEVEL_PALETTE[15] = 0xff000000;
    }

    public NBPDecoder() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    public static Bitmap loadBitmap(final String path) {
        return NBPBitmap.load(path, new NBPBitmap.LoadCallback() {
            {
                if (Boolean.FALSE) {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public Bitmap onCreateBitmap(int width, int height) {
                // The bitmap is taken from BitmapPool in ARGB_8888 at the width and height the
                // native loader reports.
                return BitmapPool.obtain(width, height, Bitmap.Config.ARGB_8888, false);
            }

            @Override
            public Bitmap onFormatError() {
                // The bmp file is deflate compressed, decompress it and decode its bitmap data.
                return decompressBitmapFile(path);
            }
        });
    }

    /**
     * Reads the bytes at path, inflates them into memory and decodes them only when the int at
     * offset 8, the format field, is 2; any other format, or an IOException, gives null.
     */
    public static Bitmap decompressBitmapFile(String path) {
        Bitmap bmp = null;
        InflaterOutputStream ios = null;
        ByteArrayOutputStream bos = null;

        try {
            byte[] bytes = FILE.read(path, 0, -1);
            bos = new ByteArrayOutputStream();
            // Inflater(true) selects raw deflate data with no zlib header or checksum, so a
            // zlib-wrapped file would not inflate here.
            ios = new InflaterOutputStream(bos, new Inflater(true));
            ios.write(bytes, 0, bytes.length);
            byte[] data = bos.toByteArray();

            int format = FILE.readInt(data, 8);
            if (format == 0x2) {
                bmp = decodeBitmap(data);
            }

        } catch (IOException e) {
            LOG.e(e);
        } finally {
            // Closing a ByteArrayOutputStream has no effect, so closing it before the inflater
            // stream loses nothing; each close has its own try so one failure does not skip the
            // other.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e2) {
                    LOG.e(e2);
                }
            }
            if (ios != null) {
                try {
                    ios.close();
                } catch (IOException e3) {
                    LOG.e(e3);
                }
            }
        }

        return bmp;
    }

    /**
     * Usally used to decode note bitmap when reading note bitmap.
     * Note bitmap file format:
     * int              4 bytes
     * --------------------------------------
     * width            [0]
     * height           [4]
     * format           [8] 0x2: v2
     * palette size     [12]
     * palette          [16] palette_size ints
     * pixel_data       [16 + palette_size * 4] run-length encoded, decodes to width*height pixels
     * --------------------------------------
     */
    public static Bitmap decodeBitmap(byte[] data) {
        Bitmap bmp = null;

        try {
            int width = FILE.readInt(data, 0);
            int height = FILE.readInt(data, 4);
            int format = FILE.readInt(data, 8);
            int paletteSize = FILE.readInt(data, 12);
            // Palette entries start right after the four int header fields, at byte 16; offset
            // then advances past each entry to reach the pixel data.
            int offset = 4 * 4;
            // The palette must fit in the bytes after the header: with 100 bytes of data, at most
            // (100 - 16) / 4 = 21 entries are accepted, and a negative size is rejected too.
            if (paletteSize < 0 || paletteSize > (data.length - offset) / 4) {
                throw new IOException("invalid palette size: " + paletteSize);
            }
            int[] palette = new int[paletteSize];
            for (int i = 0; i < paletteSize; ++i) {
                palette[i] = FILE.readInt(data, offset);
                offset += 4;
            }

            int count = data.length;
            // Computed in long so a header such as 50000 x 50000 (2.5 billion pixels) is caught
            // instead of wrapping around as an int product.
            long pixelCount = (long) width * height;
            if (width <= 0 || height <= 0 || pixelCount > Integer.MAX_VALUE
                    || pixelCount > (long) (count - offset) * 16) {
                throw new IOException("invalid bitmap size: " + width + "x" + height);
            }

            int[] pixels = BitmapPool.getIntBuffer(width * height);

            int idx = 0;
            while (offset < count) {
                // each byte use 4 bits to represent a color
                byte b = data[offset++];

                // bits 0-3: palette index
                // bits 4-7: repeat count - 1
                int repeat = ((b & 0xf0) >>> 4) + 1;
                // Example: byte 0x3A gives a run of 3 + 1 = 4 pixels of palette entry 10. Masking
                // with 0xf0 before the unsigned shift drops the sign extension of the Java byte,
                // so 0xF2 (-14) still gives 16 pixels of entry 2.
                int colorIdx = b & 0xf;
                // A 4-bit index reaches only entries 0 to 15, so palette entries past 15 are never
                // used; an index beyond a smaller palette aborts decoding.
                if (colorIdx >= paletteSize) {
                    throw new IOException("invalid palette index: " + colorIdx);
                }

                for (int i = 0; i < repeat; ++i, ++idx) {
                    // Pixels of a run that would land past the end of the buffer are dropped
                    // rather than throwing, while idx keeps counting.
                    if (idx < pixels.length) {
                        pixels[idx] = palette[colorIdx];
                    }
                }
            }

            // setPixels copies width * height values from the buffer with a stride of width,
            // starting at the top-left corner.
            bmp = BitmapPool.obtain(width, height, Bitmap.Config.ARGB_8888, false);
            bmp.setPixels(pixels, 0, width, 0, 0, width, height);
        } catch (IOException e) {
            LOG.e(e);
        }

        return bmp;
    }

}
