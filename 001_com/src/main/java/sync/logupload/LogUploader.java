/*
 * Sends a log payload to a URL as an HTTP POST in a length-prefixed binary frame. buildBody()
 * writes form-style text of params, commonParams, topic and the hex MD5 of the payload, and
 * encodeRequest() packs that text and the payload each behind a 4-byte big-endian length. post()
 * returns only the status code, or 0 when anything throws; postForBody() first rewrites the URL to
 * https and returns the response text on 200, or null otherwise. Params added through addParam
 * stay in the instance and go into every later request until a failed post() clears them.
 */
package sync.logupload;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.StringUtil;
import com.torbedor.net.HttpsUrlRewriter;
import net.belderix.NetworkErrorReporter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class LogUploader {
    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";
    private static final int READ_TIMEOUT = 20 * 1000;
    private static final int CONNECT_TIMEOUT = 5 * 1000;
    private static final String TOPIC_KEY = "topic";
    private static final String MD5_KEY = "messageMD5";
    private String commonParams = null;
    /**
     * Extra key/value pairs written ahead of commonParams in each request body, in the map's
     * iteration order.
     */
    private ArrayMap<String, String> params = new ArrayMap<>();

    public LogUploader()
    {
    }

    /**
     * Throws IOException when key or value has '=' or '&' after its first character, since those
     * signs split pairs and keys from values in the text buildBody writes.
     */
    public void addParam(String key, String value) throws IOException
    {
        if (key.indexOf("=") > 0 || key.indexOf("&") > 0 || value.indexOf("=") > 0 || value.indexOf("&") > 0)
        {
            throw new IOException("The parameter can not has '=' or '&'");
        }

        params.put(key, value);
    }

    /**
     * Appended as given, with no checks, and followed by '&'.
     */
    public void setCommonParams(String p)
    {
        commonParams = p;
    }

    public int post(String topic, String urls, byte[] body) throws Exception
    {
        try
        {
            // A new client is built for each call, so nothing is shared between posts.
            OkHttpClient mCallFactory = new OkHttpClient();
            Request.Builder requestBuilder = new Request.Builder().url(urls);
            requestBuilder.addHeader("Content-Type", CONTENT_TYPE);

            final byte[] data = buildBody(topic, body);

            requestBuilder.post(RequestBody.create(MediaType.parse(CONTENT_TYPE), data));
            Request request = requestBuilder.build();
            Call call = mCallFactory.newCall(request);
            Response response = call.execute();
            // The response is closed once the code is read; its body is never consumed.
            int code = response.code();
            response.close();
            return code;
        }
        catch (Throwable e)
        {
            // Any failure is logged, the extra params are dropped, and 0, which is not an HTTP
            // status code, is returned.
            LOG.e(e);
            clearParams();
        }
        return 0;
    }

    public String postForBody(String topic, String urls, byte[] body) throws Exception
    {

        // Declared outside the try so the catch can still report a URL, the original one if the
        // rewrite did not finish.
        String url_https = urls;
        try
        {
            url_https = HttpsUrlRewriter.rewriteToHttps(urls);
            OkHttpClient mCallFactory = new OkHttpClient();
            Request.Builder requestBuilder = new Request.Builder().url(url_https);
            requestBuilder.addHeader("Content-Type", CONTENT_TYPE);

            final byte[] data = buildBody(topic, body);

            requestBuilder.post(RequestBody.create(MediaType.parse(CONTENT_TYPE), data));
            Request request = requestBuilder.build();
            Call call = mCallFactory.newCall(request);
            Response response = call.execute();
            int code = response.code();
            // Only 200 yields a body; other codes are reported for the pflog endpoint and fall
            // through to return null.
            if (code == HttpURLConnection.HTTP_OK)
            {
                return response.body().string();
            }
            else
            {
                // 埋点逻辑 statcode失败
                if (!StringUtil.isEmptyNull(url_https) && url_https.contains("log_agent/pflog?user_id="))
                {
                    NetworkErrorReporter.getInstance().reportNetError(url_https, null, code);
                }
            }
        }
        catch (IOException e)
        {
            // Only IOException is caught here; other exceptions reach the caller, as the throws
            // clause allows.
            LOG.e(e);
            // 埋点逻辑 找不到主机（ConnectException） 超时（SocketTimeoutException）
            if (!StringUtil.isEmptyNull(url_https) && url_https.contains("log_agent/pflog?user_id="))
            {
                NetworkErrorReporter.getInstance().reportNetError(url_https, e, 0);
            }
            return null;
        }
        return null;
    }

    private void clearParams()
    {
        params.clear();
    }

    private byte[] buildBody(String topic, byte[] body) throws IOException
    {
        // With one param a=1, no commonParams and topic t, the text is a=1&topic=t&messageMD5=
        // followed by 32 hex digits.
        StringBuilder sb = new StringBuilder();
        Set<String> ps = params.keySet();
        for (String key : ps)
        {
            sb.append(key).append("=").append(params.get(key)).append("&");
        }

        if (!StringUtil.isEmpty(commonParams))
        {
            sb.append(commonParams).append("&");
        }

        // The MD5 covers the payload bytes only, not the text placed before them.
        sb.append(TOPIC_KEY).append("=").append(topic).append("&").append(MD5_KEY).append("=").append(calcMD5(body));
        return encodeRequest(sb.toString(), body);
    }

    private String calcMD5(byte[] inString) throws IOException
    {
        String digest;
        byte[] byteDigest;
        try
        {
            MessageDigest messagedigest = MessageDigest.getInstance("MD5");
            messagedigest.update(inString);
            byteDigest = messagedigest.digest();

        }
        catch (NoSuchAlgorithmException nsae)
        {
            throw new IOException("Can't find algorithm of MD5!");
        }

        // Each of the 16 digest bytes becomes two hex digits, giving a 32-character lowercase
        // string.
        StringBuffer buffer = new StringBuffer();
        int size = byteDigest.length;
        for (int i = 0; i < size; i++)
        {
            buffer.append(byte2HexS(byteDigest[i]));
        }
        digest = buffer.toString();
        return digest;
    }

    private String byte2HexS(byte b)
    {
        // Masking with 0xFF makes negative bytes positive, so -1 gives ff rather than ffffffff; a
        // single digit such as a is padded to 0a.
        String stmp = Integer.toHexString(b & 0xFF);
        if (stmp.length() < 2)
        {
            for (int i = 0; i < 2 - stmp.length(); i++)
            {
                stmp = "0" + stmp;
            }
        }
        return stmp;
    }

    private byte[] encodeRequest(String message, byte[] body) throws IOException
    {
        // getBytes() uses the platform default charset, so the length prefix counts encoded bytes,
        // not characters.
        byte[] msg = message.getBytes();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Frame layout: text length, text, payload length, payload.
        bos.write(intToBytes(msg.length));
        bos.write(msg);
        bos.write(intToBytes(body.length));
        bos.write(body);
        return bos.toByteArray();
    }

    /**
     * Writes x big-endian, most significant byte first: 300 is 0x0000012C and becomes 0, 0, 1, 44.
     */
    public static byte[] intToBytes(int x)
    {
        byte[] result = new byte[4];
        result[0] = (byte) (x >>> 24);
        result[1] = (byte) (x >>> 16);
        result[2] = (byte) (x >>> 8);
        result[3] = (byte) (x);
        return result;
    }

    static String randomKey()
    {
        StringBuffer sb = new StringBuffer();
        // Builds 11 characters, i running from 1 to 11, from the clock; remainders 1 and 2 of
        // (millis + i) % 3 pick an uppercase or lowercase ASCII letter from (millis + i) % 26.
        for (int i = 1; i < 12; i++)
        {
            long currentMillis = i + System.currentTimeMillis();
            long value = currentMillis % 3;
            if (value == 0)
            {
                sb.append((char) currentMillis % 9);
            }
            else if (value == 1)
            {
                sb.append((char) (currentMillis % 26 + 65));
            }
            else
            {
                sb.append((char) (currentMillis % 26 + 97));
            }
        }
        return sb.toString();
    }
}
