/*
 * Robolectric tests that drive LoginActivity against the in-process StubServer, which
 * StubServerRule starts, points API_URL at and pairs with a fixed ANDROID_ID. Each test builds the
 * activity from an intent, either directly through open or through fromMain, which first runs
 * MainActivity so it fetches and stores the panel's app info for a chosen device id. The tests
 * then click views and use waitFor, which runs the main looper, until a toast or a started intent
 * shows up. Retrofit callbacks are posted to that looper, so no result arrives without it. Results
 * are checked through the toasts, the started intents and the values PreferenceHelper reads back.
 */
package com.welvonor.vu.player.player.parent.apps;

import static com.welvonor.vu.player.player.StubServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.welvonor.vu.player.player.MainActivity;
import com.welvonor.vu.player.player.R;
import com.welvonor.vu.player.player.StubServerRule;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;
import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;

import common.AppConstants;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Extra key under which the tests pass the list of portal bases to try.
     */
    private static final String PORTALS = "com.vupurple.player.EXTRA_PORTALS_JSON";
    /**
     * Toasts are compared word for word, so any change to these texts in the activity must also be
     * made here.
     */
    private static final String ERROR = "Erro ao logar, verifique os dados.";
    private static final String RELOADED = "Dados recarregados com sucesso.";

    /**
     * A new server is started and API_URL is re-pointed before every test, so a test that changes
     * API_URL (as reload does) affects no other test.
     */
    @Rule
    public StubServerRule stub = new StubServerRule();

    @Test
    public void emptyFieldAsksForUserAndPasswordAndSendsNothing() throws Exception {
        // Portal list holds the working base, and both fields start empty.
        LoginActivity login = open(List.of(stub.base()), false);
        login.findViewById(R.id.hax_login).performClick();
        assertEquals("Informe usu\u00e1rio e senha.", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        EditText password = login.findViewById(R.id.hax_password);
        ((EditText) login.findViewById(R.id.hax_username)).setText("active");
        // The Done action on the password field is expected to take the same check as the button:
        // one field filled still gets the same toast, no loading view, no request.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("Informe usu\u00e1rio e senha.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.hax_loading_container).getVisibility());
        assertTrue(password.isEnabled());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginKeepsTheActiveBaseSavesItAndRecordsItWithThePanel() throws Exception {
        // MainActivity stored the panel's app info, whose DNS list holds the only working base.
        Intent intent = fromMain("login-device").putStringArrayListExtra(PORTALS, list(deadBase()));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.hax_username)).setText("active");
        ((EditText) login.findViewById(R.id.hax_password)).setText("active123");
        login.findViewById(R.id.hax_login).performClick();
        // next blocks until the activity starts something, because the login reply comes back
        // asynchronously.
        Intent main = next(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        assertTrue(login.isFinishing());
        // The saved server is the working base from the app info, not the refused one passed in
        // the intent.
        assertEquals(stub.base(), prefs().getServerUrl());
        assertEquals("active", prefs().getUsername());
        assertEquals("active123", prefs().getPassword());
        assertEquals("xc", prefs().getLoginType());
        assertEquals("5500000000000", prefs().getServerModel().getSupport());

        // Prefilled; the panel's next reply carries the recorded login, so reloading logs in at once.
        LoginActivity again = open(List.of(), false);
        assertEquals("active", ((EditText) again.findViewById(R.id.hax_username)).getText().toString());
        assertEquals("active123", ((EditText) again.findViewById(R.id.hax_password)).getText().toString());
        View reload = again.findViewById(R.id.btn_reload);
        reload.performClick();
        // If reload finishes before the panel has the login recorded, it only shows RELOADED and
        // starts nothing. The toast is then cleared and reload clicked again until an activity
        // starts or 15 s pass.
        assertTrue(waitFor(() -> {
            if (RELOADED.equals(ShadowToast.getTextOfLatestToast())) { // the record had not arrived yet
                ShadowToast.reset();
                reload.performClick();
            }
            return shadowOf(again).getNextStartedActivity() != null;
        }));
        AppInfoModel.UrlModel portal = prefs().getAppInfo().getResult().get(0);
        assertEquals(stub.base().substring(0, stub.base().length() - 1), portal.getDns_id());
        assertEquals("active", portal.getUsername());
        assertEquals("active123", portal.getPassword());
    }

    @Test
    public void aServerGivenAsHostAndPortLogsInOverHttp() throws Exception {
        LoginActivity login = open(List.of(stub.base().substring(7, stub.base().length() - 1)), false);
        ((EditText) login.findViewById(R.id.hax_username)).setText("active");
        ((EditText) login.findViewById(R.id.hax_password)).setText("active123");
        login.findViewById(R.id.hax_login).performClick();
        assertEquals(MainActivity.class.getName(), next(login).getComponent().getClassName());
        assertEquals(stub.base(), prefs().getServerUrl());
    }

    @Test
    public void everyBaseRefusingOrADisabledAccountGivesTheErrorAndSavesNothing() throws Exception {
        // The refused base comes first, so each attempt must also get past a connection failure
        // before the working server answers.
        LoginActivity login = open(List.of(deadBase(), stub.base()), false);
        for (String[] account : new String[][]{{"active", "wrong"}, {"disabled", "disabled123"}}) {
            ShadowToast.reset();
            ((EditText) login.findViewById(R.id.hax_username)).setText(account[0]);
            ((EditText) login.findViewById(R.id.hax_password)).setText(account[1]);
            login.findViewById(R.id.hax_login).performClick();
            // Each failure must end in the error toast and leave the button enabled for another
            // try.
            assertTrue(waitFor(() -> ERROR.equals(ShadowToast.getTextOfLatestToast())));
            assertTrue(login.findViewById(R.id.hax_login).isEnabled());
        }
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed login leaves no username or server in the preferences.
        assertNull(prefs().getUsername());
        assertNull(prefs().getServerUrl());
    }

    @Test
    public void reloadSavesTheAppInfoAndAnEmptyReplyGivesTheError() throws Exception {
        // The device id decides which app info the stub server returns.
        device("reload-device");
        LoginActivity login = open(List.of(), false);
        View reload = login.findViewById(R.id.btn_reload);
        reload.performClick();
        // The button stays disabled while the request is running, which stops a second request
        // being sent.
        assertFalse(reload.isEnabled());
        assertTrue(waitFor(() -> RELOADED.equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(reload.isEnabled());
        assertEquals("5500000000000", prefs().getAppInfo().getSupport());
        assertNull(shadowOf(login).getNextStartedActivity());

        AppConstants.API_URL = stub.base() + "portal.php"; // answers 200 without "data"
        reload.performClick();
        assertTrue(waitFor(() -> "Erro ao recarregar dados. Tente novamente.".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(reload.isEnabled());
        assertEquals(View.GONE, login.findViewById(R.id.hax_loading_container).getVisibility());
    }

    @Test
    public void whatsAppButtonFollowsTheStoredAppInfoAndOpensTheSupportDialog() throws Exception {
        // With no stored app info, the support number is unknown and the WhatsApp button is
        // hidden.
        assertEquals(View.GONE, open(List.of(), false).findViewById(R.id.btn_whatsapp).getVisibility());
        // Going through MainActivity stores app info that carries the support number, which makes
        // the button visible.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, fromMain("support-device")).setup().get();
        View button = login.findViewById(R.id.btn_whatsapp);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Shows are committed asynchronously; executing them makes the fragment findable by its
        // tag now.
        login.getSupportFragmentManager().executePendingTransactions();
        Dialog dialog = ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("whatsapp_dialog")).getDialog();
        assertEquals("Suporte pelo WhatsApp", text(dialog, R.id.txt_support));
        assertEquals("5500000000000", text(dialog, R.id.txt_phone));
        dialog.findViewById(R.id.btn_open_whatsapp).performClick();
        Intent chat = shadowOf(login).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The chat link is the wa.me address followed by the stored support number.
        assertEquals("https://wa.me/5500000000000", chat.getDataString());
    }

    @Test
    public void macLineShowsTheMacDerivedFromTheDeviceId() {
        // The MAC the stand-in panel lists for StubServerRule.DEVICE_ID.
        assertEquals("MAC: 0E:49:BF:B5:6F:39", text(open(List.of(), false), R.id.str_mac_address));
    }

    @Test
    public void expiredNoticeShowsTheStoredDataAndItsUpdateReloadsFromThePanel() throws Exception {
        // The panel gives this device an expired account: MainActivity stores it and passes is_expired.
        Intent intent = fromMain("expired-device");
        // MainActivity itself sets is_expired for this device's account, so the test does not set
        // it.
        assertTrue(intent.getBooleanExtra("is_expired", false));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        // Lets the notice that onCreate queued be attached before it is looked up.
        login.getSupportFragmentManager().executePendingTransactions();
        DialogFragment notice = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("fragment_playlist_expired");
        Dialog dialog = notice.getDialog();
        // The expected text uses the same pattern, default locale and default zone as
        // formatExpDate, which is given exp_date times 1000, so the test passes in any time zone.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(new Date(1577836800000L)), text(dialog, R.id.txt_expire_date));
        assertEquals("expired", text(dialog, R.id.txt_user));
        assertEquals("5500000000000", text(dialog, R.id.txt_whatsapp_number_right));
        ShadowToast.reset();
        dialog.findViewById(R.id.btn_update).performClick();
        // The reloaded app info still carries the expired account, whose login the server refuses.
        assertTrue(waitFor(() -> ERROR.equals(ShadowToast.getTextOfLatestToast())));
        // Pressing update closes the notice even though the login that follows fails.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("fragment_playlist_expired"));
    }

    private static PreferenceHelper prefs() {
        return new PreferenceHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Builds the launch intent by hand with empty "url" and "words" extras, for cases that need no
     * app info from MainActivity.
     */
    private LoginActivity open(List<String> portals, boolean expired) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putStringArrayListExtra(PORTALS, new ArrayList<>(portals))
                .putExtra("url", "").putExtra("words", "{}").putExtra("is_expired", expired);
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    /** The intent MainActivity starts LoginActivity with for that device. */
    private Intent fromMain(String deviceId) throws InterruptedException {
        // The device id must be set before MainActivity starts, because it asks the panel for that
        // device's data.
        device(deviceId);
        Intent intent = next(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * The one-element array lets the lambda keep the intent it received. getNextStartedActivity
     * removes the intent it returns, so calling it a second time would give the next one.
     */
    private static Intent next(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        assertTrue(waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null));
        return started[0];
    }

    private static void device(String id) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * Binds a free loopback port and then releases it when the try block ends. Connections to the
     * returned base are refused unless something else takes that port.
     */
    private static String deadBase() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    private static ArrayList<String> list(String url) {
        return new ArrayList<>(List.of(url));
    }

    /**
     * Reads a TextView's text from either a dialog or an activity, because views inside dialogs
     * are not part of the activity's layout.
     */
    private static String text(Object root, int id) {
        View view = root instanceof Dialog ? ((Dialog) root).findViewById(id) : ((Activity) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
