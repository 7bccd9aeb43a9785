/*
 * Collects the JSON key names and type codes used for reading statistics, the paths of the
 * statistics file and its backup, and a helper that resets that file. Nothing here assigns the two
 * path fields, so they start as null and must be set before clearStatFile is used.
 */
package com.torbedor.iReader.account;

import com.torbedor.iReader.tools.FILE;

public final class ReadStatConfig
{
    public static String statFilePath;
    public static String statBackupPath;
    
    public static final int TYPE_READ_TIME       = 1;
    public static final int TYPE_BOOK_COUNT      = 2;
    public static final int TYPE_DAY_COUNT       = 2;
    
    public static final String KEY_TYPE_NAME     = "typeName";
    public static final String KEY_COUNT         = "count";
    public static final String KEY_HOURS         = "hours";
    
    /**
     * Keys under which statistics sync state is stored.
     */
    public static final String KEY_EXP_SYN_DATE  = "Exp_Syn_Date";
    
    public static final String KEY_EXP_SYN_ORDER_ID = "Exp_Syn_Date_OrderId";
    
    public static final String KEY_EXP_SYN_LENGTH = "Exp_Syn_Date_Length";
    
    // 阅读时长统计数据json
    public static final String KEY_BOOK_ID        = "bookId";
    public static final String KEY_BOOK_NAME      = "bookName";
    public static final String KEY_FILE_TYPE      = "fileType";
    public static final String KEY_END_FLAG       = "endFlag";
    public static final String KEY_OPEN_DATE      = "openDate";
    public static final String KEY_CLOSE_DATE     = "closeDate";
    public static final String KEY_READ_ACTIONS   = "readActions";
    public static final String KEY_ORDER_ID       = "orderId";
    public static final String KEY_UPLOAD_ITEMS   = "uploadItems";
    
    /**
     * Keys for summary statistics, such as counts, seconds read and first read time.
     */
    public static final String KEY_USER_NAME      = "userName";
    public static final String KEY_READ_NUM       = "readNum";
    public static final String KEY_READ_COMPLETE_NUM = "readCompleteNum";
    public static final String KEY_DAY_NUM        = "dayNum";
    public static final String KEY_SECOND_NUM     = "secondNum";
    public static final String KEY_BEAT_RATE      = "beatRate";
    public static final String KEY_FIRST_READ_TIME= "firstReadTime";
    
    public static final String KEY_BOOK_TYPE_STAT = "bookTypeStat";
    public static final String KEY_TIMELINE       = "timeline";
    
    /**
     * Deletes the file and then recreates it, so afterwards it exists and is empty rather than
     * absent.
     */
    public final static void clearStatFile()
    {
        FILE.delete(statFilePath);
        FILE.createEmptyFile(statFilePath);
    }
}
