package com.androidnetworking;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.StringRequestListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the Fast Android Networking library, which no registry here serves. It holds only
 * the calls this app makes: a GET built from a URL, path and query parameters and headers, sent
 * through the caller's OkHttpClient, its answer handed to the listener on the main thread.
 */
public final class AndroidNetworking {

    private AndroidNetworking() {
    }

    public static GetRequest get(String url) {
        return new GetRequest(url);
    }

    public static final class GetRequest {
        private String url;
        private final Request.Builder request = new Request.Builder();
        private final List<String> query = new ArrayList<>(); // key, value, key, value, ...
        private OkHttpClient client = null;

        GetRequest(String url) {
            this.url = url;
        }

        /** Fills a {key} placeholder of the URL; a URL without one stays as it is. */
        public GetRequest addPathParameter(String key, String value) {
            url = url.replace("{" + key + "}", value);
            return this;
        }

        public GetRequest addQueryParameter(String key, String value) {
            query.add(key);
            query.add(value);
            return this;
        }

        public GetRequest addHeaders(String key, String value) {
            request.addHeader(key, value);
            return this;
        }

        public GetRequest setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        /** Requests run as they come; the priority is kept by nothing. */
        public GetRequest setPriority(Priority priority) {
            return this;
        }

        public GetRequest setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        public GetRequest build() {
            HttpUrl.Builder full = HttpUrl.get(url).newBuilder();
            for (int i = 0; i < query.size(); i += 2) full.addQueryParameter(query.get(i), query.get(i + 1));
            request.url(full.build());
            if (client == null) client = new OkHttpClient();
            return this;
        }

        public void getAsString(final StringRequestListener listener) {
            final Handler main = new Handler(Looper.getMainLooper());
            client.newCall(request.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    final ANError error = new ANError(e.toString());
                    main.post(() -> listener.onError(error));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String body = response.body().string();
                    final int code = response.code();
                    if (response.isSuccessful()) main.post(() -> listener.onResponse(body));
                    else main.post(() -> listener.onError(new ANError("HTTP " + code)));
                }
            });
        }
    }
}
