/*
 * Holds the shared numeric codes and string keys of the handwriting notes. These cover brush,
 * alignment, line-style and shape codes, theme and note file names, message codes and save-status
 * flags. They also cover cache and zoom limits, a few colors, and the string keys under which
 * book, theme, background and page fields are stored. Every field is static, so it is read as
 * HandwriteConstants.X without an instance. All fields are public except the color constants, and
 * all are final except CURVE_TABLE.
 */
package com.torbedor.iReader.handwrite;

import android.graphics.Color;

import com.android.internal.util.Predicate;

public class HandwriteConstants {


    // brush type
    public static final int MODE_NONE = 0;
    /**
     * MODE_NONE is 0 and the brush codes continue consecutively up to 4, so they form an ordered
     * range that can be compared or used as array indices.
     */
    public static final int MODE_THIN = 1;
    public static final int MODE_MEDIUM = 2;
    public static final int MODE_THICK = 3;
    public static final int MODE_HEAVY = 4;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_CENTER = 1;
    public static final int ALIGN_RIGHT = 2;

    /**
     * Line styles start at 1, unlike the alignment and brush codes, so a zeroed int matches no
     * style.
     */
    public static final int STYLE_SOLID = 1;
    public static final int STYLE_DASHED = 2;

    // theme info
    public static final String THEME_BLANK = "kongbai";
    public static final String THEME_BLANK_LABEL = "空白";
    public static final String THEME_PAPER_LABEL = "纸张";

    public static final String THEME_FILE_SUFFIX = ".72603_thm";
    public static final String THEME_FOLDER = "note_themes";
    public static final String THEME_LIST_KEY = "theme_list";
    public static final String THEME_TAG = "theme";
    public static final String PREVIEW_KEY = "preview";

    /**
     * The message codes sit together at 0x1001 through 0x1004 (4097 to 4100), each START code one
     * below its DONE code.
     */
    public static final int MSG_LOAD_START = 0x1001;
    public static final int MSG_LOAD_DONE = 0x1002;
    public static final int MSG_SAVE_START = 0x1003;
    public static final int MSG_SAVE_DONE = 0x1004;

    public static final String VERSION_KEY = "version";
    /**
     * RES_ID_KEY and THEME_ID_KEY share the string "id", just as RES_NAME_KEY and THEME_NAME_KEY
     * share "name", COLOR_KEY and THEME_COLOR_KEY share "color", and THEME_TAG and THEME_KEY share
     * "theme"; such pairs can only be told apart by the object they are written into, not by the
     * key.
     */
    public static final String RES_ID_KEY = "id";
    public static final String RES_KEY = "res";
    /**
     * FORMAT_VERSION and PAGE_VERSION both equal 2, the same value NBPDecoder accepts in the
     * format field of a decompressed page bitmap.
     */
    public static final int FORMAT_VERSION = 2;
    // book info
    public static final String PD_TOP_KEY = "pdTop";
    public static final String PD_RIGHT_KEY = "pdRight";
    public static final String PD_BOTTOM_KEY = "pdBottom";
    public static final String ROTATE_KEY = "rotate";
    public static final String PIC_ORI_KEY = "picOri";
    public static final String COORD_ORI_KEY = "coordOri";
    public static final String CREATE_TIME_KEY = "creTime";
    public static final String MODIFY_TIME_KEY = "lmTime";
    public static final String AUTHOR_KEY = "author";
    public static final String CREATOR_KEY = "creator";

    // theme part key
    public static final String THEME_ID_KEY = "id";
    public static final String CATEGORY_KEY = "category";
    public static final String THEME_NAME_KEY = "name";
    public static final String TYPE_KEY = "type";
    public static final String THEME_COLOR_KEY = "color";
    public static final String PAGE_COUNT_KEY = "pageCount";
    public static final String ORIENTATION_KEY = "orientation";
    public static final String CHANGE_THEME_KEY = "changeTheme";
    public static final String CHANGE_PAGE_KEY = "changePage";
    public static final String DEFAULT_BG_KEY = "defaultBg";
    public static final String PAGE_BG_KEY = "pageBg";

