package com.weldavel.game321sdk.utils;

import com.google.gson.Gson;
import com.weldavel.game321sdk.bean.ErrorInfo;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Error reports to the error-report setting.
 */
public class ExceptionUtil {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Posts the report as JSON and forgets it: the outcome is not reported, and nothing is sent
     * while no error-report address is known.
     */
    public static void sendExceptionData(ErrorInfo errorInfo) {
        String url = NgamesUtil.getErrorUrl();
        if (url == null || url.length() == 0 || errorInfo == null) {
            return;
        }
        String json = new Gson().toJson(errorInfo);
        Request request;
        try {
            request = new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build();
        } catch (IllegalArgumentException e) {
            // Not an http(s) address.
            e.printStackTrace();
            return;
        }
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                response.close();
            }
        });
    }
}
