package data;

import F1.ApiService;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit ApiService for a server; all services share one HTTP client.
 */
public final class ApiServiceFactory {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private ApiServiceFactory() {
    }

    /**
     * url is the server base; a missing trailing '/' is added. Callbacks of enqueued calls run on
     * the main thread, where the screens update their views.
     */
    public static ApiService create(String url) {
        String base = url.endsWith("/") ? url : url + "/";
        return new Retrofit.Builder().baseUrl(base)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .client(CLIENT).callbackExecutor(new Handler(Looper.getMainLooper())::post).build().create(ApiService.class);
    }
}
