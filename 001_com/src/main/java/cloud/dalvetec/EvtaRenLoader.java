/*
 * Loads the user's cloud audiobook albums from a signed URL and reports them through
 * CloudListCallback. load() installs the listener and then makes a network-only request. The
 * string reply goes to parseResponse, which reads the body array, turns it into EvtaRen objects
 * with parseAlbums, and calls onLoadSuccess with type in the page slot. The loader owns its
 * HttpChannel, which cancel() cancels and drops.
 */
package cloud.dalvetec;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.vo.EvtaRen;
import com.torbedor.iReader.cloud3.vo.CloudListCallback;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpEventListener;
import com.torbedor.net.HttpRequestTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 描述： 云端有声书列表拉取
 */
public class EvtaRenLoader {

    /**
     * Passed back unchanged as the first argument of onLoadSuccess.
     */
    private int type;
    private String sourceId;
    private String authKey;
    private String baseUrl;

    private HttpChannel channel;
    private CloudListCallback callback;

    public EvtaRenLoader(CloudListCallback callback, int type, String sourceId, String authKey, String baseUrl) {
        this.baseUrl = baseUrl;
        this.sourceId = sourceId;
        this.authKey = authKey;
        this.type  = type;
        this.callback = callback;
        channel = new HttpChannel();
    }

    protected void load() {
        channel.setListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpRequestTask task, int what, Object message) {
                switch (what) {
                    case 0:
                        if (callback != null) {
                            callback.onLoadFail("");
                        }
                        break;

                    // Only event 5 carries the reply, as a String; event 0 reports onLoadFail("").
                    case 5: {
                        String response = (String) message;
                        parseResponse(response);
                        break;
                    }
                }
            }
        });

        String url = buildUrl();
        int mode = HttpChannel.CacheMode.NET_ONLY.getRequstType();
        channel.loadWithCache(url, mode, 1);
    }


    private String buildUrl() {
        HashMap<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        // The timestamp is the current time in milliseconds, so each call yields a different URL;
        // whatever signParams leaves in the map is serialized into the query.
        params.put("timestamp", System.currentTimeMillis()+"");
        BaseAccountLogin.signParams(params);

        // Parameters are appended after "&", so baseUrl must already contain a query string.
        String url = baseUrl + "&" + Util.getUrledParamStr(params, "usr");
        return URL.appendURLParam(url);
    }

    private void parseResponse(String json) {
        try {
            // A blank reply, a missing body array, or malformed JSON all end in onLoadFail with a
            // message.
            if (!StringUtil.isBlank(json)) {
                LOG.I("Cloud", json);
                JSONObject root = new JSONObject(json);
                JSONArray array = root.getJSONArray("body");
                int count = array == null? 0 : array.length();
                LOG.I("LOG", "size:" + count);

                ArrayList<EvtaRen> list = null;
                // An empty body array is reported as success with a null list.
                if (count > 0) {
                    list = parseAlbums(array);
                }
                if (callback != null) {
                    callback.onLoadSuccess(type, list, 0, 0);
                }
                return;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        if (callback != null) {
            callback.onLoadFail("云端书籍列表获取失败");
        }
    }

    /**
     * 取消请求
     */
    public void cancel () {
        // Nulling the channel makes a second cancel() do nothing.
        if (channel != null) {
            channel.cancel();
            channel = null;
        }
    }

    public ArrayList<EvtaRen> parseAlbums(JSONArray array) {
        // A null or empty array returns null, not an empty list.
        if (array == null || array.length() <= 0) {
            return null;
        }

        ArrayList<EvtaRen> results = new ArrayList();
        // One formatter is shared by all entries in the call; it parses in the device's default
        // time zone and yields epoch milliseconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        int size = array.length();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject node = array.getJSONObject(i);
                // The id must parse to an integer above 0. A non-numeric id, or a missing or
                // unparseable downloadTime, throws; that entry is logged and skipped while the
                // rest are kept.
                int albumid = Integer.valueOf(node.getString("id"));
                if (albumid <= 0) {
                    continue;
                }
                EvtaRen album = new EvtaRen();
                album.id        = Integer.valueOf(node.optString("id"));
                album.type      = node.optInt("type");
                album.name      = node.optString("name");
                album.author    = node.optString("author");
                album.player    = node.optString("player");
                album.downloadTime = sdf.parse(node.getString("downloadTime")).getTime();
                album.cover     = node.optString("cover");

                // A value of -1 marks a flag the server left out.
                int flagDel = node.optInt("flagDel", -1);
                album.flagDel = flagDel;

                int flagAsset = node.optInt("flagAsset", -1);
                album.flagAsset = flagAsset;

                results.add(album);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return results;
     }
}
