/*
 * Holds two OkHttp interceptors that work with the RequestInfo a request carries as its tag. The
 * application interceptor repeats the whole call on IOException, and the network interceptor
 * writes what each network response reported onto that RequestInfo. Requests without a RequestInfo
 * tag get one attempt and nothing recorded.
 */
package com.torbedor.net;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/** The interceptors that HttpUtils puts on its client, and the observer a request hangs on its RequestInfo. */
public final class HttpInterceptors {

    private HttpInterceptors() {
    }

    /** Told when a request's headers go out and when the response's headers come in. */
    public interface RequestObserver {
        void onRequest(Request request);

        void onResponse(Response response);
    }

    /** Tries a failing call again, up to the request's maxRetry attempts in all. */
    public static class AppInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            Object tag = request.tag();
            // For example, maxRetry 3 gives up to three calls to proceed, and maxRetry 0 or below
            // still gives one.
            int attempts = tag instanceof RequestInfo ? Math.max(((RequestInfo) tag).maxRetry, 1) : 1;
            IOException last = null;
            for (int i = 0; i < attempts; i++) {
                if (chain.call().isCanceled()) {
                    break;
                }
                try {
                    return chain.proceed(request);
                } catch (IOException e) {
                    last = e;
                    if (tag instanceof RequestInfo) {
                        ((RequestInfo) tag).reset();
                    }
                }
            }
            // A call that was canceled before any attempt ends here with an IOException naming the
            // cancel; otherwise the last failure is rethrown. Exceptions that are not IOException
            // are not caught and leave the loop at once.
            throw last != null ? last : new IOException("Canceled");
        }
    }

    /** Records the status, size and host of each network response on the request's RequestInfo. */
    public static class NetworkInterceptor implements Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            Object tag = chain.request().tag();
            if (tag instanceof RequestInfo) {
                RequestInfo info = (RequestInfo) tag;
                // This runs for every network request, so after a redirect the values left are
                // those of the last hop.
                info.httpStatus = response.code();
                info.host = chain.request().url().host();
                if (response.body() != null) {
                    info.contentLength = response.body().contentLength();
                }
            }
            return response;
        }
    }
}
