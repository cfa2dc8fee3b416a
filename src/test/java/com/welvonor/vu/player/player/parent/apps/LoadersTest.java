/*
 * Tests MainActivity.loadingData once for each saved server type: xc, xc with credentials in the
 * URL, m3u and portal. save() points API_URL at a closed port so the panel request fails. It also
 * stores app info listing one portal of the given URL and type, plus the server URL and
 * credentials, and empties DatabaseManager. The loader then runs against the rule's stub server.
 * next() waits for the screen MainActivity opens. The tests then check stored counts, category
 * filters, preferences and, for failures, the toast and a move to LoginActivity.
 */
package com.welvonor.vu.player.player.parent.apps;

import static com.welvonor.vu.player.player.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.google.gson.Gson;
import com.welvonor.vu.player.player.MainActivity;
import com.welvonor.vu.player.player.StubServerRule;
import com.welvonor.vu.player.player.mod.p006xc.activities.XCHomeActivity;
import com.welvonor.vu.player.player.mod.xc.model.MovieModel;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;
import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;
import com.welvonor.vu.player.player.parent.parentmodel.CategoryModel;
import com.welvonor.vu.player.player.stalker.activities.StalkerHomeActivity;

import common.AppConstants;
import data.DatabaseManager;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * MainActivity.loadingData with each kind of saved server: the panel is out of reach, so the app
 * takes the app info it saved (one portal) and the saved server, and runs the loader against the
 * stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadersTest {
    @Rule
    public StubServerRule rule = new StubServerRule();
    /**
     * This PreferenceHelper wraps the same preferences the app reads.
     */
    private final PreferenceHelper prefs = new PreferenceHelper(RuntimeEnvironment.getApplication());

    private MainActivity start(String url, String type, String username, String password) throws Exception {
        save(url, type, username, password);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void save(String url, String type, String username, String password) throws Exception {
        // Because the panel port is closed, the app falls back to the app info and server saved
        // below.
        AppConstants.API_URL = closedBase() + "api/app";
        // The url and type are placed into the JSON text unescaped.
        prefs.setAppInfo(new Gson().fromJson("{\"result\":[{\"url\":\"" + url + "\",\"type\":\"" + type + "\"}]}",
                AppInfoModel.class));
        prefs.setServerUrl(url);
        prefs.setUsername(username);
        prefs.setPassword(password);
        // All six lists are emptied so the counts checked afterwards come only from this load.
        DatabaseManager.getInstance().save(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    /** The class name of the screen the activity starts next. */
    private static String next(Activity activity) throws InterruptedException {
        // peekNextStartedActivity leaves the intent in place, so the wait can poll. The
        // getNextStartedActivity call that follows then consumes it.
        assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static String closedBase() throws Exception {
        // Port 0 binds a free port, and try-with-resources releases it before returning. The URL
        // therefore names a port with nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private static void assertCounts(int channels, int movies, int series) {
        DatabaseManager db = DatabaseManager.getInstance();
        // The counts are compared in the order channels, movies, series.
        assertEquals(Arrays.asList(channels, movies, series),
                Arrays.asList(db.countChannels(), db.countMovies(), db.countSeries()));
    }

    private static List<String> names(List<MovieModel> movies) {
        List<String> names = new ArrayList<>();
        for (MovieModel movie : movies) names.add(movie.getName());
        return names;
    }

    private static List<String> ids(List<CategoryModel> categories) {
        List<String> ids = new ArrayList<>();
        for (CategoryModel category : categories) ids.add(category.getId());
        return ids;
    }

    @Test
    public void xtreamLoadOpensHomeWithTheServersStreams() throws Exception {
        assertEquals(XCHomeActivity.class.getName(), next(start(rule.base(), "xc", "active", "active123")));
        assertCounts(3, 3, 2);
        assertEquals("Active", prefs.getUserInfo().getStatus());
        // This value comes from the server data as stored by the load.
        assertEquals("5500000000000", prefs.getServerModel().getSupport());

        DatabaseManager db = DatabaseManager.getInstance();
        // Xtream categories match by id; sort 1 puts the newest "added" first.
        CategoryModel movies = new CategoryModel("20", "another name");
        // The category name is ignored here; xc matching uses the id "20". With sort 0 the old
        // movie comes first.
        assertEquals(Arrays.asList("Old Movie", "New Movie"), names(db.getMovies(movies, null, false, 0)));
        assertEquals(Arrays.asList("New Movie", "Old Movie"), names(db.getMovies(movies, null, false, 1)));
        // With all_id and sort 1, every movie is included, the adult one among them, newest first.
        assertEquals(Arrays.asList("Adult Movie", "New Movie", "Old Movie"),
                names(db.getMovies(new CategoryModel("all_id", "All"), "", false, 1)));

        AppConstants.loadVodCategories(null, RuntimeEnvironment.getApplication());
        // The filter list always starts with the three fixed ids, followed by the server's
        // categories. Category 21 is both listed here and recorded as excluded.
        assertEquals(Arrays.asList("all_id", "resume_id", "fav_id", "20", "21"), ids(PurpleApp.vod_categories_filter));
        assertEquals(Collections.singleton("21"), AppConstants.excludedVodIds);
        // Passing "10" leaves it out of the live filter list, so only the fixed ids and 11 remain.
        AppConstants.loadLiveCategories(Collections.singletonList("10"), RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("all_id", "resume_id", "fav_id", "11"), ids(PurpleApp.live_categories_filter));
    }

    @Test
    public void xuiLoadTakesTheCredentialsFromTheUrl() throws Exception {
        // The username and password are parsed from the query string and saved, replacing the null
        // credentials.
        String url = rule.base() + "get.php?username=active&password=active123";
        assertEquals(XCHomeActivity.class.getName(), next(start(url, "xc", null, null)));
        assertEquals(Arrays.asList("active", "active123"), Arrays.asList(prefs.getUsername(), prefs.getPassword()));
        assertCounts(3, 3, 2);
    }

    @Test
    public void m3uLoadSplitsByUrlAndMatchesCategoriesByName() throws Exception {
        String url = rule.base() + "get.php?username=active&password=active123&type=m3u_plus";
        assertEquals(XCHomeActivity.class.getName(), next(start(url, "m3u", null, null)));
        assertEquals("m3u", prefs.getLoginType());
        assertCounts(3, 3, 2);

        DatabaseManager db = DatabaseManager.getInstance();
        CategoryModel movies = new CategoryModel("20", "MOVIES");
        // m3u categories match by name when the flag is true. The same category with the flag
        // false matches by id and finds nothing.
        assertEquals(Arrays.asList("Old Movie", "New Movie"), names(db.getMovies(movies, null, true, 0)));
        assertEquals(0, db.getMovies(movies, null, false, 0).size());
        // The id "x" is not used; the channel is found only by the name "sports".
        assertEquals(1, db.getChannels(new CategoryModel("x", "sports"), "", true, 0).size());
    }

    /** The stored Stalker profile; the app only writes it. */
    private static String portalProfile() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app_preferences", 0)
                .getString("portal_profile", null);
    }

    @Test
    public void stalkerLoadStoresTheProfile() throws Exception {
        // A portal load opens the Stalker home screen and stores a profile that contains the
        // portal's name.
        assertEquals(StalkerHomeActivity.class.getName(), next(start(rule.base(), "portal", null, null)));
        assertTrue(portalProfile().contains("\"name\":\"Stalker Test\""));
    }

    @Test
    public void failedLoadsShowTheToastAndOpenLogin() throws Exception {
        // The cases are: a wrong password, a disabled account, a server with nothing listening,
        // and a portal for a device the server does not know.
        String[][] cases = {
                {rule.base(), "xc", "active", "wrong"},
                {rule.base(), "xc", "disabled", "disabled123"},
                {closedBase(), "xc", "active", "active123"},
                {rule.base(), "portal", null, null},
        };
        for (String[] c : cases) {
            if (c[1].equals("portal")) {
                // The portal case comes last, so changing the device id here leaves the rule's id
                // in place for the three xc cases.
                Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                        Settings.Secure.ANDROID_ID, "unregistered-device");
            }
            ShadowToast.reset();
            // The message names the failing case by username and URL.
            assertEquals(c[2] + "@" + c[0], LoginActivity.class.getName(), next(start(c[0], c[1], c[2], c[3])));
            assertEquals("Playlist não está funcionando", ShadowToast.getTextOfLatestToast());
        }
        // None of the failed loads, including the portal one, stores a profile.
        assertNull(portalProfile());
    }

    @Test
    public void stoppedLoadDoesNotReport() throws Exception {
        save(rule.base(), "xc", "active", "active123");
        // The panel holds the request until it closes, so the load starts only when the test runs
        // the main looper; it runs it task by task up to the one where loadingData starts the load.
        ServerSocket panel = new ServerSocket(0);
        // The socket is bound but never accepts. The panel request therefore hangs until the
        // socket is closed, which keeps the load from starting before the loop below.
        AppConstants.API_URL = "http://127.0.0.1:" + panel.getLocalPort() + "/api/app";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Closing the socket makes the panel request fail, so the app falls back to the saved
        // server.
        panel.close();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Login type "xc" is stored when loadingData starts the load, so the loop stops at that
        // point. While the looper is idle it sleeps to let the background threads post, and it
        // gives up after 1000 rounds.
        for (int i = 0; i < 1000 && !"xc".equals(prefs.getLoginType()); i++) {
            if (looper.isIdle()) Thread.sleep(20); else looper.runOneTask();
        }
        // Back is pressed while the load is still running, which sends the app to LoginActivity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(LoginActivity.class.getName(), next(activity));
        // The load goes on to the end: its data is saved and its thread has ended.
        assertTrue(waitFor(() -> DatabaseManager.getInstance().countMovies() == 3 && !loaderRunning()));
        // Tasks the finished loader posted are run here. None of them may start a screen or show a
        // toast.
        looper.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private static boolean loaderRunning() {
        // The loader counts as running while any thread has a frame in BaseActivity.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(BaseActivity.class.getName())) return true;
            }
        }
        return false;
    }
}
