/*
 * Fetches one GlideUrl over OkHttp as an InputStream for the image pipeline: fetchStream runs a
 * blocking request with the url's headers and picks a stream wrapper from the Content-Encoding
 * header. The response body and the stream are kept in fields so cleanup can close both after the
 * caller has read the data.
 */
package com.torbedor.iReader.cache;

import android.text.TextUtils;

import com.android.internal.util.Predicate;
import com.torbedor.iReader.cache.glide.Priority;
import com.torbedor.iReader.cache.glide.load.data.DataFetcher;
import com.torbedor.iReader.cache.glide.load.model.GlideUrl;
import com.torbedor.iReader.cache.glide.util.ContentLengthInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpDataFetcher implements DataFetcher {
  /**
   * Injected by OkHttpModelLoader, which passes one client shared across fetchers.
   */
  private final OkHttpClient client;
  private final GlideUrl url;
  private InputStream stream;
  private ResponseBody responseBody;

  @Override public Object loadData(Priority priority) throws Exception {
    return fetchStream(priority);
  }

  public OkHttpDataFetcher(OkHttpClient client, GlideUrl url) {
    this.client = client;
    this.url = url;
    if (Boolean.FALSE) {
      System.out.println(Predicate.class);
    }
  }

  public InputStream fetchStream(Priority priority) throws Exception {
    Request.Builder requestBuilder = new Request.Builder().url(url.toStringUrl());
    for (Map.Entry<String, String> headerEntry : url.getHeaders().entrySet()) {
      requestBuilder.addHeader(headerEntry.getKey(), headerEntry.getValue());
    }
    Request request = requestBuilder.build();
    // execute() blocks until the response headers arrive, so this must not run on the main thread.
    Response response = client.newCall(request).execute();
    // The body is stored before the status check, so cleanup can still close it after a failed
    // request throws below.
    responseBody = response.body();
    // Any status outside 200 to 299 becomes an IOException carrying the code.
    if (!response.isSuccessful()) {
      throw new IOException("Request failed with code: " + response.code());
    }
    // With no encoding, the stream is wrapped with the declared length, which OkHttp gives as -1
    // when it is unknown.
    if (TextUtils.isEmpty(response.header("Content-Encoding"))) {
      long contentLength = responseBody.contentLength();
      stream = ContentLengthInputStream.obtain(responseBody.byteStream(), contentLength);
    }
    else if ("gzip".equalsIgnoreCase(response.header("Content-Encoding"))){
      // A gzip body is decompressed here before the decoder reads it.
      stream = new GZIPInputStream(responseBody.byteStream());
    }
    else {
      stream = responseBody.byteStream();
    }
    return stream;
  }

  /**
   * The stream is closed before the body it reads from; either may be null if fetchStream failed
   * early.
   */
  @Override public void cleanup() {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
        // Ignored
      }
    }
    if (responseBody != null) {
      responseBody.close();
    }
  }

  @Override public String getId() {
    // Uses the url's cache key as the fetch identity.
    return url.getCacheKey();
  }

 /**
  * No-op, so an in-flight execute call runs until it completes or fails.
  */
 @Override
  public void cancel() {
    // Do nothing.
  }

}
