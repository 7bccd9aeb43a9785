/*
 * Offers string, byte-array, file and form-post requests. Each returns an int handle that
 * cancelHttpChannel accepts, and each reports its events to an IHttpListener.
 */
package com.torbedor.iReader.module.idriver.net;

import com.torbedor.iReader.module.idriver.IBinder;
import java.util.Map;

/**
 * The host's HTTP channels for modules; each request is known by the handle it returns.
 */
public interface INetBinder extends IBinder {

    /**
     * This string form takes raw post bytes and a result type code; the other form takes a
     * property map instead.
     */
    int getUrlString(String httpUrl, byte[] postData, int resultTypeCode, IHttpListener httpListener);

    int getUrlString(String httpUrl, Map properties, IHttpListener httpListener);

    int getUrlByteArray(String httpUrl, byte[] postData, IHttpListener httpListener);

    int getUrlFile(String httpUrl, String filePathName, IHttpListener httpListener);

    int onPost(String httpUrl, Map<String, String> params, IHttpListener httpListener);

    /**
     * The argument is the int that one of the request methods returned.
     */
    void cancelHttpChannel(int hashCode);

    void addSignParam(Map<String, String> map);

    /**
     * Adds URL parameters without signing, unlike addSignParam, which works on a map.
     */
    String appendURLParamNoSign(String httpUrl);

    String getPhpBaseUrl();
}
