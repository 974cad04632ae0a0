package com.weldavel.game321sdk.googlepay;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Queued form POSTs; the callback runs on an OkHttp thread.
 */
public class HttpUtil {

    private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * body is sent as it is, so it must already be URL-encoded.
     */
    public static void post(String url, String body, Callback callback) {
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(FORM, body == null ? "" : body))
                .build();
        client.newCall(request).enqueue(callback);
    }
}
