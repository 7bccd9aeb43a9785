/*
 * Asks the cloud for one book's data by its id alone, with no local snapshot attached. It reuses
 * BaseSyncTask's sendRequest and parseResponse, so the reply still passes through CloudBookSync to
 * the callback.
 */
package cloud.dalvetec;

import com.torbedor.iReader.cloud3.vo.CloudSyncRequest;
import com.torbedor.iReader.tools.StringUtil;

import java.util.LinkedHashMap;

/**
 * 描述： 书籍基本信息同步上传
 */
public class BookInfoUploadTask extends BaseSyncTask {

    private String bookId2;

    protected BookInfoUploadTask(String bookId, String userName, String token, String url) {
        super(userName, token, url);

        this.bookId2 = bookId;
    }

    @Override
    protected void doWork() {
        // An empty id returns before any request is made, and no callback fires.
        if (StringUtil.isEmpty(bookId2)) {
            return;
        }

        // Reset to empty, so parseResponse has no local snapshots to merge with.
        restoredBooks = new LinkedHashMap();
        try {
            CloudSyncRequest request = new CloudSyncRequest();
            request.userName = url;
            request.rightsKey = userName;

            CloudSyncRequest.BookVersions versions = new CloudSyncRequest.BookVersions();
            versions.bookId = bookId2;
            // The same fixed digest goes into all three fields, and no version lists are attached.
            versions.notesMd5 = "670b14728ad9902aecba32e22fa4f6bd";
            versions.scaleNotesMd5 = "670b14728ad9902aecba32e22fa4f6bd";
            versions.bookmarksMd5 = "670b14728ad9902aecba32e22fa4f6bd";
            request.versions = versions;


            String json = request.getJSONObject().toString();
            sendRequest(json);
        } catch (Exception e) {
        }
    }
}
