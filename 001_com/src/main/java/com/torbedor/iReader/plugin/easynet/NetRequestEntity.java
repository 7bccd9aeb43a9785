/*
 * Builds one GET or POST request at a time on a NetChannel. It can tie the request to a
 * BaseFragment's detach lifecycle, and it turns the JSON reply of the form {code, msg, body} into
 * a typed entity with fastjson. Settings such as checkFragment and headers are read when a send
 * method runs, so they must be set first, while replyToUiThread is read at each delivery. A send
 * method binds the fragment, installs an event listener and a cache listener that both unbind and
 * dispatch, applies the headers, starts the channel and stores it in channelContainer. Results
 * reach the caller through onSuccess, onFail or onError, either posted through the application or
 * called directly on the delivering thread. release() cancels the stored channel and detaches its
 * listeners.
 */
package com.torbedor.iReader.plugin.easynet;

import sign.SignUtil;

import android.support.annotation.Nullable;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.easynet.caller.ArrayReqWithEntityCaller;
import com.torbedor.iReader.plugin.easynet.caller.ReqWithEntityCaller;
import com.torbedor.iReader.plugin.easynet.container.NetHttpChannelContainer;
import com.torbedor.iReader.plugin.easynet.entity.ResponseErrorEntity;
import com.torbedor.iReader.plugin.easynet.error.NetError;
import com.torbedor.iReader.plugin.easynet.interfaces.IDetachListener;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.BaseNetChannel;
import net.CacheListener;
import net.HttpEventListener;
import net.NetChannel;

import org.json.JSONObject;

/**
 * Implements IDetachListener so that bindFragment can register this entity with a fragment and
 * have release() invoked through that interface.
 */
public class NetRequestEntity implements IDetachListener {
    /**
     * Holds only the channel from the latest send, because each send overwrites it. release() can
     * therefore cancel only that one request, which is one reason each request should use a fresh
     * entity.
     */
    public NetHttpChannelContainer channelContainer;
    /**
     * True while this entity is registered as the fragment's detach listener. It keeps
     * bindFragment from adding the listener twice and unbindReqFromFragment from removing it
     * twice.
     */
    public boolean fragmentBound = false;
    public boolean cacheEnabled = false;

    /**
     * 只使用该实体对象一次，若想使用多次，请每次均创建实例，请勿做成单例或长久变量
     */
    @VersionCode(7380000)
    public static NetRequestEntity get() {
        return new NetRequestEntity();
    }

    /**
     * While checking is on, which is the default, every send path that takes a fragment throws
     * NullPointerException on a null fragment. Overloads without a fragment pass null, so they
     * need isCheckFragment(false) to be called first.
     */
    @VersionCode(7380000)
    public NetRequestEntity isCheckFragment(boolean check) {
        this.checkFragment = check;
        return this;
    }

    public boolean checkFragment = true;

    /**
     * Read at every delivery. When true, callbacks are posted through the application; when false,
     * they run directly on whatever thread delivered the event or cache string.
     */
    public boolean replyToUiThread = true;

    /**
     * The entity keeps no reference to this map. Whatever SignUtil.sign does happens to the
     * caller's own map, so only the map that is later passed to a send method carries into the
     * request.
     */
    @VersionCode(7380000)
    public NetRequestEntity addSignParam(Map<String, String> paramSign) {
        SignUtil.sign(paramSign);
        return this;
    }

    @VersionCode(7380000)
    public NetRequestEntity addUserSignParam(Map<String, String> paramSign) {
        if (Account.getInstance().hasAccount() && Account.getInstance().isAccountValid())
            SignUtil.signWithUser(paramSign);
        return this;
    }

    public NetRequestEntity repToUiThread(boolean replyToUiThread) {
        this.replyToUiThread = replyToUiThread;
        return this;
    }

    /**
     * LinkedHashMap keeps insertion order, so headers reach the channel in the order they were
     * added. Adding a key again replaces its value, and headers added after a send are not applied
     * to that request.
     */
    public Map<String, String> headers = new LinkedHashMap<>();

