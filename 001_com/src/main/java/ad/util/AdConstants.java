package ad.util;

import com.torbedor.iReader.app.URL;

/** Settings of the own ad SDK; the host sets them through com.torbedor.ad.AdManager. */
public class AdConstants {
    /** Address the schedule request is posted to. */
    public static String BOOT_URL = URL.SERVER_HOST + "/api/internal.do";
    /** Platform ids whose ads may be shown. */
    public static int[] ALLOWED_RESOURCE_TYPES = new int[0];
    /** Ad types the host supports (sent with the schedule request). */
    public static int[] RETRY_INTERVALS = new int[0];
    /** Ad position codes the host supports. */
    public static String[] SUPPORTED_CODES = new String[0];
}
