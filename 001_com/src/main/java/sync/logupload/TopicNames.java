/*
 * Holds topic names as string constants for log uploads; LogUploader.buildBody writes whichever
 * topic it is given after topic= in the request text. Names are grouped by dotted prefix, covering
 * user behavior, exceptions, feedback, clicks, impressions, resends and book channels.
 */
package sync.logupload;

public class TopicNames {
    /**
     * Same text as the form key LogUploader writes before each topic value.
     */
    public static String TOPIC = "topic";
    /**
     * All fields except FAILED_SLIENT are public static but not final, so any code can reassign
     * them at run time and later reads see the new value.
     */
    public static String USER_STATIC = "android.ireader.user.static";
    public static String USER_BEHAVIOR = "android.ireader.user.behavior";
    public static String USER_BEHAVIOR_V2 = "android.ireader.user.behaviorv2";
    public static String EXCEPTION = "android.ireader.exception";
    public static String USER_FEEDBACK = "android.ireader.user.feedback";
    public static String NETWORKING_EXCEPTION = "android.ireader.networking.exception";
    public static String TREADER_USER_BEHAVIOR = "android.treader.user.behavior";
    public static String TREADER_EXCEPTION = "android.treader.exception";

    public static String CLICKLOG = "android.ireader.clicklog ";
    public static String LOCALTXT_UPLOAD = "android.ireader.localtxt.upload";
    public static String REALTIME_EVENT = "android.ireader.realtime.event";
    /**
     * The names from here to USER_ALLAPPS lack the android. prefix used by the group above.
     */
    public static String FAILED_RESEND = "ireader.failed.resend";
    public static String USER_CLICK = "ireader.user.click";
    public static String USER_CLICK_NRT = "ireader.user.clicknrt";
    public static String USER_SHOWN_RT = "ireader.user.shown.rt";
    public static String USER_SHOWN = "ireader.user.shown";
    public static String USER_RASH_PUSH = "user.rash.push";
    public static String USER_ALLAPPS = "ireader.user.allapps";
    public static String USER_CLIENTDATA = "android.ireader.user.clientdata";
    public static String USER_EXPERIENCE = "android.ireader.user.experience";
    public static String FAILED = "android.ireader.failed";
    /**
     * Being static final with a literal, this one is a compile-time constant, copied into code
     * that reads it when that code is compiled.
     */
    public static final String FAILED_SLIENT = "android.ireader.failed.slient";

    public static String READING_PARTY_PLAY ="app.reading_party.play";
    public static String LOCAL_REC = "book.local.rec";

    public static String BOOK_EXTEND_CHANNEL = "book.extend.channel";
    public static String TEST_BOOK_EXTEND_CHANNEL = "test.book.extend.channel";

}
