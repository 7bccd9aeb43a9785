/*
 * Loads the "mine" tab data for the current account. fetch first shows any cached response, then
 * posts the user name with parameters passed through BaseAccountLogin.signParamsWithAccount, and
 * each parsed UserInfoResponse goes to the FetchCallback. A network response that parses is
 * written to a cache file on a separate thread. The loading flag drops fetch calls while one is in
 * flight.
 */
package mine;

import android.accounts.NetworkErrorException;
import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.BaseAccountLogin;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.HttpChannelListener;
import com.torbedor.net.HttpRequestTask;

import user.account.UserInfoResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class MineDataFetcher implements HttpChannelListener
{
    private static final String TAG = "MineDataFetcher";
    /**
     * Static, so cache writes from every instance are serialised, one file write at a time.
     */
    private static Object lock = new Object();
    private FetchCallback callback;
    private HttpChannel channel;
    private boolean loading;

    public MineDataFetcher(FetchCallback callback)
    {
        this.callback = callback;
        // Always false; only references Predicate
        if (Boolean.FALSE)
        {
            System.out.println(Predicate.class);
        }
    }

    public void fetch()
    {
        if (loading)
            return;
        loading = true;
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        BaseAccountLogin.signParamsWithAccount(params);
        String param = Util.getUrledParamStr(params);
        channel = new HttpChannel();
        channel.setListener(this);
        try
        {
            // The cache is parsed before the request goes out, so onSuccess can fire twice: first
            // with cached data, then with fresh data.
            loadCache();
            channel.postBytes(URL.appendURLParamNoSign(MineUrls.MY_TAB_URL), param.getBytes("UTF-8"));
            LOG.D(TAG, "fetch param:" + param);
        }
        catch (UnsupportedEncodingException e)
        {
            // Resetting loading lets a later fetch retry. Java guarantees UTF-8, so this branch is
            // not normally reached.
            loading = false;
            LOG.E("log", e.getMessage());
            callback.onError(e);
        }
    }

    public void loadCache()
    {
        String cache = FILE.read(cachePath());
        if (!TextUtils.isEmpty(cache))
            parseResponse(cache, true);
    }

    private String cachePath()
    {
        // The file name is the hashCode of the converted URL, which can be negative. For example,
        // a hash of -12345 gives the name "-12345" in the cache directory.
        return PATH.getCacheDir() + URL.toConversion(URL.appendURLParamNoSign(MineUrls.MY_TAB_URL)).hashCode();
    }

    @Override
    public void onHttpEvent(HttpRequestTask request, int type, Object data)
    {
        // Type 5 delivers the body and type 0 reports a failure. Other event types are ignored and
        // leave loading set.
        switch (type)
        {
            case 5:
                loading = false;
                parseResponse((String) data, false);
                return;
            case 0:
                loading = false;
                callback.onError(new NetworkErrorException());
                break;
        }
    }

    /**
     * Only network responses are cached, and only their parse errors reach onError. A cache file
     * that fails to parse is logged, and the network result follows anyway.
     */
    private boolean parseResponse(final String json, boolean cache)
    {
        LOG.D(TAG, "parseResponse json  " + json);
        try
        {
            UserInfoResponse response = new UserInfoResponse(json);
            callback.onSuccess(response);
            if (!cache)
            {
                writeCache(cachePath(), json);
            }
            return true;
        }
         catch (JSONException | JSONCodeException e)
       {
            LOG.E("log", e.getMessage());
            if (!cache)
            {
                callback.onError(e);
            }
        }
        return false;

    }

    private void writeCache(final String path, final String content)
    {
        // The write runs on a new thread, so parseResponse returns before the file is saved. The
        // directory is created first, and the content is encoded with the platform default
        // charset.
        new Thread(new Runnable()
        {
            {
                // Always false; only references Predicate
                if (Boolean.FALSE)
                {
                    System.out.println(Predicate.class);
                }
            }

            @Override
            public void run()
            {
                synchronized (lock)
                {
                    FILE.createDirWithFile(path);
                    FILE.writeFile(content.getBytes(), path);
                }
            }
        }).start();
    }

    public interface FetchCallback
    {
        void onSuccess(UserInfoResponse response);

        void onError(Exception e);
    }
}
