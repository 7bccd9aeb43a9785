/*
 * Builds the form-encoded parameter string that FeeQueryTask posts as the fee query body. Chapter
 * ids are joined with commas. Batch requests send only those ids, while single requests add
 * device, account and album fields chosen by bookId, are signed by BaseAccountLogin, and are then
 * encoded with Util.getUrledParamStr.
 */
package app.fee;

import android.support.v4.util.ArrayMap;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Map;

public class FeeUrlBuilder {

    public FeeUrlBuilder() {
        if (Boolean.FALSE) {
            System.out.println(Predicate.class);
        }
    }

    /**
     * Wraps one chapter in a list and marks it non-batch with a redirect of -1, so no
     * redirectChapterId is sent.
     */
    public static String buildSingleQuery(int bookId, int albumId, int chapterId, int quality) {
        ArrayList<Integer> chapterIds = new ArrayList<>();
        chapterIds.add(chapterId);
        return buildQueryString(bookId, albumId, chapterIds, false, -1, quality);
    }

    /**
     * 构建批量query请求
     *
     * @param isBatchChapter 当前请求的对象是否是批量的
     * @param redirectChapterId   当前请求的对象的定位章节
     */
    public static String buildQueryString(int bookId, int albumId, ArrayList<Integer> chapterIds,
                                          boolean isBatchChapter, int redirectChapterId, int quality) {
        StringBuilder sb = new StringBuilder();
        // Comma join with no trailing separator: [3, 8, 9] gives "3,8,9", and an empty list gives
        // an empty value.
        for (int i = 0; i < chapterIds.size(); i++) {
            sb.append(chapterIds.get(i));
            if (i < chapterIds.size() - 1) {
                sb.append(",");
            }
        }
        Map<String, String> correlate = new ArrayMap<>();
        if (isBatchChapter) {
            //批量章节无需登录
            correlate.put("programId", sb.toString());
        } else {
            if (bookId == 27) {
                correlate.put("devId", DeviceInfor.getOriginIMEI());
                correlate.put("albumId", String.valueOf(albumId));
                correlate.put("programId", sb.toString());
                correlate.put("usrName", Account.getInstance().getUserName());
            } else if (bookId == 26) {
                correlate.put("devId", DeviceInfor.getOriginIMEI());
                correlate.put("bookId", String.valueOf(albumId));
                correlate.put("chapterId", sb.toString());
                correlate.put("usrName", Account.getInstance().getUserName());
                correlate.put("quality", String.valueOf(quality));
                if (redirectChapterId > -1) {
                    correlate.put("redirectChapterId", String.valueOf(redirectChapterId));
                }
            }
            // signParams runs before the final programId put, so for bookId 26 it sees no
            // programId. For bookId 27 the later put rewrites the same value, and any other bookId
            // signs an empty map.
            BaseAccountLogin.signParams(correlate);
            correlate.put("programId", sb.toString());
        }
        return Util.getUrledParamStr(correlate);
    }
}