    // page info
    public static final String PAGE_NUM_KEY = "pageNum";
    public static final String PORTRAIT_KEY = "portrait";
    public static final String LANDSCAPE_KEY = "landscape";
    public static final String BG_KEY = "bg";
    public static final String THEME_KEY = "theme";
    public static final String DEFAULT_KEY = "default";
    public static final String PAGE_KEY = "page";

    // bg
    public static final String RES_NAME_KEY = "name";
    public static final String MD5_KEY = "md5";
    public static final String REF_KEY = "ref";
    public static final String WIDTH_KEY = "wid";
    public static final String HEIGHT_KEY = "hei";
    public static final String BG_COLOR_KEY = "bgColor";
    public static final String BG_IMG_KEY = "bgImg";

    // page
    public static final String DRAW_IMG_KEY = "drawImg";
    public static final String PICS_KEY = "pics";
    public static final String LEFT_KEY = "left";
    public static final String TOP_KEY = "top";
    public static final String RIGHT_KEY = "right";
    public static final String BOTTOM_KEY = "bottom";

    public static final String TEXT_KEY = "text";
    public static final String TEXT_INFO_KEY = "textInfo";
    public static final String COLOR_KEY = "color";
    public static final String TEXT_SIZE_KEY = "textSize";
    public static final String LINE_SPACE_KEY = "lineSpe";
    public static final String LINE_SPACE_EXTRA_KEY = "lineSpeExtra";
    public static final String LINE_HEIGHT_KEY = "lineHei";
    public static final String GRAVITY_KEY = "gravity";
    public static final String PD_LEFT_KEY = "pdLeft";

    // other
    public static final int PAGE_VERSION = 0x2;

    /**
     * NOTE_FILE_EXT is NOTE_EXT_NAME with a leading dot; NotePageBitmapUtils.getNotePagePath
     * appends it to page names that do not already end with it.
     */
    public static final String NOTE_FILE_EXT = ".hwn";
    public static final String NOTE_EXT_NAME = "hwn";


    /**
     * Computed as float division, giving about 0.33333334f; writing 1 / 3 would be integer
     * division and give 0.
     */
    public static final float ONE_THIRD = 1f / 3;
    /**
     * 100 is the top of the 0 to 100 quality range that Bitmap.compress takes.
     */
    public static final int PNG_QUALITY = 100;

    /**
     * 最大缩放倍数
     */
    public static final float ZOOM_LIMIT = 0.99f;

    /**
     * 延时保存时间
     */
    public static final long SAVE_DELAY_MS = 600;
    /**
     * 文件保存标志 空闲时
     */
    public static final int STATUS_IDLE = 0;
    /**
     * 文件保存标志 正在保存
     */
    public static final int STATUS_RUNNING = 1;
    /**
     * 文件保存标志 保存完成
     */
    public static final int STATUS_DONE = 2;

    /**
     * 3 * 5 MiB, that is 15,728,640 bytes, which still fits in an int.
     */
    public static final int MAX_CACHE_BYTES = 3 * 5 * 1024 * 1024;
    /**
     * SIZE_LEVEL_COUNT is 5, the same as the number of columns in every CURVE_TABLE row.
     */
    public static final int SIZE_LEVEL_COUNT = 5;

    // color
    static final int COLOR_NONE = Color.TRANSPARENT;
    /**
     * Unlike the other fields, the colors are package-private. COLOR_NONE above is
     * Color.TRANSPARENT, i.e. 0, while these three have alpha 0xff; COLOR_GRAY has each RGB
     * channel at 0x50, that is 80 of 255.
     */
    static final int COLOR_BLACK = 0xff000000;
    static final int COLOR_GRAY = 0xff505050;
    static final int COLOR_WHITE = 0xffffffff;

    public static final int SHAPE_NONE = 0;
    public static final int SHAPE_LINE = 1;
    public static final int SHAPE_RECT = 2;

    /**
     * LEVEL_0 to LEVEL_5 give six consecutive values, the same count as the rows of CURVE_TABLE
     * below.
     */
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;


    // curve table
    public static float[][] CURVE_TABLE = {
            // level: 0 1 2 3 4
            {2, 4, 6, 9, 13},
            {2, 4, 6, 9, 13},
            {2, 4, 6, 9, 13},
            {8, 13, 20, 35, 50},
            {8, 13, 20, 35, 50},
            {15, 25, 40, 60, 80}
    };

    public HandwriteConstants() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

}
