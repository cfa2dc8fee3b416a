// Stand-in for the panel request: POSTs a JSON body with OkHttp and hands the JSON reply (or null) to the
// listener on the UI thread. The listener may be set after getResponse, so it is read at delivery time.
package com.welvonor.vu.player.player.parent.remote;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class GetDataRequest {

    /**
     * jsonObject is null after any failure, and requestCode is the value given to the constructor,
     * so one listener can tell several requests apart.
     */
    public interface ResponseListener {
        void OnGetResponseResult(JSONObject jsonObject, int requestCode);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client shared by every instance and built lazily, so its connection pool and threads are
     * reused across requests.
     */
    private static OkHttpClient client;

    private final int requestCode;
    /**
     * volatile because it may be set on one thread and read on the main thread in deliver.
     */
    private volatile ResponseListener listener;

    public GetDataRequest(Context ctx, int requestCode) {
        this.requestCode = requestCode;
    }

    public void setOnGetResponseListener(ResponseListener listener) {
        this.listener = listener;
    }

    /**
     * synchronized so two first calls from different threads cannot build two clients; timeouts
     * are 10 s to connect and 15 s to read or write.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .build();
        }
        return client;
    }

    public void getResponse(JSONObject params, String url) {
        Request request;
        try {
            // A null params is sent as the empty object "{}".
            String body = params == null ? "{}" : params.toString();
            // Request.Builder.url throws IllegalArgumentException for a malformed or non-HTTP URL
            // such as "", which lands in the catch and yields null.
            request = new Request.Builder().url(url).post(RequestBody.create(JSON, body)).build();
        } catch (Exception e) {
            // Even this early failure goes through deliver, so the listener never runs inside
            // getResponse itself.
            deliver(null);
            return;
        }
        client().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                JSONObject result = null;
                try (ResponseBody body = response.body()) {
                    // A non-2xx status such as 404 gives null without parsing the body.
                    if (response.isSuccessful() && body != null) {
                        // A body that is not a JSON object, such as an array or HTML, throws
                        // JSONException, which is swallowed, leaving null.
                        result = new JSONObject(body.string());
                    }
                } catch (Exception ignored) {
                }
                deliver(result);
            }
        });
    }

    private void deliver(final JSONObject result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Reads the volatile field once so the null check and the call use the same
                // listener.
                ResponseListener l = listener;
                if (l != null) {
                    l.OnGetResponseResult(result, requestCode);
                }
            }
        });
    }
}
