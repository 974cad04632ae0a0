package com.weldavel.game321sdk.googlepay;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Queued requests for the order and payment servers; callbacks run on an OkHttp thread.
 */
public class BillingHttpUtil {

    /**
     * Total attempts of a retried POST, the first one included.
     */
    private static final int MAX_TRIES = 3;

    private static final OkHttpClient client = new OkHttpClient();

    public static void sendOkHttpGetRequest(String url, Callback callback) {
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(callback);
    }

    /**
     * A failed attempt (no HTTP response at all) is sent again, up to MAX_TRIES in total; only the
     * last failure reaches onFailure. The first HTTP response, whatever its status, goes to
     * onResponse.
     */
    public static void sendRetryOkHttpPostRequest(String url, RequestBody body, final Callback callback) {
        Request request = new Request.Builder().url(url).post(body).build();
        client.newCall(request).enqueue(new Callback() {
            private int tries = 1;

            @Override
            public void onFailure(Call call, IOException e) {
                if (tries < MAX_TRIES && !call.isCanceled()) {
                    tries++;
                    call.clone().enqueue(this);
                } else {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(call, response);
            }
        });
    }
}