    @VersionCode(7380000)
    public NetRequestEntity addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    /**
     * Resolves the response type from the caller's generic superclass.
     */
    @VersionCode(7380000)
    public <T> Class<T> getRespClass(ReqWithEntityCaller<T> caller) {
        if (caller != null) {
            Class<? extends ReqWithEntityCaller> clazz = caller.getClass();
            Type type = clazz.getGenericSuperclass();
            if (type instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) type;
                return (Class<T>) pt.getActualTypeArguments()[0];
            }
        }
        return null;
    }

    @VersionCode(7380000)
    public <T> NetHttpChannelContainer getUrlString(String url, @Nullable ReqWithEntityCaller<T> caller) {
        return getUrlString(null, url, null, caller);
    }

    @VersionCode(7380000)
    public <T> NetHttpChannelContainer postUrlString(String url, Map<String, String> params, @Nullable ReqWithEntityCaller<T> caller) {
        return postUrlString(null, url, params, caller);
    }

    @VersionCode(7380000)
    public <T> NetHttpChannelContainer getUrlString(BaseFragment f, String url, @Nullable ReqWithEntityCaller<T> caller) {
        return getUrlString(f, url, null, caller);
    }

    private String buildNetLog(String code, String url, String data, Map<String, String> params, String httpType) {
        return new StringBuffer("netlog").append("\n")
                .append("地址:").append(url).append("\n")
                .append("请求方式:").append(httpType).append("\n")
                .append("参数:").append(params == null ? "空" : params.toString()).append("\n")
                .append("响应码:").append(code).append("\n")
                .append("数据:").append("\n")
                .append(data).toString();
    }

    @VersionCode(7380000)
    public <T> NetHttpChannelContainer postUrlString(BaseFragment f, String url, Map<String, String> params, @Nullable ReqWithEntityCaller<T> caller) {
        return postUrlString(f, false, url, params, caller);
    }

    @VersionCode(7380000)
    public <T> NetHttpChannelContainer getUrlString(BaseFragment f, String url, Map<String, String> params, @Nullable ReqWithEntityCaller<T> caller) {
        return getUrlString(f, false, url, params, caller);
    }

    @VersionCode(7380000)
    public <T> NetHttpChannelContainer postUrlString(BaseFragment f, boolean isOpen, String url, Map<String, String> params, @Nullable ReqWithEntityCaller<T> caller) {
        // Final copies let the anonymous listeners below capture the arguments.
        final String url_1 = url;
        final Map<String, String> params_1 = params;
        final ReqWithEntityCaller<T> caller_1 = caller;
        final boolean isOpen_1 = isOpen;
        // Binding happens before the channel starts, so a fragment detach during the request can
        // reach release().
        if (checkFragment) {
            if (f == null)
                throw new NullPointerException("Fragment must not be null!\nPlease confirm that your usage scenario does not need to follow the fragment life cycle to automatically release network requests!\nIf you confirm that it is unnecessary, you can release the check by setting ischeckfragment()!");
            bindFragment(f);
        }
        try {
            NetChannel netChannel = new NetChannel();
            netChannel.init();

            netChannel.setHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(BaseNetChannel channel, int event, Object msg) {
                    // Every event, including the codes handleResponseEvent ignores, unbinds the
                    // fragment before dispatching.
                    unbindReqFromFragment(f);
                    handleResponseEvent(event, msg, url_1, params_1, caller_1, "post");
                }
            });

            netChannel.setCacheListener(new CacheListener() {
                @Override
                public boolean isCacheAvailable(String resultString) {
                    // The cache callback unbinds only when the cache is accepted, since a rejected
                    // cache lets the network request go on. fragmentBound keeps a second call from
                    // unbinding again.
                    // Parsing a cached string also delivers it to the caller as a success with
                    // isFromCache true, before the caller is asked whether the cache is usable.
                    HashMap<String, String> resultObj = parseResponseString(resultString,
                            url_1, params_1, caller_1, "post");
                    if (isOpen_1) {
                        if (caller_1 != null) {
                            if (resultObj == null) {
                                return unbindIfCacheUsed(f, caller_1.isCacheAvailable(null, null, -1));
                            } else {
                                // The CODE entry always comes from String.valueOf(int) in
                                // parseResponseString, so parseInt cannot fail here. For example,
                                // "200" parses back to 200.
                                return unbindIfCacheUsed(f, caller_1.isCacheAvailable(resultObj.get(BODY), resultObj.get(MSG), Integer.parseInt(resultObj.get(CODE))));
                            }
                        }
                    }
                    return false;
                }
            });

            // With null params the body is the UTF-8 bytes of an empty string, which is zero
            // bytes.
            String params_string = "";
            if (params_1 != null) {
                params_string = Util.getUrledParamStr(params_1);
            }
            // The plain post uses option 2; isOpen switches it to 11, the same value the isOpen
            // GET path uses.
            int Option = 2;
            if (isOpen_1)
                Option = 11;

            // Headers must be applied before postData so that they travel with this request.
            applyHeaders(netChannel);
            String url_tmp = URL.appendURLParamNoSign(url_1);
            netChannel.postData(url_tmp,
                    params_string.getBytes("UTF-8"),
                    Option, 1);
            // Stored so that release() can cancel the request; the container is returned as well.
            channelContainer = new NetHttpChannelContainer(netChannel);
            return channelContainer;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    @VersionCode(7380000)
    public <T> NetHttpChannelContainer getUrlString(BaseFragment f, boolean isOpen, String url, Map<String, String> params, @Nullable ReqWithEntityCaller<T> caller) {
        final Map<String, String> params_1 = params;
        final ReqWithEntityCaller<T> caller_1 = caller;
        final boolean isOpen_1 = isOpen;
        if (checkFragment) {
            if (f == null)
                throw new NullPointerException("Fragment must not be null!\nPlease confirm that your usage scenario does not need to follow the fragment life cycle to automatically release network requests!\nIf you confirm that it is unnecessary, you can release the check by setting ischeckfragment()!");
            bindFragment(f);
        }
        // Skipping empty params keeps the URL unchanged, so no stray "?" is added.
        if (params != null && params.size() > 0)
            url = appendQueryParams(url, params);

        NetChannel netChannel = new NetChannel();
        netChannel.init();
        // url was reassigned above and so cannot be captured directly; this final copy holds the
        // URL with its query already appended.
        final String url_1 = url;

        netChannel.setHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseNetChannel channel, int event, Object msg) {
                unbindReqFromFragment(f);
                handleResponseEvent(event, msg, url_1, params_1, caller_1, "get");
            }
        });

        netChannel.setCacheListener(new CacheListener() {
            @Override
            public boolean isCacheAvailable(String resultString) {
                HashMap<String, String> resultObj = parseResponseString(resultString,
                        url_1, params_1, caller_1, "get");
                if (isOpen_1) {
                    if (caller_1 != null) {
                        if (resultObj == null) {
                            return unbindIfCacheUsed(f, caller_1.isCacheAvailable(null, null, -1));
                        } else {
                            return unbindIfCacheUsed(f, caller_1.isCacheAvailable(resultObj.get(BODY), resultObj.get(MSG), Integer.parseInt(resultObj.get(CODE))));
                        }
                    }
                }
                return false;
            }
        });

        int Option = 10;
        if (isOpen)
            Option = 11;

        applyHeaders(netChannel);
        String url_tmp = URL.appendURLParamNoSign(url);
        netChannel.getUrl(url_tmp,
                Option, 1);
        channelContainer = new NetHttpChannelContainer(netChannel);
        return channelContainer;
    }

    @VersionCode(7380000)
    public <T> NetHttpChannelContainer getUrlString(BaseFragment f, int options, String url, Map<String, String> params, @Nullable ReqWithEntityCaller<T> caller) {
        final Map<String, String> params_1 = params;
        final ReqWithEntityCaller<T> caller_1 = caller;
        if (checkFragment) {
            if (f == null)
                throw new NullPointerException("Fragment must not be null!\nPlease confirm that your usage scenario does not need to follow the fragment life cycle to automatically release network requests!\nIf you confirm that it is unnecessary, you can release the check by setting ischeckfragment()!");
            bindFragment(f);
        }
        if (params != null && params.size() > 0)
            url = appendQueryParams(url, params);

        // The request goes to url_real, while the listeners capture url_1, which has the query but
        // not the extra parameters added by appendURLParamNoSign.
        String url_real = URL.appendURLParamNoSign(url);
        NetChannel netChannel = new NetChannel();
        netChannel.init();
        final String url_1 = url;

        netChannel.setHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(BaseNetChannel channel, int event, Object msg) {
                unbindReqFromFragment(f);
                handleResponseEvent(event, msg, url_1, params_1, caller_1, "get");
            }
        });

        netChannel.setCacheListener(new CacheListener() {
            @Override
            public boolean isCacheAvailable(String resultString) {
                HashMap<String, String> resultObj = parseResponseString(resultString,
                        url_1, params_1, caller_1, "get");
                // With no caller there is nobody to judge the cache, so it is reported as unusable
                // and the fragment stays bound.
                if (caller_1 == null) {
                    return false;
                }
                if (resultObj == null) {
                    return unbindIfCacheUsed(f, caller_1.isCacheAvailable(null, null, -1));
                } else {
                    return unbindIfCacheUsed(f, caller_1.isCacheAvailable(resultObj.get(BODY), resultObj.get(MSG), Integer.parseInt(resultObj.get(CODE))));
                }
            }
        });

        applyHeaders(netChannel);
        netChannel.getUrl(url_real,
                options, 1);
        channelContainer = new NetHttpChannelContainer(netChannel);
        return channelContainer;
    }

    private String appendQueryParams(String url, Map<String, String> params) {
        StringBuilder stringBuilder = new StringBuilder(url);
        // The check looks only for a "?" anywhere in the URL. "a/b" gains "?", while "a/b?x=1"
        // gains "&". If params were empty, the separator would be left dangling, as in "a/b?";
        // every caller in this class passes non-empty params.
        if (url.contains("?")) {
            stringBuilder.append("&");
        } else {
            stringBuilder.append("?");
        }

        if (params != null && params.size() > 0) {
            Set<String> keys = params.keySet();
            String key = null;
            for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
                key = it.next();
                // String.valueOf turns a null key or value into the text "null", so {p=null} adds
                // "p=null".
                stringBuilder.append(encodeQuery(String.valueOf(key))).append("=").append(encodeQuery(String.valueOf(params.get(key)))).append("&");
            }
            // The loop leaves one trailing "&", which is removed here. For example, "a/b?x=1" with
            // {p=2, q=3} becomes "a/b?x=1&p=2&q=3". Keys and values are URL encoded as UTF-8.
            stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length());
        }
        return stringBuilder.toString();
    }

    /**
     * URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c". UTF-8 must be supported on
     * every Java platform, so the raw-string fallback is not expected to run.
     */
    private static String encodeQuery(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /**
     * Passes the caller's decision through unchanged and unbinds only when the cache is accepted,
     * because a rejected cache leaves the network request running.
     */
    private boolean unbindIfCacheUsed(BaseFragment f, boolean used) {
        if (used) {
            unbindReqFromFragment(f);
        }
        return used;
    }

    /**
     * Registers at most once. It does nothing when checking is off, when the entity is already
     * bound, or when the fragment is null.
     */
    private void bindFragment(BaseFragment f) {
        if (checkFragment && !fragmentBound && f != null) {
            fragmentBound = true;
            f.addDetachListener(this);
        }
    }

    /**
     * The send paths pass the same literal strings "get" and "post" as the type argument.
     */
    public static final String GET = "get";
    public static final String POST = "post";
    public static final String TAG = "httpReq";

    /**
     * Adds the entries in insertion order; an empty map skips the loop.
     */
    private void applyHeaders(NetChannel netChannel) {
        if (headers.size() == 0) {
            return;
        }

        Set<Map.Entry<String, String>> set = headers.entrySet();
        for (Map.Entry<String, String> entry : set) {
            netChannel.addHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * These keys name the fields read from the JSON envelope and also the entries in the map that
     * parseResponseString returns.
     */
    public static final String CODE = "code";
    public static final String MSG = "msg";
    public static final String BODY = "body";

    /**
     * Parses a cached string and delivers it as a success with isFromCache true. It returns a map
     * of strings for the cache decision, or null after notifying the caller of a failure or error.
     * For missing fields, optInt gives 0 and optString gives "". For example,
     * {"code":0,"msg":"ok","body":{"id":1}} yields code "0", msg "ok" and body "{"id":1}", and the
     * body text is then parsed into the caller's type.
     */
    private <T> HashMap<String, String> parseResponseString(String resultString, String url, Map<String, String> params, @Nullable ReqWithEntityCaller<T> caller, String type) {
        HashMap<String, String> result = null;
        if (resultString != null) {
            try {
                JSONObject jsonObject = new JSONObject(resultString);
                int code = jsonObject.optInt(CODE);
                String msg = jsonObject.optString(MSG);
                String body = jsonObject.optString(BODY);
                // Array callers get a List through parseArray; every other caller gets a single
                // object through parseObject. Both use the class from getRespClass.
                if (caller instanceof ArrayReqWithEntityCaller) {
                    List<T> list = JSON.parseArray(body, getRespClass(caller));
                    notifyArraySuccess((ArrayReqWithEntityCaller<T>) caller, list, true, msg, code, resultString);
                } else
                    notifySuccess(caller, JSON.parseObject(body, getRespClass(caller)), true, msg, code, resultString);
                // The map is built only after delivery. When replyToUiThread is false, onSuccess
                // runs inside this try, so an exception it throws also ends up in onError and the
                // method returns null.
                result = new HashMap<>();
                result.put(CODE, String.valueOf(code));
                result.put(MSG, msg);
                result.put(BODY, body);
            } catch (Exception e) {
                notifyError(caller, e);
            }
        } else {
            // A null cache string is reported as a failure with code 1, and String.valueOf turns
            // the source into the text "null".
            notifyFail(caller, new ResponseErrorEntity().setRespCode(1).setRespErrorMsg("缓存空数据").setSourceString(String.valueOf(resultString)));
        }
        return result;
    }

    private <T> void handleResponseEvent(int event, Object msg, String url, Map<String, String> params, @Nullable ReqWithEntityCaller<T> caller, String type) {
        // -1 and 0 are request failures, 5 delivers the response data
        switch (event) {
            case -1:
            case 0:
                // The failure is split on network state. With a valid network, onFail receives
                // code 0 and the server-error text; without one, onError receives a NetError.
                if (Util.checkNetValid()) {
                    notifyFail(caller, new ResponseErrorEntity().setRespCode(0).setRespErrorMsg("服务器异常").setSourceString(String.valueOf(msg)));
                } else
                    notifyError(caller, new NetError());
                break;
            case 5:
                if (msg != null) {
                    try {
                        // Parsed the same way as a cache string, but delivered with isFromCache
                        // false, and no map is built.
                        JSONObject jsonObject = new JSONObject(msg.toString());
                        int code = jsonObject.optInt(CODE);
                        String msg_1 = jsonObject.optString(MSG);
                        String body = jsonObject.optString(BODY);
                        if (caller instanceof ArrayReqWithEntityCaller) {
                            List<T> list = JSON.parseArray(body, getRespClass(caller));
                            // With direct delivery, an exception thrown inside onSuccess is caught
                            // below and also reported through onError.
                            notifyArraySuccess((ArrayReqWithEntityCaller<T>) caller, list, false, msg_1, code, msg.toString());
                        } else
                            notifySuccess(caller, JSON.parseObject(body, getRespClass(caller)), false, msg_1, code, msg.toString());
                    } catch (Exception e) {
                        notifyError(caller, e);
                    }
                } else {
                    // A null payload on the data event becomes a failure with code 0.
                    notifyFail(caller, new ResponseErrorEntity().setRespCode(0).setRespErrorMsg("服务器返回空数据").setSourceString(String.valueOf(msg)));
                }
                break;
            // Other event codes produce no callback, although the listener has already unbound the
            // fragment.
            default:
                break;
        }
    }

    /**
     * A null caller drops the result silently. The same null check and thread choice are used by
     * all four notify methods.
     */
    private <T> void notifyError(ReqWithEntityCaller<T> caller, final Exception error) {
        if (caller == null) {
            return;
        }

        if (replyToUiThread) {
            final ReqWithEntityCaller<T> ref = (ReqWithEntityCaller<T>) caller;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ref.onError(error);
                }
            });
        } else
            caller.onError(error);
    }

    /**
     * Delivers a server or empty-data failure as a ResponseErrorEntity, skipping a null caller.
     */
    private <T> void notifyFail(ReqWithEntityCaller<T> caller, final ResponseErrorEntity error) {
        if (caller == null) {
            return;
        }
        if (replyToUiThread) {
            final ReqWithEntityCaller<T> ref = (ReqWithEntityCaller<T>) caller;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ref.onFail(error);
                }
            });
        } else {
            caller.onFail(error);
        }
    }

    /**
     * The data, the cache flag, msg, code and the raw JSON string all reach onSuccess together;
     * bodyString is the whole reply, not just the body field.
     */
    private <T> void notifySuccess(ReqWithEntityCaller<T> caller, final T data, final boolean isFromCache, final String msg, final int code, final String bodyString) {
        if (caller == null) {
            return;
        }
        if (replyToUiThread) {
            final ReqWithEntityCaller<T> ref = (ReqWithEntityCaller<T>) caller;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ref.onSuccess(data, isFromCache, msg, code, bodyString);
                }
            });
        } else {
            caller.onSuccess(data, isFromCache, msg, code, bodyString);
        }
    }

    /**
     * Like notifySuccess, but for array callers; the caller is typed as ArrayReqWithEntityCaller,
     * so no cast is needed.
     */
    private <T> void notifyArraySuccess(ArrayReqWithEntityCaller<T> caller, final List<T> list, final boolean isFromCache, final String msg, final int code, final String bodyString) {
        if (caller == null) {
            return;
        }
        if (replyToUiThread) {
            final ArrayReqWithEntityCaller<T> ref = caller;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ref.onSuccess(list, isFromCache, msg, code, bodyString);
                }
            });
        } else {
            caller.onSuccess(list, isFromCache, msg, code, bodyString);
        }
    }

    /**
     * All four notify methods send their UI-thread deliveries through this single point.
     */
    private void runOnUiThread(Runnable runnable) {
        IreaderApplication.getInstance().post(runnable);
    }

    /**
     * Runs on every HTTP event and on an accepted cache. It acts only while checking is on and the
     * entity is bound, and with a null fragment fragmentBound stays true.
     */
    private void unbindReqFromFragment(BaseFragment f) {
        if (checkFragment && fragmentBound) {
            LOG.D(TAG, "-------------------unbindReqToFragment----------------");
            if (f != null) {
                fragmentBound = false;
                f.removeDetachListener(this);
            }
        }
    }


    /**
     * Cancels the stored request, clears both listeners on its channel and drops the references. A
     * second call does nothing because channelContainer is already null.
     */
    @VersionCode(7380000)
    @Override
    public void release() {
        LOG.D(TAG, "-------------------cancleRequest----------------");
        if (channelContainer != null) {
            channelContainer.cancel();
            if (channelContainer.mChannel != null) {
                channelContainer.mChannel.setCacheListener(null);
                channelContainer.mChannel.setHttpEventListener(null);
                channelContainer.mChannel = null;
            }
            channelContainer = null;
        }
    }
}
