/*
 * Robolectric tests of MainActivity's startup path: it asks a panel for this device's entry, then
 * logs into the portal and opens XCHomeActivity, opens LoginActivity with the portals, or shows a
 * network error. Each test serves canned data from the panel rule or a second StubServer, or
 * points AppConstants.API_URL at a dead address, then waits through StubServerRule.waitFor for the
 * next screen.
 */
package com.welvonor.vu.player.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import com.welvonor.vu.player.player.mod.p006xc.activities.XCHomeActivity;
import com.welvonor.vu.player.player.parent.apps.LoginActivity;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;
import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;
import com.welvonor.vu.player.player.parent.parentmodel.WordModels;

import common.AppConstants;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
    private static final String PORTALS = "com.vupurple.player.EXTRA_PORTALS_JSON";

    @Rule
    public StubServerRule panel = new StubServerRule();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The second stub server started by panelWithPortal; stopOther stops it after each test so it
     * does not outlive the test.
     */
    private StubServer other;

    @After
    public void stopOther() {
        if (other != null) {
            other.stop();
        }
    }

    /** Starts a panel whose default entry has one portal at dns ("{base}": its own) with these credentials. */
    private String panelWithPortal(String dns, String username, String password) throws Exception {
        // The data has an empty devices map and a default entry with one xc portal, plus an
        // 'expired' account with a fixed exp_date.
        File data = tmp.newFile("data.json");
        // Single quotes keep the literal readable, and replace turns them into JSON double quotes,
        // so dns, username and password must not contain quotes.
        Files.writeString(data.toPath(), ("{'panel': {'devices': {}, 'default': {'expiredDate': '2099-12-31', 'result': [{'url': '" + dns + "',"
                + " 'type': 'xc', 'dns_id': '" + dns + "', 'username': '" + username + "', 'password': '" + password + "'}]}},"
                + " 'accounts': [{'username': 'expired', 'password': 'expired123', 'status': 'Active', 'exp_date': 1577836800}],"
                + " 'server_info': {}}").replace('\'', '"'));
        // Port 0 lets the system pick a free port; API_URL then targets this server's panel
        // endpoint, and its base is returned so tests can compare portal URLs.
        other = StubServer.start(0, data.getPath());
        AppConstants.API_URL = other.baseUrl() + "api/app";
        return other.baseUrl();
    }

    /** The screen the activity starts next, waiting until it starts one. */
    private static Intent next(MainActivity activity) throws Exception {
        // A one-element array lets the lambda hand back the intent it polled;
        // getNextStartedActivity removes each intent it returns, so the intent is read only once.
        Intent[] started = new Intent[1];
        assertTrue(StubServerRule.waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return started[0];
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void panelReplyLogsInSavesThePrefsAndOpensHome() throws Exception {
        // With the rule's panel, auto-login succeeds as 'active', so the prefs hold the portal,
        // credentials, xc login type and exp_date, and the app info sits both in prefs and
        // Base64-encoded in the stored file.
        MainActivity activity = launch();
        assertEquals(XCHomeActivity.class.getName(), next(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        PreferenceHelper prefs = new PreferenceHelper(app);
        assertEquals(panel.base(), prefs.getServerUrl());
        assertEquals("active", prefs.getUsername());
        assertEquals("active123", prefs.getPassword());
        assertEquals("xc", prefs.getLoginType());
        assertEquals(Long.valueOf(4102444800L), prefs.getUserInfo().getExp_date());
        assertNotNull(prefs.getServerModel());
        // The panel answered this device's entry, found by the MAC the request carried.
        assertEquals(AppUtils.getMacAddress(app), prefs.getAppInfo().getMac_address());
        assertEquals("482915", prefs.getAppInfo().getDevice_key());
        assertEquals(panel.base() + "img/logo.png", prefs.getLogoUrl());
        assertTrue(new String(Base64.decode(AppUtils.readStoredAppInfo(), Base64.DEFAULT)).contains("\"482915\""));
    }

    @Test
    public void deadPanelUsesTheStoredAppInfoFile() throws Exception {
        // Binding and then closing a socket gives a local port with nothing listening on it, so
        // the panel request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            AppConstants.API_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/api/app";
        }
        // init must run before saveAppInfo, which does nothing while the application context is
        // unset.
        AppUtils.init(app);
        AppUtils.saveAppInfo(new Gson().fromJson("{\"expiredDate\": \"2099-12-31\","
                + " \"result\": [{\"url\": \"http://stored.example/\", \"type\": \"xc\"}]}", AppInfoModel.class));
        // With the panel unreachable, startup falls back to the stored file and hands its single
        // portal URL to LoginActivity.
        Intent login = next(launch());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(List.of("http://stored.example/"), login.getStringArrayListExtra(PORTALS));
    }

    @Test
    public void nothingStoredRetriesTwiceThenShowsNetworkError() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        // A server that answers 503 to every request counts how many requests MainActivity makes
        // before it gives up.
        HttpServer dead = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dead.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        dead.start();
        try {
            AppConstants.API_URL = "http://127.0.0.1:" + dead.getAddress().getPort() + "/api/app";
            MainActivity activity = launch();
            assertTrue(StubServerRule.waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
            assertEquals("Network Error! Please check your internet connection!", ShadowToast.getTextOfLatestToast());
            // One request plus two retries; after the error toast, no screen is opened.
            assertEquals(3, requests.get());
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            dead.stop(0);
        }
    }

    @Test
    public void wrongPortalPasswordOpensLoginWithThePortalsAndWords() throws Exception {
        // A wrong portal password makes the login fail, so LoginActivity gets the portal list, an
        // empty url, the default words and is_expired false, and no account is stored.
        String base = panelWithPortal("{base}", "expired", "wrong");
        Intent login = next(launch());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(List.of(base), login.getStringArrayListExtra(PORTALS));
        assertEquals("", login.getStringExtra("url"));
        assertEquals(new WordModels().getExit(), new Gson().fromJson(login.getStringExtra("words"), WordModels.class).getExit());
        assertFalse(login.getBooleanExtra("is_expired", true));
        assertNull(new PreferenceHelper(app).getUserInfo());
    }

    @Test
    public void aPortalGivenAsHostAndPortLogsInOverHttp() throws Exception {
        panelWithPortal(panel.base().substring(7, panel.base().length() - 1), "active", "active123");
        assertEquals(XCHomeActivity.class.getName(), next(launch()).getComponent().getClassName());
        assertEquals(panel.base(), new PreferenceHelper(app).getServerUrl());
    }

    @Test
    public void expiredAccountOpensLoginMarkedExpired() throws Exception {
        // Correct credentials for an account the stub reports as expired open LoginActivity with
        // is_expired true, yet the username is still saved.
        panelWithPortal("{base}", "expired", "expired123");
        Intent login = next(launch());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("is_expired", false));
        assertEquals("expired", new PreferenceHelper(app).getUsername());
    }

    @Test
    public void backWhileLoadingOpensLoginWithThePortal() throws Exception {
        MainActivity activity = launch();
        // Waits until the panel reply has set currentUrlModel while the loading GIF is showing;
        // Back at that point must open LoginActivity with that portal's URL.
        assertTrue(StubServerRule.waitFor(() -> activity.currentUrlModel != null));
        assertEquals(View.VISIBLE, activity.image_gif.getVisibility());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(panel.base(), login.getStringExtra("url"));
    }

    @Test
    public void backBeforeThePanelAnswersOpensOnlyLogin() throws Exception {
        MainActivity activity = launch();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The panel reply, auto-login and load go on for longer than this; none opens a screen.
        long end = System.currentTimeMillis() + 5000;
        // waitFor serves only as a five-second pause here, and its result is ignored because the
        // condition turns true only at the deadline.
        StubServerRule.waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The second read being null shows that nothing was started after LoginActivity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** MainActivity run under another package name. */
    public static class ForeignMainActivity extends MainActivity {
        @Override
        public String getPackageName() {
            // Any name other than the app's own, as AppAuth.verify compares, so the activity's
            // package check fails.
            return "com.other.player";
        }
    }

    @Test
    public void aForeignPackageEndsAtOnce() {
        // Only create runs; the activity must already be finishing, before preferenceHelper has
        // been set.
        MainActivity activity = Robolectric.buildActivity(ForeignMainActivity.class).create().get();
        assertTrue(activity.isFinishing());
        assertNull(activity.preferenceHelper);
    }
}
