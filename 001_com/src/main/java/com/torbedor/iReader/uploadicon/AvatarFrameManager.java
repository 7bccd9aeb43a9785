/*
 * Keeps the current user's avatar frame in memory and in SPHelperTemp under
 * AvatarFrameJson.cacheKey(). requestFrameInfo fetches it from the server; a successful reply goes
 * through saveFrameInfo, which updates both copies, and then the request listener is told.
 * getFrameInfo reloads from storage whenever a stored string exists and otherwise returns the
 * in-memory object. One ReentrantLock serializes these reads and writes of frameInfo.
 */
package com.torbedor.iReader.uploadicon;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.MineRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class AvatarFrameManager {
    private AvatarFrameInfo frameInfo = new AvatarFrameInfo();
    private MineRely.IRequestListener requestListener;
    private ReentrantLock lock = new ReentrantLock();

    private static AvatarFrameManager instance;

    private AvatarFrameManager() {

    }

    /**
     * Created lazily on first call; the class lock guards the creation step against concurrent
     * first calls.
     */
    public static AvatarFrameManager getInstance() {
        if (instance == null) {
            synchronized (AvatarFrameManager.class) {
                if (instance == null) {
                    instance = new AvatarFrameManager();
                }
            }
        }
        return instance;
    }

    /**
     * A stored string replaces frameInfo on every call, so a string that fails to parse leaves it
     * null; the object is returned after the lock is released.
     */
    public AvatarFrameInfo getFrameInfo() {
        lock.lock();
        try {
            String jsonStr = SPHelperTemp.getInstance().getString(AvatarFrameJson.cacheKey(), "");
            if (!TextUtils.isEmpty(jsonStr)) {
                frameInfo = AvatarFrameJson.parse(jsonStr);
            }
        } finally {
            lock.unlock();
        }
        return frameInfo;
    }

    public void requestFrameInfo() {
        HttpChannel hc = new HttpChannel();
        hc.setListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpRequestTask task, int event, Object param) {
                // Only event 5 is acted on, with param cast to the response text; other events are
                // ignored.
                if (event != 0) {
                    if (event == 5) {
                        String result = (String) param;
                        try {
                            JSONObject jObj = new JSONObject(result);
                            // A missing code defaults to -1 and counts as failure. Any exception,
                            // such as malformed JSON, is logged and the listener is not called.
                            if ("0".equals(jObj.optString("code", "-1"))) {
                                JSONObject data = jObj.optJSONObject("data");
                                // Only the data object is stored, in the form
                                // AvatarFrameJson.parse reads.
                                saveFrameInfo(data.toString());
                                if (requestListener != null) {
                                    requestListener.onLoadComplete();
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                    }
                }
            }
        });
        // Common URL parameters are appended before the GET; the reply arrives later through the
        // listener above.
        String url = URL.appendURLParam(URL.URL_AVATAR_FRAME);
        hc.get2(url);
    }

    public void saveFrameInfo(String jsonStr) {
        lock.lock();
        try {
            // Memory and storage are updated under one hold of the lock, so getFrameInfo cannot
            // run between the two writes.
            frameInfo = AvatarFrameJson.parse(jsonStr);
            SPHelperTemp.getInstance().setString(AvatarFrameJson.cacheKey(), jsonStr);
        } finally {
            lock.unlock();
        }
    }

    public void clearFrameInfo() {
        lock.lock();
        try {
            // Only the in-memory copy is reset; the stored string stays, so the next getFrameInfo
            // reloads it if present.
            frameInfo.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * The listener is called only after a successful save.
     */
    public void setRequestListener(MineRely.IRequestListener listener) {
        requestListener = listener;
    }
}
