package com.welvonor.vu.player.player.parent.apps;

import F1.ApiService;

import common.AppConstants;

import utils.AppUtils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.welvonor.vu.player.player.MainActivity;
import com.welvonor.vu.player.player.R;
import com.welvonor.vu.player.player.mod.xc.model.LoginModel;
import com.welvonor.vu.player.player.mod.xc.model.LoginResponse;
import com.welvonor.vu.player.player.mod.xc.model.ServerModel;
import com.welvonor.vu.player.player.parent.dialogfragment.PlaylistExpiredDialogFragment;
import com.welvonor.vu.player.player.parent.dialogfragment.WhatsAppDialogFragment;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;
import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;
import com.welvonor.vu.player.player.parent.remote.GetDataRequest;
import com.welvonor.vu.player.player.parent.utils.Security;
import com.welvonor.vu.player.player.parent.utils.SimpleCrypto;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Tela de login Xtream.
 */
public class LoginActivity extends AppCompatActivity implements PlaylistExpiredDialogFragment.PlaylistExpiredListener{

    /**
     * View references are filled in onCreate, and helpers that run later null-check most of them,
     * so a layout without a given view still works.
     */
    private EditText etUsername, etPassword;
    private Button btnLogin, btnWhatsApp;
    private ImageButton btnReload;
    private ProgressBar loading;
    private PreferenceHelper prefs;
    private TextView macText;
    private View loadingContainer, spacerWhatsApp, spacerReload;
    private LinearLayout containerButtons;

    /**
     * Starts empty and is replaced by the intent's string-list extra in onCreate; it stays a
     * non-null list even when the extra is absent.
     */
    private ArrayList<String> portalsList = new ArrayList<>();

    // Estado do WhatsApp
    private boolean showWhatsAppButton = false;
    /**
     * Filled from AppInfoModel at startup, then from the ServerModel returned by a successful
     * login, and passed to the support dialog.
     */
    private String supportPhone = "";
    private String txtSupport = "";

