package com.welvonor.vu.player.player.parent.apps;

import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.welvonor.vu.player.player.R;
import com.welvonor.vu.player.player.mod.xc.model.LoginModel;
import com.welvonor.vu.player.player.mod.xc.model.LoginResponse;
import com.welvonor.vu.player.player.mod.xc.model.MovieModel;
import com.welvonor.vu.player.player.parent.helper.ImageLoaderHelper;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;
import com.welvonor.vu.player.player.parent.parentmodel.CategoryModel;
import com.welvonor.vu.player.player.parent.parentmodel.EPGChannel;
import com.welvonor.vu.player.player.parent.parentmodel.WordModels;

import F1.ApiService;
import data.ApiServiceFactory;
import data.DatabaseManager;
import utils.AppUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Base of the screens: the stored background, and the loaders that fill DatabaseManager from an
 * Xtream server, an M3U playlist or a Stalker portal. Each loader runs on a worker thread and ends
 * in doNextTask(success) on the UI thread, unless setStop(true) has been called on this screen.
 */
public class BaseActivity extends AppCompatActivity {
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .build();
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w-]+)=\"([^\"]*)\"");

    private volatile boolean stop;

    /**
     * Called on the UI thread when a loader ends; subclasses override it.
     */
    public void doNextTask(boolean success) {
    }

    /**
     * true keeps this screen's loads from reporting, both running ones and any started later.
     */
    public void setStop(boolean stop) {
        this.stop = stop;
    }

    /**
     * Applies the stored background URL to the screen, with the bundled gradient as fallback.
     */
    public void applyDynamicImages() {
        View root = findViewById(android.R.id.content);
        if (root != null) {
            ImageLoaderHelper.loadBackground(this, root, new PreferenceHelper(this).getBackgroundUrl(),
                    R.drawable.background_gradient);
        }
    }

    /**
     * Logs in to the Xtream server at url with the stored username and password, then loads it.
     */
    public void goToLogin(String url, WordModels words) {
        load(() -> loadXtream(url));
    }

    /**
     * Takes username and password from the query of url and stores them, then does as goToLogin.
     */
    public void goToXUILogin(String url, WordModels words) {
        load(() -> {
            Uri uri = Uri.parse(url);
            PreferenceHelper prefs = new PreferenceHelper(this);
            prefs.setUsername(uri.getQueryParameter("username"));
            prefs.setPassword(uri.getQueryParameter("password"));
            return loadXtream(url);
        });
    }

    /**
     * Downloads the M3U playlist at url and stores its channels, movies and series.
     */
    public void reloadM3UData(String url, WordModels words) {
        load(() -> {
            try (okhttp3.Response response = HTTP.newCall(new Request.Builder().url(url).build()).execute()) {
                return response.isSuccessful() && response.body() != null && saveM3U(response.body().string());
            }
        });
    }

    /**
     * Stalker portal login at url (its portal.php) with the device's MAC: handshake, then the
     * profile, which is stored when its status is 0.
     */
    public void mac_login(String url, String token) {
        load(() -> {
            String cookie = "mac=" + URLEncoder.encode(AppUtils.getMacAddress(this), "UTF-8")
                    + "; stb_lang=en; timezone=UTC";
            JSONObject handshake = portalJs(url + "?type=stb&action=handshake&token=" + (token == null ? "" : token)
                    + "&JsHttpRequest=1-xml", cookie, null);
            if (handshake == null) return false;
            JSONObject profile = portalJs(url + "?type=stb&action=get_profile&JsHttpRequest=1-xml", cookie,
                    handshake.getString("token"));
            if (profile == null || profile.optInt("status", -1) != 0) return false;
            new PreferenceHelper(this).setPortalProfile(profile.toString());
            return true;
        });
    }

    /**
     * Runs task on a worker thread and reports its result; an exception counts as a failure.
     * It leaves the stop flag as it is.
     */
    private void load(Callable<Boolean> task) {
        new Thread(() -> {
            boolean success;
            try {
                success = task.call();
            } catch (Exception e) {
                success = false;
            }
            report(success);
        }).start();
    }

    /**
     * Calls doNextTask(success) on the UI thread unless the load was stopped.
     */
    private void report(boolean success) {
        runOnUiThread(() -> {
            if (!stop) {
                doNextTask(success);
            }
        });
    }

    /**
     * Logs in at scheme://host[:port]/ of url (the account must be Active), stores user info and
     * server model, then fetches the category lists and streams and saves them all.
     */
    private boolean loadXtream(String url) throws IOException {
        PreferenceHelper prefs = new PreferenceHelper(this);
        String username = prefs.getUsername();
        String password = prefs.getPassword();
        ApiService api = ApiServiceFactory.create(baseOf(url));
        LoginResponse login = fetch(api.login(username, password));
        LoginModel user = login.getUser_info();
        if (user == null || !"Active".equalsIgnoreCase(user.getStatus())) return false;
        prefs.setUserInfo(user);
        prefs.setServerModel(login.getServerModel());
        DatabaseManager.getInstance().save(
                fetch(api.getLiveCategories(username, password)),
                fetch(api.getVodCategories(username, password)),
                fetch(api.getSeriesCategories(username, password)),
                fetch(api.getLiveStreams(username, password)),
                fetch(api.getVodStreams(username, password)),
                fetch(api.getSeries(username, password)));
        return true;
    }

    /**
     * The body of a successful call; anything else throws.
     */
    private static <T> T fetch(Call<T> call) throws IOException {
        Response<T> response = call.execute();
        if (!response.isSuccessful() || response.body() == null) {
            throw new IOException("HTTP " + response.code());
        }
        return response.body();
    }

    private static String baseOf(String url) {
        Uri uri = Uri.parse(url.contains("://") ? url : "http://" + url); // a bare host:port gets http
        if (uri.getHost() == null) throw new IllegalArgumentException("no host: " + url);
        String scheme = uri.getScheme() == null ? "http" : uri.getScheme();
        return scheme + "://" + uri.getHost() + (uri.getPort() != -1 ? ":" + uri.getPort() : "") + "/";
    }

    /**
     * The "js" object of a portal reply, or null when js is not an object.
     */
    private static JSONObject portalJs(String url, String cookie, String token) throws Exception {
        Request.Builder request = new Request.Builder().url(url).header("Cookie", cookie);
        if (token != null) request.header("Authorization", "Bearer " + token);
        try (okhttp3.Response response = HTTP.newCall(request.build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP " + response.code());
            return new JSONObject(response.body().string()).optJSONObject("js");
        }
    }

    /**
     * Parses the playlist: each #EXTINF line (attributes tvg-name, tvg-logo, group-title; the name
     * after the last comma outside quotes) describes the next non-# line, its URL. URLs with
     * "/movie/" are movies, "/series/" series, the rest live channels; each kind's group-titles
     * become its categories. Saves them all; false when there is no entry.
     */
    private static boolean saveM3U(String text) {
        List<EPGChannel> channels = new ArrayList<>();
        List<MovieModel> movies = new ArrayList<>();
        List<MovieModel> series = new ArrayList<>();
        Set<String> liveGroups = new LinkedHashSet<>();
        Set<String> vodGroups = new LinkedHashSet<>();
        Set<String> seriesGroups = new LinkedHashSet<>();
        String info = null;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.startsWith("#EXTINF")) {
                info = line;
                continue;
            }
            if (line.isEmpty() || line.startsWith("#") || info == null) continue;
            Map<String, String> attributes = new HashMap<>();
            Matcher matcher = ATTRIBUTE.matcher(info);
            while (matcher.find()) {
                attributes.put(matcher.group(1), matcher.group(2));
            }
            String name = displayName(info);
            if (name.isEmpty()) name = attributes.getOrDefault("tvg-name", "");
            String group = attributes.get("group-title");
            String logo = attributes.get("tvg-logo");
            if (line.contains("/movie/") || line.contains("/series/")) {
                boolean movie = line.contains("/movie/");
                MovieModel model = new MovieModel();
                model.setName(name);
                model.setStream_icon(logo);
                model.setCategory_name(group);
                model.setUrl(line);
                (movie ? movies : series).add(model);
                if (group != null && !group.isEmpty()) (movie ? vodGroups : seriesGroups).add(group);
            } else {
                EPGChannel channel = new EPGChannel();
                channel.setName(name);
                channel.setStream_icon(logo);
                channel.setCategory_name(group);
                channel.setUrl(line);
                channels.add(channel);
                if (group != null && !group.isEmpty()) liveGroups.add(group);
            }
            info = null;
        }
        if (channels.isEmpty() && movies.isEmpty() && series.isEmpty()) return false;
        DatabaseManager.getInstance().save(categories(liveGroups), categories(vodGroups), categories(seriesGroups),
                channels, movies, series);
        return true;
    }

    /**
     * The text after the last comma outside quotes, trimmed; "" when there is none.
     */
    private static String displayName(String info) {
        int comma = -1;
        boolean quoted = false;
        for (int i = 0; i < info.length(); i++) {
            char c = info.charAt(i);
            if (c == '"') quoted = !quoted;
            else if (c == ',' && !quoted) comma = i;
        }
        return comma < 0 ? "" : info.substring(comma + 1).trim();
    }

    private static List<CategoryModel> categories(Set<String> groups) {
        List<CategoryModel> categories = new ArrayList<>();
        for (String group : groups) {
            categories.add(new CategoryModel(group, group));
        }
        return categories;
    }
}
