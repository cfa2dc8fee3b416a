/*
 * Tests the xc home screen under Robolectric by booting the app the real way. Each test starts
 * MainActivity against a StubServer, which is either the rule's server or one built from edited
 * stub data. It waits until MainActivity starts the home activity and then builds that activity
 * from the captured intent. Helpers run the main looper, click list items after laying them out,
 * find dialogs by fragment tag, send activity results back and check the started intents and the
 * "app_preferences" store. AppConstants.API_URL, the DatabaseManager singleton and preferences are
 * shared across tests, so tearDown stops the extra server and empties any injected favourites.
 */
package com.welvonor.vu.player.player.mod.p006xc.activities;

import static com.welvonor.vu.player.player.StubServerRule.waitFor;
import static android.view.KeyEvent.*;
import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.widget.TextView;

import androidx.fragment.app.*;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.*;
import com.welvonor.vu.player.player.MainActivity;
import com.welvonor.vu.player.player.R;
import com.welvonor.vu.player.player.StubServerRule;
import com.welvonor.vu.player.player.mod.xc.model.LoginModel;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;
import com.welvonor.vu.player.player.parent.parentmodel.CategoryModel;

import common.AppConstants;
import data.DatabaseManager;

import java.lang.reflect.Field;
import java.nio.file.*;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class XCHomeActivityTest {
    /**
     * Before each test this rule starts the default stub server, points API_URL at it and sets the
     * device id.
     */
    @Rule public StubServerRule rule = new StubServerRule();
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * This is the server created by serve(). A test creates at most one, and tearDown stops it.
     */
    private StubServer other;
    /**
     * This holds DatabaseManager's own private list, reached by reflection. The singleton outlives
     * the test, so tearDown must clear the list or the favourites would leak into later tests.
     */
    private List<Object> favourites;

    @After
    public void tearDown() {
        if (other != null) other.stop();
        if (favourites != null) favourites.clear();
    }

    /** The app's start (panel, auto-login, load) against server, then the home screen it opens. */
    private XCHomeActivity start(StubServer server) throws Exception {
        // API_URL is set again because a server from serve() listens on a different port from the
        // rule's server.
        AppConstants.API_URL = server.baseUrl() + "api/app";
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The one-element array lets the lambda keep the intent it found. waitFor runs the looper
        // until MainActivity starts something, giving up after 15 s.
        Intent[] next = {null};
        assertTrue(waitFor(() -> (next[0] = shadowOf(main).getNextStartedActivity()) != null));
        return again(next[0]);
    }

    /** A stand-in server on stub-data.json changed by edit. */
    private StubServer serve(Consumer<JsonObject> edit) throws Exception {
        // The default data is read afresh on every call, so one test's edits never reach another.
        // The edited copy is written to a temporary file.
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(StubServer.DEFAULT_DATA))).getAsJsonObject();
        edit.accept(data);
        // Port 0 lets the system pick a free port. The server is stored in `other` so tearDown can
        // stop it.
        return other = StubServer.start(0, Files.writeString(tmp.newFile().toPath(), data.toString()).toString());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View item(RecyclerView list, int position) {
        // Scrolling and then idling makes the list lay out that position. Without this,
        // findViewHolderForAdapterPosition returns null for an off-screen row and the `.itemView`
        // access throws.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static Intent next(Activity a, Class<?> expected) {
        // getNextStartedActivity consumes the intent, so two calls in a row check two successive
        // starts. If nothing was started, the `getComponent()` call throws.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static Fragment dialog(XCHomeActivity a, String tag) {
        // Idling first commits pending fragment transactions. The method returns null when no
        // fragment has the tag.
        idle();
        return a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View dialogView(XCHomeActivity a, String tag, int id) {
        return ((DialogFragment) dialog(a, tag)).requireDialog().findViewById(id);
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and this is the same file the app's preferences use.
        return getApplication().getSharedPreferences("app_preferences", 0);
    }

    private static String pref(String key) {
        return prefs().getString(key, null);
    }

    /** The home screen opened (again) by intent. */
    private static XCHomeActivity again(Intent intent) {
        // Tests pass null here to build a second, independent home screen on the data that is
        // already loaded.
        return Robolectric.buildActivity(XCHomeActivity.class, intent).setup().get();
    }

    /** Presses key; focused, if given, must then hold the focus. */
    private static void key(Activity a, int key, View focused) {
        // Only ACTION_DOWN is sent, so the screen must react on key down.
        a.dispatchKeyEvent(new KeyEvent(ACTION_DOWN, key));
        idle();
        assertTrue(focused == null || focused.hasFocus());
    }

    private static void result(Activity a, Intent request, String type) {
        // The result comes back as RESULT_OK with a "type" extra. The tests use that extra to say
        // which screen returned ("live", "movie" or "Setting").
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("type", type));
    }

    /** Nothing in the app records favourites, so loaded channels go straight into DatabaseManager's list. */
    private void addFavourites(int count) throws Exception {
        Field field = DatabaseManager.class.getDeclaredField("favoriteChannels");
        field.setAccessible(true);
        favourites = (List<Object>) field.get(DatabaseManager.getInstance());
        // This is every loaded channel (category all_id, empty query). The i % 3 cycle adds
        // channels 0, 1, 2, 0, … so 12 favourites repeat the first three channels four times. The
        // list needs at least three channels.
        List<?> channels = DatabaseManager.getInstance().getChannels(new CategoryModel("all_id", "All"), "", false, 0);
        for (int i = 0; i < count; i++) favourites.add(channels.get(i % 3));
    }

    @Test
    public void menuOpensSectionsSearchAndDialogs() throws Exception {
        XCHomeActivity a = start(rule.server);
        // The menu labels are expected in this order. Only the first four entries open a screen;
        // index 4 and index 5 open dialogs.
        String[] names = {"TV ao Vivo", "Filmes", "Séries", "Buscar", "Trocar playlist", "Sair"};
        Class<?>[] opened = {XCLiveActivity.class, XCMovieActivity.class, XCSeriesActivity.class, XCSearchActivity.class};
        assertEquals(6, a.recycler_home.getAdapter().getItemCount());
        for (int i = 0; i < 6; i++) assertEquals(names[i], text(item(a.recycler_home, i).findViewById(R.id.txt_name)));
        for (int i = 0; i < 4; i++) {
            item(a.recycler_home, i).performClick();
            // Live must receive category_pos -1. For the other three screens the value must be 0
            // or absent, because getIntExtra returns its default of 0 when the extra is missing.
            assertEquals(i == 0 ? -1 : 0, next(a, opened[i]).getIntExtra("category_pos", 0));
        }
        item(a.recycler_home, 5).performClick();
        assertEquals("Sair", text(dialogView(a, "fragment_exit", R.id.txt_title)));
        item(a.recycler_home, 4).performClick();
        dialogView(a, "fragment_clear_all", R.id.btn_yes).performClick();
        // The concatenation is "" only when both values are empty strings, since cleared-to-null
        // values would give "nullnull".
        assertEquals("", pref("username") + pref("server_url"));
        assertNotEquals(0, next(a, MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertTrue(a.isFinishing());
    }

    @Test
    public void emptyDatabaseGivesToastsAndHidesTheRows() throws Exception {
        XCHomeActivity a = start(serve(d -> {
            // Emptying these five arrays shrinks the menu from six entries to four.
            for (String k : new String[]{"live_streams", "vod_categories", "vod_streams", "series_categories", "series"}) d.add(k, new JsonArray());
        }));
        assertEquals(4, a.recycler_home.getAdapter().getItemCount());
        item(a.recycler_home, 0).performClick();
        assertEquals("Nenhum canal encontrado", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
        // GONE is 8, INVISIBLE is 4 and VISIBLE is 0. The bitwise AND equals 8 only if all three
        // views have bit 8 set, that is, only if every one of them is GONE.
        assertEquals(View.GONE, a.recycler_movie.getVisibility() & a.txt_last_movie.getVisibility() & a.recycler_channels.getVisibility());
        assertEquals("", text(a.txt_name));
    }

    /** The newest movie leads; the adult one is left out; a category that matches nothing gives "All". */
    @Test
    public void lastAddedRowIsNewestTwentyWithoutAdult() throws Exception {
        XCHomeActivity a = start(serve(d -> {
            JsonArray movies = d.getAsJsonArray("vod_streams");
            // Item 2 gets the largest "added" value. The copies top out at 1690000000 + 24 * 1000
            // = 1690024000, which is less than 1700000000, so item 2 comes first.
            movies.get(2).getAsJsonObject().addProperty("added", 1700000000);
            for (int i = 1; i <= 24; i++) {
                JsonObject m = movies.get(1).getAsJsonObject().deepCopy();
                m.addProperty("name", "Movie " + i);
                m.addProperty("added", 1690000000 + i * 1000);
                // Copy 24 is the newest copy. It is placed in category 99, which matches no loaded
                // category.
                m.addProperty("category_id", i == 24 ? "99" : "20");
                movies.add(m);
            }
        }));
        assertEquals(20, a.homeMovies.size());
        assertEquals("New Movie", a.homeMovies.get(0).getName());
        // The row is cut at 20 entries: the newest movie, then copies 24 down to 6 (25 - i for i =
        // 1 to 19). Copies 1 to 5 fall off the end.
        for (int i = 1; i < 20; i++) assertEquals("Movie " + (25 - i), a.homeMovies.get(i).getName());
        item(a.recycler_movie, 0).performClick();
        Bundle info = next(a, XCMovieInfoActivity.class).getExtras();
        assertEquals("New Movie 2002 Movies", info.getString("name") + " " + info.getString("stream_id") + " " + info.getString("category_name"));
        item(a.recycler_movie, 1).performClick();
        // Copy 24's category id matches nothing, so the info screen receives the name "All".
        assertEquals("All", next(a, XCMovieInfoActivity.class).getStringExtra("category_name"));
    }

    @Test
    public void lastMovieShowsItsVodInfoAndBlanksWhenItFails() throws Exception {
        XCHomeActivity a = start(rule.server);
        assertEquals("New Movie", text(a.txt_name));
        assertTrue(waitFor(() -> text(a.txt_description).equals("The newest movie.")));
        // Year, duration and genre come from the server's vod info, which is fetched after the
        // screen opens, hence the waits.
        assertEquals("-  2023 02:05:00 -  Action", text(a.txt_year) + " " + text(a.txt_duration) + " " + text(a.txt_genre));
        assertTrue(waitFor(() -> a.image_movie.getDrawable() != null));
        // With the server stopped, the "movie" result makes the screen fetch the info again, and
        // that fetch fails.
        rule.server.stop();
        a.btn_setting.performClick();
        result(a, next(a, XCSettingActivity.class), "movie");
        assertTrue(waitFor(() -> text(a.txt_description).isEmpty()));
        // Only the name is left, which shows that year, duration and genre were all cleared to
        // empty.
        assertEquals("New Movie", text(a.txt_name) + text(a.txt_year) + text(a.txt_duration) + text(a.txt_genre));
    }

    @Test
    public void favouritesShowNineAndOpenLiveThere() throws Exception {
        XCHomeActivity a = start(rule.server);
        assertEquals(View.GONE, a.recycler_channels.getVisibility());
        item(a.recycler_home, 0).performClick();
        Intent live = next(a, XCLiveActivity.class);
        // The favourites are added while the live screen counts as open, so they are seen only
        // once its "live" result refreshes the row.
        addFavourites(12);
        result(a, live, "live");
        assertEquals(View.VISIBLE, a.recycler_channels.getVisibility());
        // Twelve favourites are loaded but the row shows only nine.
        assertEquals(9, a.recycler_channels.getAdapter().getItemCount());
        item(a.recycler_channels, 4).performClick();
        Intent intent = next(a, XCLiveActivity.class);
        assertEquals("2 4", intent.getIntExtra("category_pos", -1) + " " + intent.getIntExtra("channel_pos", -1));
    }

    /** The live categories are gone meanwhile, as after a reload; the settings result rebuilds the menu. */
    @Test
    public void accountSettingsAndReloadButtons() throws Exception {
        XCHomeActivity a = start(rule.server);
        a.btn_account.performClick();
        assertEquals("Usuário: active", text(dialogView(a, "fragment_account", R.id.txt_username)));
        Fragment account = dialog(a, "fragment_account");
        // A second press on the same button closes the account dialog.
        a.btn_account.performClick();
        idle();
        assertFalse(account.isAdded());
        a.btn_setting.performClick();
        Intent settings = next(a, XCSettingActivity.class);
        DatabaseManager db = DatabaseManager.getInstance();
        // This rewrite keeps the VOD and series categories and the movies but empties the live
        // categories, the same as a reload that finds no live data.
        db.save(new ArrayList<>(), db.getVodCategories(), db.getSeriesCategories(), new ArrayList<>(),
                db.getMovies(new CategoryModel("all_id", "All"), "", false, 0), new ArrayList<>());
        result(a, settings, "Setting");
        // With no live categories, "TV ao Vivo" drops out and the menu goes from six entries to
        // five, with "Filmes" first.
        assertEquals(5, a.recycler_home.getAdapter().getItemCount());
        assertEquals("Filmes", text(item(a.recycler_home, 0).findViewById(R.id.txt_name)));
        // A nonzero value is stored first so the test can see that reload resets it to 0.
        prefs().edit().putLong("last_update", 5L).commit();
        a.btn_reload.performClick();
        assertEquals(0L, prefs().getLong("last_update", -1));
        next(a, MainActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void clockFollowsTheSystemTimeFormat() throws Exception {
        ContentResolver resolver = getApplication().getContentResolver();
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "24");
        XCHomeActivity a = start(rule.server);
        // With TIME_12_24 set to "24", the clock shows HH:mm with no suffix.
        assertTrue(text(a.txt_time).matches("\\d\\d:\\d\\d"));
        Settings.System.putString(resolver, Settings.System.TIME_12_24, "12");
        // Advancing ten seconds of looper time gives the clock's timer a chance to redraw in the
        // new format.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(text(a.txt_time).matches("\\d\\d:\\d\\d \\S+"));
        // A destroyed screen's clock stops.
        XCHomeActivity gone = Robolectric.buildActivity(XCHomeActivity.class).setup().destroy().get();
        // The text is cleared after destroy. If the timer were still running, it would write a
        // time back into the view within ten seconds.
        gone.txt_time.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("", text(gone.txt_time));
    }

    /** The stand-in refuses expired accounts, so for the expired dialog the stored date is made to pass. */
    @Test
    public void expiryWarningOnceAndExpiredDialog() throws Exception {
        // This is the current time in seconds plus 90000 (25 hours), so the account is valid but
        // close to expiry.
        long tomorrow = System.currentTimeMillis() / 1000 + 90000;
        XCHomeActivity a = start(serve(d -> d.getAsJsonArray("accounts").get(0).getAsJsonObject().addProperty("exp_date", tomorrow)));
        assertNotNull(dialog(a, "fragment_expiration_warning"));
        // A second home screen on the same data shows no warning, because the warning appears only
        // once.
        assertNull(dialog(again(null), "fragment_expiration_warning"));
        // An exp_date in the past is stored directly, because the login that loaded the data
        // needed a valid one.
        new PreferenceHelper(getApplication()).setUserInfo(new Gson().fromJson("{\"exp_date\":1577836800}", LoginModel.class));
        XCHomeActivity b = again(null);
        dialogView(b, "fragment_playlist_expired", R.id.btn_update).performClick();
        assertEquals(0L, prefs().getLong("last_update", -1));
        next(b, MainActivity.class);
        XCHomeActivity c = again(null);
        dialogView(c, "fragment_playlist_expired", R.id.btn_login).performClick();
        // Login clears username, password and server_url to empty strings and removes user_info
        // entirely.
        assertEquals("", pref("username") + pref("password") + pref("server_url"));
        assertNull(pref("user_info"));
        assertNotEquals(0, next(c, MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void backTogglesExitAndDpadMovesFocus() throws Exception {
        // The leanback feature is set before the app starts, so the activity sees itself running
        // on a TV device.
        shadowOf(getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        XCHomeActivity a = start(rule.server);
        // The first Back opens the exit dialog and the second Back closes it.
        key(a, KEYCODE_BACK, null);
        assertNotNull(dialog(a, "fragment_exit"));
        key(a, KEYCODE_BACK, null);
        assertNull(dialog(a, "fragment_exit"));
        a.recycler_movie.requestFocus();
        // D-pad up moves focus from the movie row to the menu, and from the menu to the settings
        // button.
        key(a, KEYCODE_DPAD_UP, a.recycler_home);
        key(a, KEYCODE_DPAD_UP, a.btn_setting);
        addFavourites(9);
        // The nine favourites go in before b is built, so b shows the channels row between the
        // buttons and the menu.
        XCHomeActivity b = again(null);
        b.recycler_home.requestFocus();
        key(b, KEYCODE_DPAD_UP, b.recycler_channels);
        // From the channels row, up goes to the account button and down comes back to the row.
        // Left from item 3 goes to settings, and down from item 6 goes to the menu.
        item(b.recycler_channels, 1).requestFocus();
        key(b, KEYCODE_DPAD_UP, b.btn_account);
        key(b, KEYCODE_DPAD_DOWN, b.recycler_channels);
        item(b.recycler_channels, 3).requestFocus();
        key(b, KEYCODE_DPAD_LEFT, b.btn_setting);
        item(b.recycler_channels, 6).requestFocus();
        key(b, KEYCODE_DPAD_DOWN, b.recycler_home);
    }
}