    // OkHttp client com timeouts curtos
    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .build();
    /**
     * Upper bound on authentication threads: for example, 6 candidates run on 4 threads while 2
     * candidates use only 2.
     */
    private static final int MAX_DNS_WORKERS = 4;

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.setFullscreen(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        AppUtils.setFullscreen(this);

        // Every findViewById call must come after setContentView, or it returns null.
        etUsername = findViewById(R.id.hax_username);
        etPassword = findViewById(R.id.hax_password);
        btnLogin = findViewById(R.id.hax_login);
        btnWhatsApp = findViewById(R.id.btn_whatsapp);
        btnReload = findViewById(R.id.btn_reload);
        spacerWhatsApp = findViewById(R.id.spacer_whatsapp);
        spacerReload = findViewById(R.id.spacer_reload);
        containerButtons = findViewById(R.id.container_buttons);
        loading = findViewById(R.id.hax_loading);
        loadingContainer = findViewById(R.id.hax_loading_container);
        macText = findViewById(R.id.str_mac_address);
        prefs = new PreferenceHelper(this);

        // Listener do botão WhatsApp
        if (btnWhatsApp != null) {
            btnWhatsApp.setOnClickListener(v -> showWhatsAppDialog());
        }

        // Listener do botão Recarregar
        if (btnReload != null) {
            btnReload.setOnClickListener(v -> reloadDataFromServer());
        }

        // Recebe EXTRA_PORTALS_JSON (opcional)
        try {
            // A missing extra yields null and is replaced by an empty list; any throwable while
            // reading the intent leaves the initial empty list in place.
            portalsList = getIntent().getStringArrayListExtra("com.vupurple.player.EXTRA_PORTALS_JSON");
            if (portalsList == null) portalsList = new ArrayList<>();
        } catch (Throwable ignore) {
        }

        // Pré-carrega últimas credenciais (se houver)
        String savedUser = prefs.getUsername();
        String savedPass = prefs.getPassword();
        // Fields are only pre-filled when a non-empty value was saved, so the layout's own text is
        // otherwise kept.
        if (!TextUtils.isEmpty(savedUser)) etUsername.setText(savedUser);
        if (!TextUtils.isEmpty(savedPass)) etPassword.setText(savedPass);

        // Monta lista de DNS para tentativas (pref + portais + DNS do AppInfo)
        List<String> ordered = buildOrderedCandidates(prefs.getServerUrl(), portalsList);

        // Mostra dialog de Playlist Expirada se necessário
        if (getIntent().getBooleanExtra("is_expired", false)) {
            // Runs only when the caller set is_expired; the dialog itself returns silently if no
            // saved expiry date exists.
            showPlaylistExpiredDialog();
        }

        // Ações
        final ArrayList<String> candidates = new ArrayList<>(ordered);
        // The candidate list is captured once here, so DNS entries saved later by a reload are not
        // part of a manual login until the activity is recreated.
        btnLogin.setOnClickListener(v -> doLogin(candidates));

        // Enter no campo de senha → login
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            // Only the IME Done action triggers login; returning false for other actions lets the
            // keyboard handle them normally.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                doLogin(candidates);
                return true;
            }
            return false;
        });

        com.welvonor.vu.player.player.parent.helper.ImageLoaderHelper.prewarm(this);
        
        // Verifica se deve mostrar botão WhatsApp
        checkWhatsAppFromAppInfo();
        // The saved AppInfoModel decides the first visibility of the support button; a successful
        // login may later change it from the server response.
        updateWhatsAppButtonVisibility();
        
        // Exibe o MAC address
        displayMacAddress();
    }

    /**
     * Verifica se deve mostrar o botão WhatsApp baseado no AppInfoModel salvo.
     */
    private void checkWhatsAppFromAppInfo() {
        // Any failure while reading or parsing the saved app info hides the support button rather
        // than crashing onCreate.
        try {
            AppInfoModel info = prefs.getAppInfo();
            if (info != null && info.isButton_whatsapp()) {
                showWhatsAppButton = true;
                supportPhone = info.getSupport();
                txtSupport = info.getTxt_support();
            } else {
                showWhatsAppButton = false;
            }
        } catch (Exception e) {
            showWhatsAppButton = false;
        }
    }

    // Exibe o MAC address
    private void displayMacAddress() {
        // The version "1.5" and type "android" are the same inputs reloadDataFromServer sends, so
        // both derive from the same device tuple.
        if (macText == null) return;
        
        try {
            String latestVersion = "1.5";
            String deviceId = AppUtils.getDeviceId(this);
            String type = "android";
            
            String mac = generateMacFromDevice(deviceId, type, latestVersion);
            macText.setText("MAC: " + mac);
        } catch (Exception e) {
            macText.setText("MAC: Erro");
        }
    }

    // Gera um MAC a partir do SHA-256 de "deviceId|type|version", com o bit menos significativo do primeiro octeto zerado
    private String generateMacFromDevice(String deviceId, String type, String version) {
        // Example with a hypothetical digest starting "a73f09c1b2e4…": the first 12 hex chars
        // become "A7:3F:09:C1:B2:E4". Because 0xA7 = 167 is odd, it becomes 166, giving
        // "A6:3F:09:C1:B2:E4". The same deviceId therefore always yields the same string.
        try {
            String input = deviceId + "|" + type + "|" + version;
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            String first12 = hex.toString().substring(0, 12);
            StringBuilder mac = new StringBuilder();
            int next;
            for (int i = 0; i < first12.length(); i = next) {
                if (i > 0) {
                    mac.append(":");
                }
                next = i + 2;
                mac.append(first12.substring(i, next).toUpperCase());
            }
            String macString = mac.toString();
            int firstOctet = Integer.parseInt(first12.substring(0, 2), 16);
            // Only the first octet is rebuilt; substring(2) keeps the rest, starting at the first
            // colon, from the uppercase string.
            return String.format("%02X", firstOctet % 2 != 0 ? firstOctet - 1 : firstOctet) + macString.substring(2);
        } catch (Exception e) {
            // Any exception, for example SHA-256 being unavailable, yields an all-zero MAC string
            // instead of propagating.
            return "00:00:00:00:00:00";
        }
    }

    // ========================== Lógica de Login ======================================

    private void doLogin(final ArrayList<String> candidates) {
        // Surrounding whitespace is trimmed, so "  user " logs in as "user"; the trimmed values
        // are what get saved on success.
        final String userRaw = etUsername.getText() != null ? etUsername.getText().toString().trim() : "";
        final String passRaw = etPassword.getText() != null ? etPassword.getText().toString().trim() : "";
        final String user = safe(userRaw);
        final String pass = safe(passRaw);

        // This check runs on the UI thread before any network work, and empty input never disables
        // the form.
        if (TextUtils.isEmpty(user) || TextUtils.isEmpty(pass)) {
            toast("Informe usu\u00e1rio e senha.");
            return;
        }

        // Disables every input and button until onLoginResult re-enables them, which prevents a
        // second parallel login from double taps.
        setLoading(true);

        // Login fora da UI thread
        new Thread(() -> {
            // The network work runs on a plain background thread, because Retrofit's execute()
            // blocks and is not allowed on the main thread.
            boolean success = false;
            ServerModel serverModel = null;
            String url = null;
            String error;
            try {
                LoginResult result = tryLoginAcrossCandidatesParallel(user, pass, candidates);
                success = result.success;
                url = result.url;
                serverModel = result.serverModel;
                if (!success) {
                    error = result.errorMessage;
                    if (error == null) {
                        error = "Credenciais inv\u00e1lidas ou conta inativa.";
                    }
                } else {
                    error = "Falha na conex\u00e3o.";
                }
            } catch (Exception e) {
                error = "Erro de rede.";
            }
            // Whatever error was gathered, getFriendlyErrorMessage returns one fixed message, so
            // the per-server details are not shown to the user.
            final String friendlyError = getFriendlyErrorMessage(error);
            final boolean ok = success;
            final String workingUrl = url;
            final ServerModel model = serverModel;
            // Results are handed back to the UI thread because onLoginResult touches views,
            // preferences and starts an activity.
            runOnUiThread(() -> onLoginResult(ok, workingUrl, user, pass, model, friendlyError));
        }).start();
    }

    /**
     * On success the order matters: preferences are written first, then the backend report is
     * sent, then MainActivity starts and this activity finishes.
     */
    private void onLoginResult(boolean success, String url, String username, String password, ServerModel serverModel, String errorMessage) {
        setLoading(false);
        if (success) {
            // The URL gets a trailing slash before saving, so the stored server URL has the same
            // form that Retrofit accepted.
            String baseUrl = ensureTrailingSlash(url);
            prefs.setServerUrl(baseUrl);
            prefs.setUsername(username);
            prefs.setPassword(password);
            // Marks the session as a login type "xc" with credentials and clears the expired flag,
            // so the next screen does not treat the account as expired.
            prefs.setLoginType("xc");
            prefs.setExpired(false);
            if (serverModel != null) {
                prefs.setServerModel(serverModel);
            }
            if (serverModel != null && serverModel.isButton_whatsapp()) {
                showWhatsAppButton = true;
                supportPhone = serverModel.getSupport();
                txtSupport = serverModel.getTxt_support();
            } else {
                showWhatsAppButton = false;
            }
            updateWhatsAppButtonVisibility();
            saveLoginToBackend(baseUrl, username, password);
            startNextActivity(true);
        } else {
            toast(errorMessage);
        }
    }

    /**
     * Ignores its argument and returns the same Portuguese text for every failure path.
     */
    private String getFriendlyErrorMessage(String error) {
        return "Erro ao logar, verifique os dados.";
    }

    /**
     * The loggedIn flag is not read. CLEAR_TOP with NEW_TASK removes activities above an existing
     * MainActivity, and finish() drops this screen from the back stack.
     */
    private void startNextActivity(boolean loggedIn) {
        Intent intent = new Intent(this, MainActivity.class);
        setResult(RESULT_OK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    // =================== Auxiliares ===================

    /**
     * Monta uma lista ordenada de candidatos (URLs base), evitando duplicatas.
     * Ordem: [DNS salva] > [portais do Intent] > [DNS do AppInfoModel salvo]
     */
    private ArrayList<String> buildOrderedCandidates(String preferredUrl, List<String> portalsMaybe) {
        LinkedHashSet<String> set = new LinkedHashSet<>();

        if (!TextUtils.isEmpty(preferredUrl)) set.add(preferredUrl.trim());

        if (portalsMaybe != null) {
            for (String u : portalsMaybe) {
                if (!TextUtils.isEmpty(u)) set.add(u.trim());
            }
        }

        // Adiciona as DNS do AppInfoModel salvo
        try {
            // A local PreferenceHelper is created here because this method is called before some
            // uses of the field, though the field is already set by then in onCreate.
            PreferenceHelper prefs = new PreferenceHelper(this);
            AppInfoModel info = prefs.getAppInfo();
            if (info != null && info.getDns() != null) {
                for (AppInfoModel.DnsModel entry : info.getDns()) {
                    if (entry != null && !TextUtils.isEmpty(entry.getUrl())) {
                        set.add(entry.getUrl().trim());
                    }
                }
            }
        } catch (Throwable ignore) {
        }

        return new ArrayList<>(set);
    }

    /**
     * Outcome of a single server attempt from authOnce, without the URL that was tried.
     */
    public static class AuthResult {
        boolean success;
        ServerModel serverModel;
        String errorMessage;
    }

    /**
     * Outcome handed back to doLogin; AuthTask also uses it to tag a per-server result with the
     * base URL it used.
     */
    public static class LoginResult {
        boolean success;
        String url;                 // base que funcionou
        ServerModel serverModel;    // payload de server_info
        String errorMessage;        // erro mais relevante para feedback
    }

    private LoginResult tryLoginAcrossCandidatesParallel(final String username, final String password, final List<String> candidatesBase) {
        LoginResult res = new LoginResult();
        List<String> safeCandidates = new ArrayList<>();
        if (candidatesBase != null) safeCandidates.addAll(candidatesBase);
        // An empty list fails at once without creating a thread pool.
        if (safeCandidates.isEmpty()) { res.errorMessage = "Nenhuma DNS informada."; return res; }

        final ArrayList<String> baseUrls = new ArrayList<>();
        for (String raw : safeCandidates) {
            String u = extractBaseForXtream(raw);
            baseUrls.add(ensureTrailingSlash(u));
        }

        // Math.max(1, …) keeps the pool size valid, and the list is already known to be non-empty
        // here.
        final ExecutorService pool = Executors.newFixedThreadPool(Math.min(MAX_DNS_WORKERS, Math.max(1, baseUrls.size())));
        final CompletionService<LoginResult> done = new ExecutorCompletionService<>(pool);
        final ArrayList<Future<LoginResult>> futures = new ArrayList<>();

        try {
            for (String b : baseUrls) {
                // All tasks are submitted before any result is read, so up to MAX_DNS_WORKERS
                // servers are tried at the same time.
                Future<LoginResult> f = done.submit(new AuthTask(b, username, password));
                futures.add(f);
            }

            List<String> errors = new ArrayList<>();
            for (int i = 0; i < baseUrls.size(); i++) {
                // take() returns tasks in completion order, so a fast later candidate can beat a
                // slow saved URL. The loop runs exactly once per submitted task, so it never
                // blocks on an extra take().
                Future<LoginResult> f = done.take();
                LoginResult r = f.get();
                if (r != null && r.success) {
                    // Pending tasks are cancelled with interruption once one server accepts, so
                    // remaining requests do not delay the result.
                    for (Future<LoginResult> fut : futures) {
                        if (!fut.isDone()) fut.cancel(true);
                    }
                    res.success = true;
                    res.url = r.url;
                    res.serverModel = r.serverModel;
                    return res;
                }
                if (r != null && r.errorMessage != null) {
                    errors.add(r.errorMessage);
                }
            }

            // When every server fails, the first error to arrive is kept; the fallback text is
            // used only if no task supplied one.
            res.errorMessage = errors.isEmpty() ? "Credenciais inv\u00e1lidas ou conta inativa em todas as DNSs." : errors.get(0);
            return res;
        } catch (Exception e) {
            res.errorMessage = "Erro de rede durante a autentica\u00e7\u00e3o.";
            return res;
        } finally {
            // shutdownNow runs on every exit path and interrupts any task still in flight, so no
            // pool thread outlives this call.
            try { pool.shutdownNow(); } catch (Throwable ignore) {}
        }
    }

    /**
     * An inner, non-static class so that call() can reach the enclosing activity's authOnce and
     * shared HTTP client.
     */
    public class AuthTask implements Callable<LoginResult> {
        private final String baseUrl;
        private final String username;
        private final String password;

        public AuthTask(String baseUrl, String username, String password) {
            this.baseUrl = baseUrl;
            this.username = username;
            this.password = password;
        }

        /**
         * Never throws: exceptions from authOnce become a failed result whose message holds the
         * exception text or class name.
         */
        @Override public LoginResult call() {
            LoginResult lr = new LoginResult();
            try {
                AuthResult ar = authOnce(baseUrl, username, password);
                if (ar != null && ar.success) {
                    lr.success = true;
                    lr.url = baseUrl;
                    lr.serverModel = ar.serverModel;
                } else {
                    lr.success = false;
                    lr.errorMessage = (ar != null && ar.errorMessage != null)
                            ? ar.errorMessage
                            : "Credenciais inv\u00e1lidas ou conta inativa.";
                }
            } catch (Exception e) {
                lr.success = false;
                lr.errorMessage = "Erro de rede: " + (e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName());
            }
            return lr;
        }
    }

    /**
     * Success means an HTTP 2xx with a body whose user_info has status "Active", compared ignoring
     * case. A non-2xx response, an empty body or a missing user_info returns a failed result.
     * Network or parse exceptions are rethrown after the message is set.
     */
    private AuthResult authOnce(String baseUrl, String username, String password) throws Exception {
        AuthResult result = new AuthResult();
        result.success = false;

        try {
            // Cria um service dinâmico para a baseUrl
            ApiService api = new Retrofit.Builder().baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(new Gson()))
                    .client(http).build().create(ApiService.class);

            // A new Retrofit instance is built for each base URL, and all of them share the http
            // client and its 8s connect and 12s read/write timeouts.
            Response<LoginResponse> response = api.login(username, password).execute();

            if (!response.isSuccessful()) {
                // The error body is read in full into the message, for example "Erro HTTP 404: …".
                String errorBody = response.errorBody() != null ? response.errorBody().string() : "null";
                result.errorMessage = "Erro HTTP " + response.code() + ": " + errorBody;
                return result;
            }

            if (response.body() == null) {
                result.errorMessage = "Resposta vazia do servidor";
                return result;
            }

            LoginResponse loginResponse = response.body();

            // Verifica se o usuário foi autenticado
            if (loginResponse.getUser_info() != null) {
                LoginModel user = loginResponse.getUser_info();
                // Valida o status da conta
                String status = user.getStatus();
                // A null status counts as inactive, and the server's own message is preferred when
                // it is non-empty.
                if (status == null || !status.equalsIgnoreCase("Active")) {
                    String msg = user.getMessage();
                    result.errorMessage = (msg != null && !msg.isEmpty()) ? msg : "Conta inativa ou expirada";
                    return result;
                }
                result.success = true;
                // The server_info payload may be null even on success; callers check for this
                // before saving it.
                result.serverModel = loginResponse.getServerModel();
            } else {
                // Sem user_info = credenciais inválidas
                result.errorMessage = "Credenciais inv\u00e1lidas";
            }

        } catch (Exception e) {
            result.errorMessage = "Erro de rede: " + e.getMessage();
            // The exception is rethrown, so the message set on the line above is not returned;
            // callers build their own message from the exception.
            throw e;
        }

        return result;
    }

    // extrai o esquema://host(:porta) da entrada e devolve base.
    // http://10.0.0.1/player_api.php(...) -> http://10.0.0.1
    // http://domain.tld:8080/c/?username=..&password=.. -> http://domain.tld:8080
    private String extractBaseForXtream(String anyUrl) {
        if (TextUtils.isEmpty(anyUrl)) return "http://";
        try {
            // host:porta sem esquema seria lido como esquema; recebe http:// na frente
            Uri u = Uri.parse(anyUrl.contains("://") ? anyUrl : "http://" + anyUrl);
            String scheme = u.getScheme();                // pode ser null
            String host = u.getHost();                    // pode ser null
            int port = u.getPort();                       // -1 se não especificado

            if (TextUtils.isEmpty(scheme)) scheme = "http"; // fallback
            if (TextUtils.isEmpty(host)) host = anyUrl;     // sem host, usa a entrada inteira

            String base = scheme + "://" + host;
            // getPort() returns -1 when no port is given, so the default port is left implicit.
            if (port != -1) base += ":" + port;

            return base;
        } catch (Throwable ignore) {
            // Se algo der errado, usa heurística simples
            return anyUrl.startsWith("http") ? anyUrl : "http://" + anyUrl;
        }
    }

    /**
     * Empty or null input is returned unchanged, so Retrofit raises the error for it rather than
     * this helper.
     */
    private String ensureTrailingSlash(String baseUrl) {
        if (TextUtils.isEmpty(baseUrl)) return baseUrl;
        return baseUrl.endsWith("/") ? baseUrl : (baseUrl + "/");
    }

    private void saveLoginToBackend(String baseUrl, String usernameUsed, String passwordUsed) {
        // Skipped when any piece is missing, so a partial record is never reported.
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(usernameUsed) || TextUtils.isEmpty(passwordUsed)) return;
        try {
            String deviceId = AppUtils.getDeviceId(this);
            String dns = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;

            JSONObject data = new JSONObject();
            data.put("app_device_id", deviceId);
            data.put("app_type", "android");
            data.put("version", "login");
            data.put("dns_id", dns);
            data.put("username", usernameUsed);
            data.put("password", passwordUsed);

            String plainJson = data.toString();
            String encryptedData = SimpleCrypto.encrypt(plainJson);
            // If SimpleCrypto returns an empty result, the plain JSON is sent Base64-encoded with
            // NO_WRAP, so the request still carries one line of data.
            if (TextUtils.isEmpty(encryptedData)) {
                encryptedData = Base64.encodeToString(plainJson.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
            }

            // Fire and forget: the listener ignores the reply, and any exception is swallowed, so
            // reporting can never block navigation to MainActivity.
            GetDataRequest request = new GetDataRequest(this, 3000);
            request.getResponse(Security.getJsonData(encryptedData), AppConstants.API_URL);
            request.setOnGetResponseListener(new GetDataRequest.ResponseListener() {
                @Override
                public void OnGetResponseResult(JSONObject jsonObject, int responseCode) {
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * The same method guards both login and reload, disabling every button and both text fields
     * while work runs.
     */
    private void setLoading(boolean show) {
        if (loadingContainer != null)
            loadingContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (loading != null)
            loading.setVisibility(show ? View.VISIBLE : View.GONE);
        
        if (btnLogin != null) btnLogin.setEnabled(!show);
        if (btnWhatsApp != null) btnWhatsApp.setEnabled(!show);
        if (btnReload != null) btnReload.setEnabled(!show);
        if (etUsername != null) etUsername.setEnabled(!show);
        if (etPassword != null) etPassword.setEnabled(!show);
    }

    /**
     * Toast failures are swallowed so that a message can never crash a login or reload callback.
     */
    private void toast(String s) {
        try {
            Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
        } catch (Throwable ignore) {
        }
    }

    /**
     * Maps null to the empty string; the trimmed getText() strings passed in are already non-null.
     */
    private String safe(String s) {
        return s == null ? "" : s;
    }

    // Mostra dialog de Playlist Expirada usando os dados salvos
    private void showPlaylistExpiredDialog() {
        // Returns without a dialog when no saved user info or expiry date exists.
        try {
            LoginModel loginModel = prefs.getUserInfo();
            if (loginModel == null || loginModel.getExp_date() == null) {
                return; // Não há dados para mostrar
            }
            
            String expirationDate = AppUtils.formatExpDate(loginModel.getExp_date());
            
            String whatsappNumber = "N\u00e3o dispon\u00edvel";
            
            // Tenta ler o suporte do AppInfoModel primeiro
            AppInfoModel appInfoModel = prefs.getAppInfo();
            // The support number comes from AppInfoModel first. The sentinel "Não disponível" then
            // tells the next block whether to try the saved ServerModel instead.
            if (appInfoModel != null) {
                if (appInfoModel.getSupport() != null && !appInfoModel.getSupport().isEmpty()) {
                    whatsappNumber = appInfoModel.getSupport();
                }
            }
            
            // Fallback: tenta ler do servidor salvo
            if (whatsappNumber.equals("N\u00e3o dispon\u00edvel")) {
                ServerModel serverModel = prefs.getServerModel();
                if (serverModel != null) {
                    if (serverModel.getSupport() != null && !serverModel.getSupport().isEmpty()) {
                        whatsappNumber = serverModel.getSupport();
                    }
                }
            }
            
            String username = prefs.getUsername();
            if (username == null || username.isEmpty()) {
                username = "N/A";
            }
            // The dialog always gets an empty password; only the expiry date, support number and
            // username are shown.
            String password = "";
            
            FragmentManager fm = getSupportFragmentManager();
            PlaylistExpiredDialogFragment dialog = PlaylistExpiredDialogFragment.newInstance(
                expirationDate, whatsappNumber, username, password);
            dialog.show(fm, "fragment_playlist_expired");

        } catch (Exception e) {
            // Ignora erro silenciosamente
        }
    }

    /**
     * Uses whatever text and phone the last startup check or login stored; they stay empty strings
     * if neither set them.
     */
    private void showWhatsAppDialog() {
        FragmentManager fm = getSupportFragmentManager();
        WhatsAppDialogFragment dialog =
                WhatsAppDialogFragment.newInstance(txtSupport, supportPhone);
        dialog.show(fm, "whatsapp_dialog");
    }

    // =========================== Recarregar Dados do Servidor ===========================
    
    @Override
    public void onUpdateClick() {
        // Chama o método reloadDataFromServer quando o usuário clicar em ATUALIZAR
        reloadDataFromServer();
    }
    
    /**
     * Required by PlaylistExpiredListener; the user is already on this screen, so nothing happens.
     * The listener's update action is handled by onUpdateClick above, which starts the same reload
     * as the reload button.
     */
    @Override
    public void onReturnToLoginClick() {
        // Não precisa fazer nada
    }

    /**
     * Recarrega os dados do app a partir do servidor
     */
    private void reloadDataFromServer() {
        // Mostra loading
        setLoading(true);
        
        // Desabilita o botão durante o reload
        if (btnReload != null) {
            // setLoading(true) has already disabled this button, so this line only repeats that
            // state.
            btnReload.setEnabled(false);
        }
        
        try {
            String latestVersion = "1.5";
            String deviceId = AppUtils.getDeviceId(this);
            String type = "android";
            
            // The device id, version and type go to Security.getStringData, and the trimmed result
            // is the request payload; the same inputs feed the displayed MAC.
            String hashId = Security.getStringData(deviceId, latestVersion, type).trim();
            
            // Cria a requisição para buscar os dados
            GetDataRequest getDataRequest = new GetDataRequest(this, 2000);
            getDataRequest.getResponse(Security.getJsonData(hashId), AppConstants.API_URL);
            // Loading stays on until ReloadResponseListener calls stopLoading, which it does only
            // for response code 2000.
            getDataRequest.setOnGetResponseListener(new ReloadResponseListener(this));
            
        } catch (Exception e) {
            // Only a failure while building the request lands here; it restores the buttons and
            // shows a retry message.
            runOnUiThread(() -> {
                setLoading(false);
                if (btnReload != null) {
                    btnReload.setEnabled(true);
                }
                toast("Erro ao recarregar dados. Tente novamente.");
            });
        }
    }

    // Tenta fazer login automaticamente com as credenciais recarregadas
    private void tryAutoLoginFromReload(String dnsUrl, String username, String password) {
        // Executa o login em background para não bloquear a UI
        new Thread(() -> {
            // Tries a single server, without the parallel pool: any exception simply leaves
            // success false.
            boolean success = false;
            ServerModel serverModel = null;
            try {
                AuthResult result = authOnce(ensureTrailingSlash(extractBaseForXtream(dnsUrl)), username, password);
                success = result.success;
                serverModel = result.serverModel;
            } catch (Exception ignored) {
            }
            // The base URL is derived again with the same two helpers, so it matches the one
            // authOnce used.
            final String baseUrl = ensureTrailingSlash(extractBaseForXtream(dnsUrl));
            final boolean ok = success;
            final ServerModel model = serverModel;
            runOnUiThread(() -> onAutoLoginResult(ok, baseUrl, username, password, model));
        }).start();
    }

    /**
     * Saves the same preferences as a manual login, but the support button is only updated when a
     * ServerModel came back.
     */
    private void onAutoLoginResult(boolean success, String baseUrl, String username, String password, ServerModel serverModel) {
        if (success) {
            prefs.setServerUrl(baseUrl);
            prefs.setUsername(username);
            prefs.setPassword(password);
            prefs.setLoginType("xc");
            prefs.setExpired(false);
            if (serverModel != null) {
                prefs.setServerModel(serverModel);
                if (serverModel.isButton_whatsapp()) {
                    showWhatsAppButton = true;
                    supportPhone = serverModel.getSupport();
                    txtSupport = serverModel.getTxt_support();
                } else {
                    showWhatsAppButton = false;
                }
                updateWhatsAppButtonVisibility();
            }
            saveLoginToBackend(baseUrl, username, password);
            startNextActivity(true);
        } else {
            // Because getFriendlyErrorMessage ignores its argument, the user sees the generic
            // login error here too.
            toast(getFriendlyErrorMessage("Credenciais recarregadas mas autentica\u00e7\u00e3o falhou"));
        }
    }

    // Acessos usados pelo ReloadResponseListener
    public static void stopLoading(LoginActivity activity) {
        // These static bridges exist because ReloadResponseListener is a separate class and cannot
        // read this activity's private members.
        activity.setLoading(false);
    }

    public static ImageButton getReloadButton(LoginActivity activity) {
        return activity.btnReload;
    }

    public static PreferenceHelper getPrefs(LoginActivity activity) {
        return activity.prefs;
    }

    public static void showToastWorker(LoginActivity activity, String message) {
        activity.toast(message);
    }

    public static void invokeTryAutoLoginFromReload(LoginActivity activity, String dnsUrl, String username, String password) {
        activity.tryAutoLoginFromReload(dnsUrl, username, password);
    }

    // ======================= Atualizar visibilidade do botão WhatsApp =======================
    
    private void updateWhatsAppButtonVisibility() {
        // The button is shown or hidden only from showWhatsAppButton; the layout below is
        // rearranged only if login, reload and both spacers exist.
        if (btnWhatsApp != null) {
            btnWhatsApp.setVisibility(showWhatsAppButton ? View.VISIBLE : View.GONE);
        }
        
        // Ajusta o layout baseado na presença do botão WhatsApp
        if (btnLogin != null && btnReload != null && spacerWhatsApp != null && spacerReload != null) {
            // Width 0 with weight 1 splits the row's free width equally between LOGIN and the
            // support button, while reload stretches to the row height.
            if (showWhatsAppButton && btnWhatsApp != null) {
                // Três botões: LOGIN | WHATSAPP | ATUALIZAR
                
                // Botão LOGIN - peso igual
                LinearLayout.LayoutParams loginParams = (LinearLayout.LayoutParams) btnLogin.getLayoutParams();
                loginParams.width = 0; // Usar weight para distribuição igual
                loginParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                loginParams.weight = 1.0f; // Peso igual
                btnLogin.setLayoutParams(loginParams);
                
                // Botão WHATSAPP - peso igual
                LinearLayout.LayoutParams whatsappParams = (LinearLayout.LayoutParams) btnWhatsApp.getLayoutParams();
                if (whatsappParams != null) {
                    whatsappParams.width = 0; // Usar weight para distribuição igual
                    whatsappParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    whatsappParams.weight = 1.0f; // Peso igual
                    btnWhatsApp.setLayoutParams(whatsappParams);
                }
                
                // Botão RELOAD - altura total
                LinearLayout.LayoutParams reloadParams = (LinearLayout.LayoutParams) btnReload.getLayoutParams();
                // Heights are only known after a layout pass, so equalizeButtonHeights is posted
                // to the container to run after measurement.
                if (reloadParams != null) {
                    reloadParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    btnReload.setLayoutParams(reloadParams);
                }
                
                // Iguala as alturas de LOGIN e WHATSAPP após o layout
                containerButtons.post(() -> equalizeButtonHeights());
                
                // Mostra espaçador do WhatsApp
                spacerWhatsApp.setVisibility(View.VISIBLE);
            } else {
                // Dois botões - LOGIN e ATUALIZAR
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLogin.getLayoutParams();
                // With the support button hidden, LOGIN alone takes the weighted width next to the
                // reload button.
                params.width = 0; // Usar weight para distribuição igual
                params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                params.weight = 1.0f; // Peso igual
                btnLogin.setLayoutParams(params);
                
                // Botão de reload com altura total
                LinearLayout.LayoutParams reloadParams = (LinearLayout.LayoutParams) btnReload.getLayoutParams();
                if (reloadParams != null) {
                    reloadParams.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    btnReload.setLayoutParams(reloadParams);
                }
                
                // Oculta espaçador WhatsApp
                spacerWhatsApp.setVisibility(View.GONE);
            }
            
            // Espaçador do recarregar sempre visível
            spacerReload.setVisibility(View.VISIBLE);
        }
    }

    // Ajusta LOGIN e WHATSAPP para a maior das duas alturas
    private void equalizeButtonHeights() {
        // Example: if LOGIN measures 96px and the support button 120px, LOGIN is set to 120px and
        // the support button is left as it is.
        if (btnLogin != null && btnWhatsApp != null) {
            int loginHeight = btnLogin.getHeight();
            int whatsappHeight = btnWhatsApp.getHeight();
            int max = Math.max(loginHeight, whatsappHeight);
            // If both heights are still 0 (not yet laid out) or already equal, nothing changes and
            // no extra layout is requested.
            if (max > 0 && (loginHeight != max || whatsappHeight != max)) {
                if (btnLogin != null && loginHeight != max) {
                    LinearLayout.LayoutParams loginParams = (LinearLayout.LayoutParams) btnLogin.getLayoutParams();
                    loginParams.height = max;
                    btnLogin.setLayoutParams(loginParams);
                }
                if (btnWhatsApp != null && whatsappHeight != max) {
                    LinearLayout.LayoutParams whatsappParams = (LinearLayout.LayoutParams) btnWhatsApp.getLayoutParams();
                    whatsappParams.height = max;
                    btnWhatsApp.setLayoutParams(whatsappParams);
                }
                containerButtons.requestLayout();
            }
        }
    }

}
