/*
 * Startup screen that fetches this device's app info from the server, picks a portal, and sends
 * the user either to a home screen or to the login screen. onCreate leads through
 * CheckSDK23Permission and getMacAddress to getUserInfoModel, which sends request 1000.
 * OnGetResponseResult decodes the reply into appInfoModel, stores it, loads the logo and
 * background, then calls tryAutoLoginFromUrls. When the reply is missing or unreadable,
 * checkLocalStorageAccount uses stored data or preferences, or retries the request. Credential
 * checks run on a worker thread and report back on the UI thread; checkAppInfoModel and
 * loadingData then pick the login route from the saved server URL and the portal type.
 */
package com.welvonor.vu.player.player;

import F1.ApiService;

import common.AppConstants;
import core.AutoLoginRunnable;

import utils.AppUtils;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.welvonor.vu.player.player.mod.p006xc.activities.XCHomeActivity;
import com.welvonor.vu.player.player.mod.xc.model.LoginModel;
import com.welvonor.vu.player.player.mod.xc.model.LoginResponse;
import com.welvonor.vu.player.player.mod.xc.model.ServerModel;
import com.welvonor.vu.player.player.parent.apps.BaseActivity;
import com.welvonor.vu.player.player.parent.apps.LoginActivity;
import com.welvonor.vu.player.player.parent.dialogfragment.DescriptionDlgFragment;
import com.welvonor.vu.player.player.parent.dialogfragment.ExitDlgFragment;
import com.welvonor.vu.player.player.parent.helper.AppHelper;
import com.welvonor.vu.player.player.parent.helper.ImageLoaderHelper;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;
import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;
import com.welvonor.vu.player.player.parent.parentmodel.WordModels;
import com.welvonor.vu.player.player.parent.remote.GetDataRequest;
import com.welvonor.vu.player.player.parent.utils.AppAuth;
import com.welvonor.vu.player.player.parent.utils.Security;
import com.welvonor.vu.player.player.stalker.activities.StalkerHomeActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class MainActivity extends BaseActivity implements GetDataRequest.ResponseListener {

    public String subscription;
    public String description;
    public PreferenceHelper preferenceHelper;
    public AppInfoModel appInfoModel;
    public WordModels wordModels = new WordModels();
    /**
     * Retry counter for checkLocalStorageAccount; onCreate, getMacAddress and checkAppInfoModel
     * reset it to zero, so a new round of network retries starts after each reset.
     */
    public int failed_count = 0;
    public String device_type = "android";
    /**
     * Set by loadingData from AppHelper and not read anywhere in this class.
     */
    public int playlist_position = 0;
    public DescriptionDlgFragment descriptionDlgFragment;
    public ExitDlgFragment exitDlgFragment;
    /**
     * Portal chosen by loadingData; the back key and the failure path of doNextTask read its URL,
     * and showDescriptionDlgFragment reads its payment link, each falling back when it is still
     * null.
     */
    public AppInfoModel.UrlModel currentUrlModel;
    /**
     * Loading indicator; dispatchKeyEvent uses its visibility to choose between going to login and
     * asking to exit.
     */
    public GifImageView image_gif;
    /**
     * Normalized portal URL, set only when the chosen portal has type "portal".
     */
    public String real_url;

    /**
     * True from verificarPagamento until the next decoded reply to request 1000, which then
     * compares expiry dates instead of just continuing.
     */
    private boolean isVerificandoPagamento = false;
    /**
     * Expiry date captured when payment checking began; an empty value turns the comparison in
     * handleRequestCode1000 off.
     */
    private String expireDateParaVerificacao = "";

    // ===== Auto-login by stored portals (XC) =====
    public static class AuthResult {
        boolean success = false;
        ServerModel serverModel = null;
        LoginModel userInfo = null;

        private AuthResult() {}
    }
    // ============================================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The authenticity check runs before the layout is set, so a failed check finishes the
        // activity without any views, preferences or network work.
        super.onCreate(savedInstanceState);

        // Validate app authenticity before proceeding
        if (!AppAuth.verify(this)) {
            finish();
            return;
        }

        setContentView(R.layout.activity_main);
        AppUtils.init(this);
        image_gif = findViewById(R.id.image_gif);
        preferenceHelper = new PreferenceHelper(this);
        failed_count = 0;

        final View root = findViewById(android.R.id.content);
        // Posting to the content view delays task code 2 until the view is attached and laid out,
        // after the rest of onCreate has run.
        root.post(new ActivityTask(this, 2));

        // Ensure preference has device used if not set (safety)
        if (preferenceHelper.getDeviceType() == null) {
            preferenceHelper.setDeviceType(AppHelper.isTvDevice(this) ? "tv" : "mobile");
        }

        // Starts the startup chain; on API 33 and above this goes straight on to getMacAddress.
        CheckSDK23Permission();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down is handled, so Back acts once per press; returning true below stops the
        // default Back from finishing the activity.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                int visibility = image_gif.getVisibility();
                setStop(true);
                // A visible loader means startup is still running, so Back goes to the login
                // screen with the current portal URL, or an empty one when none is chosen yet.
                if (visibility == View.VISIBLE) {
                    startLoginActivity(currentUrlModel != null ? currentUrlModel.getUrl() : "", wordModels);
                } else {
                    showExitDlgFragment();
                }
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void doNextTask(boolean success) {
        if (success) {
            // Stored in seconds, not milliseconds.
            preferenceHelper.setLastLoginTime(System.currentTimeMillis() / 1000);
            // Login types "portal" and "stalker" (any case) open the Stalker home; every other
            // type, including "xc" and "m3u", opens the XC home.
            Intent intent = "portal".equalsIgnoreCase(preferenceHelper.getLoginType())
                    || "stalker".equalsIgnoreCase(preferenceHelper.getLoginType())
                    ? new Intent(this, StalkerHomeActivity.class)
                    : new Intent(this, XCHomeActivity.class);
            // finish after starting so Back from the home screen does not return to this loader.
            startActivity(intent);
            finish();
        } else {
            image_gif.setVisibility(View.GONE);
            String message = "" + wordModels.getPlaylist_is_not_working();
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            startLoginActivity(currentUrlModel != null ? currentUrlModel.getUrl() : "", wordModels);
        }
    }

    @Override
    public void OnGetResponseResult(JSONObject jsonObject, int requestCode) {
        if (jsonObject == null) {
            if (requestCode == 1000) {
                checkLocalStorageAccount();
            }
            return;
        }

        switch (requestCode) {
            case 1000:
                handleRequestCode1000(jsonObject);
                break;
        }
    }

    /**
     * The reply's "data" string is decoded by Security and parsed by Gson into appInfoModel; any
     * exception thrown here, including from parsing or a missing field, falls through to
     * checkLocalStorageAccount.
     */
    private void handleRequestCode1000(JSONObject jsonObject) {
        try {
            if (!jsonObject.has("data")) {
                checkLocalStorageAccount();
                return;
            }

            String body = jsonObject.getString("data");
            String str = Security.getDecodedString(body);
            Gson gson = new Gson();
            appInfoModel = gson.fromJson(str, AppInfoModel.class);

            // Se estamos verificando pagamento, verificar se expiredDate mudou
            if (isVerificandoPagamento && !expireDateParaVerificacao.isEmpty()) {
                String novaExpireDate = appInfoModel.getExpiredDate();
                // A null expiry date in the new reply throws here, and the catch below turns that
                // into the local-storage fallback.
                if (!novaExpireDate.equals(expireDateParaVerificacao)) {
                    // Pagamento confirmado! expiredDate mudou
                    isVerificandoPagamento = false;

                    // Atualizar dados
                    preferenceHelper.setAppInfo(appInfoModel);
                    // Same persistence as the normal path below, done here because this branch
                    // returns before reaching it.
                    preferenceHelper.setMacAddress(appInfoModel.getMac_address());
                    preferenceHelper.setDeviceKey(appInfoModel.getDevice_key());
                    AppUtils.saveAppInfo(appInfoModel);

                    // Mostrar a confirmação do pagamento
                    runOnUiThread(new ActivityTask(this, 0));

                    // After a confirmed payment no auto-login is attempted here; the flow resumes
                    // from the task posted with code 0.
                    return;
                } else {
                    // expiredDate não mudou ainda, restaurar estado para permitir nova tentativa
                    isVerificandoPagamento = false;
                    // Mostrar mensagem de que ainda não foi confirmado (não reiniciar automaticamente)
                    runOnUiThread(new ActivityTask(this, 1));
                    // Não retornar aqui - continuar o fluxo normal para permitir nova tentativa de pagamento
                }
            }

            // The app info is written both to preferences and through AppUtils, giving
            // checkLocalStorageAccount two places to fall back on later.
            preferenceHelper.setAppInfo(appInfoModel);
            preferenceHelper.setMacAddress(appInfoModel.getMac_address());
            preferenceHelper.setDeviceKey(appInfoModel.getDevice_key());
            AppUtils.saveAppInfo(appInfoModel);

            String imgLogo = appInfoModel.getImg_logo();
            String imgBg = appInfoModel.getImg_bg();

            // Salvar URLs do painel nas preferências
            if (imgLogo != null && !imgLogo.isEmpty()) {
                preferenceHelper.setLogoUrl(imgLogo);
            }

            if (imgBg != null && !imgBg.isEmpty()) {
                preferenceHelper.setBackgroundUrl(imgBg);
            }

            // Carregar imagens dinamicamente
            ImageLoaderHelper.loadImages(this, imgLogo, imgBg, new ImageLoaderHelper.ImageLoadCallback() {
                @Override
                public void onComplete(boolean success, boolean isFromCache) {
                    loadDynamicImages();

                    // Lógica de login automático por portais
                    tryAutoLoginFromUrls(appInfoModel);
                }
            });
        } catch (Exception e) {
            checkLocalStorageAccount();
        }
    }

    /**
     * Falls back in this order: data read by safeReadFile, then app info from preferences, then a
     * new network request. Example: with nothing stored and failed_count at 0, the counter goes to
     * 1 and 2 on the next two calls, each retrying, and to 3 on the third, which shows the network
     * toast and stops.
     */
    private void checkLocalStorageAccount() {
        String stored = safeReadFile();
        if (stored.isEmpty()) {
            AppInfoModel savedModel = preferenceHelper.getAppInfo();
            appInfoModel = savedModel;
            // Saved preferences win over a retry, so an offline device with earlier app info still
            // attempts auto-login.
            if (savedModel != null) {
                tryAutoLoginFromUrls(savedModel);
                return;
            }
            if (++failed_count < 3) {
                getUserInfoModel();
            } else {
                Toast.makeText(this, "Network Error! Please check your internet connection!", Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // Dados salvos em Base64 contendo o JSON do AppInfoModel
        AppInfoModel storedModel = new Gson().fromJson(
                new String(Base64.decode(stored, Base64.DEFAULT), StandardCharsets.UTF_8).trim(),
                new TypeToken<AppInfoModel>() {}.getType());
        appInfoModel = storedModel;
        if (storedModel != null) {
            // tryAutoLoginFromUrls only starts a thread or navigates, so the MAC address is still
            // saved from the stored model right after.
            tryAutoLoginFromUrls(storedModel);
            preferenceHelper.setMacAddress(appInfoModel.getMac_address());
            return;
        }
        if (++failed_count < 3) {
            getUserInfoModel();
        } else {
            Toast.makeText(this, "Network Error! Please check your internet connection!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Static entry points like this take the activity as a parameter, letting code holding a
     * MainActivity reference reach the private steps below.
     */
    public static void showPaymentPendingToast(MainActivity activity) {
        activity.hideGifAndShowPaymentPending();
    }

    private void hideGifAndShowPaymentPending() {
        if (image_gif != null) {
            image_gif.setVisibility(View.GONE);
        }
        Toast.makeText(this, "Pagamento ainda não confirmado. Aguarde alguns instantes e tente novamente.",
                Toast.LENGTH_LONG).show();
    }

    /**
     * Método público auxiliar para mostrar a animação de pagamento confirmado.
     */
    public static void showPaymentConfirmedFor(MainActivity activity) {
        activity.hideGifAndShowPaymentConfirmed();
    }

    private void hideGifAndShowPaymentConfirmed() {
        // Esconder o GIF
        if (image_gif != null) {
            image_gif.setVisibility(View.GONE);
        }

        // Chamar a animação
        mostrarAnimacaoPagamentoConfirmado();
    }

    /**
     * Método público auxiliar para fechar o dialog e recriar a atividade após o pagamento.
     */
    public static void recreateAfterPayment(MainActivity activity) {
        activity.dismissDescriptionAndRecreate();
    }

    /**
     * Método público auxiliar para recarregar imagens a partir do create da atividade.
     */
    public static void loadImagesFromCreate(MainActivity activity) {
        activity.reloadDynamicImages();
    }

    /**
     * Método público auxiliar para rodar a tentativa de auto-login em segundo plano.
     */
    public static void performAutoLoginAttempt(MainActivity activity, String dnsId,
                                               String username, String password,
                                               AppInfoModel infoModel, boolean wasPreviouslyLoggedIn) {
        activity.runAutoLoginAttempt(dnsId, username, password, infoModel, wasPreviouslyLoggedIn);
    }

    private void dismissDescriptionAndRecreate() {
        if (descriptionDlgFragment != null) {
            descriptionDlgFragment.dismiss();
        }
        recreate();
    }

    private void reloadDynamicImages() {
        loadDynamicImages();
    }

    /**
     * Does network work synchronously through performAutoAuth, so it has to run off the main
     * thread; only the preference writes and navigation are posted to the UI thread. Any exception
     * from the login call is swallowed and treated as a failed login.
     */
    private void runAutoLoginAttempt(String dnsId, String username, String password,
                                     AppInfoModel infoModel, boolean wasPreviouslyLoggedIn) {
        boolean success = false;
        ServerModel serverModel = null;
        LoginModel userInfo = null;
        try {
            AuthResult res = performAutoAuth(dnsId, username, password);
            success = res.success;
            serverModel = res.serverModel;
            userInfo = res.userInfo;
        } catch (Exception ignored) {
        }

        // The stored server URL is the scheme, host and port with a trailing slash, not the raw
        // dnsId, which is the form tryAutoLoginFromUrls compares against next time.
        final String normalizedUrl = ensureTrailingSlash(extractBaseForXtream(dnsId));
        final boolean authSuccess = success;
        final ServerModel finalServerModel = serverModel;
        final LoginModel finalUserInfo = userInfo;

        runOnUiThread(() -> {
            if (authSuccess) {
                preferenceHelper.setServerUrl(normalizedUrl);
                preferenceHelper.setUsername(username);
                preferenceHelper.setPassword(password);
                preferenceHelper.setLoginType("xc");
                // The login type is set to "xc" and the login flag cleared before
                // checkAppInfoModel, which then takes its saved-server branch because the server
                // URL was just stored.
                preferenceHelper.setLoginFlag(false);

                if (finalServerModel != null) preferenceHelper.setServerModel(finalServerModel);
                if (finalUserInfo != null) preferenceHelper.setUserInfo(finalUserInfo);
                checkAppInfoModel(infoModel);
            } else {
                // Saved credentials are cleared only when the caller says they were in use, so a
                // failed first attempt leaves preferences untouched.
                if (wasPreviouslyLoggedIn) {
                    preferenceHelper.setServerUrl("");
                    preferenceHelper.setUsername("");
                    preferenceHelper.setPassword("");
                }
                startLoginActivity("", wordModels);
            }
        });
    }
    // ===== Helpers =====
    private void CheckSDK23Permission() {
        // On API 33 and above WRITE_EXTERNAL_STORAGE is no longer granted to apps, so no request
        // is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getMacAddress();
        } else {
            List<String> permissionList = new ArrayList<>();
            addPermission(permissionList, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (!permissionList.isEmpty()) {
                // Request code 124; onRequestPermissionsResult continues with getMacAddress
                // whatever the user answers.
                requestPermissions(permissionList.toArray(new String[0]), 124);
            } else {
                getMacAddress();
            }
        }
    }

    /**
     * Adds the permission to the list only when it is not granted; returns whether it was granted.
     */
    private boolean addPermission(List<String> permissionList, String permission) {
        boolean hasPermission = checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            permissionList.add(permission);
        }
        return hasPermission;
    }

    /**
     * Picks the first portal in the result list with auto-login credentials and starts an
     * AutoLoginRunnable thread for it. Without a model it goes to login; without portals or
     * credentials it goes on to checkAppInfoModel using whatever is saved.
     */
    private void tryAutoLoginFromUrls(AppInfoModel infoModel) {
        // Verificar se infoModel é nulo
        if (infoModel == null) {
            startLoginActivity("", wordModels);
            return;
        }

        List<AppInfoModel.UrlModel> urls = infoModel.getResult();
        if (urls == null || urls.isEmpty()) {
            checkAppInfoModel(infoModel);
            return;
        }

        // Buscar o primeiro portal com credenciais válidas
        AppInfoModel.UrlModel validUrl = null;
        for (AppInfoModel.UrlModel u : urls) {
            if (u != null && u.hasAutoLoginCredentials()) {
                validUrl = u;
                break;
            }
        }

        if (validUrl == null) {
            checkAppInfoModel(infoModel);
            return;
        }

        String savedServer = preferenceHelper.getServerUrl();
        String savedUsername = preferenceHelper.getUsername();
        String savedPassword = preferenceHelper.getPassword();

        String candidateUrl = validUrl.getDns_id();
        String candidateUsername = validUrl.getUsername();
        String candidatePassword = validUrl.getPassword();

        // Verificar se houve mudanças nas credenciais ou no servidor
        String normalizedCandidate = ensureTrailingSlash(extractBaseForXtream(candidateUrl));
        boolean force = true;
        if (!TextUtils.isEmpty(savedServer)) {
            boolean servidorDiferente = !normalizedCandidate.equalsIgnoreCase(ensureTrailingSlash(savedServer));
            boolean usuarioDiferente = !candidateUsername.equals(savedUsername);
            boolean senhaDiferente = !candidatePassword.equals(savedPassword);
            if (!servidorDiferente && !usuarioDiferente && !senhaDiferente) {
                force = false;
            }
        }

        Thread loginThread = new Thread(new AutoLoginRunnable(this, candidateUrl, candidateUsername, candidatePassword, infoModel, force, 1));
        loginThread.start();
    }

    /**
     * Makes one blocking Xtream login call; empty dnsId, username or password return a failed
     * result without any network use, and I/O errors propagate to the caller.
     */
    private AuthResult performAutoAuth(String rawDnsId, String username, String password) throws Exception {
        AuthResult result = new AuthResult();
        if (TextUtils.isEmpty(rawDnsId) || TextUtils.isEmpty(username) || TextUtils.isEmpty(password))
            return result;

        // Retrofit requires a base URL that ends in a slash, which is why the normalized base gets
        // one.
        String baseUrlWithSlash = ensureTrailingSlash(extractBaseForXtream(rawDnsId));
        // A dead server fails after 8 seconds for the connection and 12 for reads or writes, not
        // the default timeouts.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(12, TimeUnit.SECONDS)
                .writeTimeout(12, TimeUnit.SECONDS)
                .build();

        // Try XC
        ApiService api = new Retrofit.Builder().baseUrl(baseUrlWithSlash)
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .client(client).build().create(ApiService.class);
        Response<LoginResponse> xcResponse = api.login(username, password).execute();
        // Success needs a 2xx response, a parsed body and a non-null user_info; anything else
        // returns the default failed result.
        if (xcResponse.isSuccessful() && xcResponse.body() != null) {
            LoginResponse body = xcResponse.body();
            LoginModel ui = body.getUser_info();
            if (ui != null) {
                result.success = true;
                result.serverModel = body.getServerModel();
                result.userInfo = ui;
                return result;
            }
        }

        return result;
    }

    private String extractBaseForXtream(String raw) {
        if (TextUtils.isEmpty(raw)) return "http://";
        try {
            // A bare host:port would be read as scheme and path, so http is put in front of it.
            Uri uri = Uri.parse(raw.contains("://") ? raw : "http://" + raw);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            int port = uri.getPort();
            String base = (TextUtils.isEmpty(scheme) ? "http" : scheme) + "://" + (TextUtils.isEmpty(host) ? raw : host);
            if (port != -1) base += ":" + port;
            return base;
        } catch (Throwable t) {
            if (!raw.startsWith("http")) return "http://" + raw;
            return raw;
        }
    }

    private String ensureTrailingSlash(String url) {
        // Null and empty strings come back unchanged, without a slash added.
        if (TextUtils.isEmpty(url)) return url;
        return url.endsWith("/") ? url : (url + "/");
    }

    /**
     * Decides between loadingData and the login screen. With a saved server, stored user info with
     * a positive exp_date (seconds) is checked against now: expired goes to login, valid or
     * missing expiry goes on. Example: exp_date 1,700,000,000 becomes 1,700,000,000,000 ms for the
     * comparison. Without a saved server, the panel's expiry date decides instead.
     */
    private void checkAppInfoModel(AppInfoModel appInfoModel) {
        // Words are reloaded here because every login route below passes wordModels on.
        wordModels = AppHelper.getWordModels(this);
        this.failed_count = 0;
        if (!TextUtils.isEmpty(preferenceHelper.getServerUrl())) {
            LoginModel p = preferenceHelper.getUserInfo();
            if (p != null && p.getExp_date() != null && p.getExp_date() > 0) {
                long expTime = p.getExp_date() * 1000L;
                long diff = expTime - new Date().getTime();
                if (diff > 0) {
                    loadingData();
                    return;
                }
                startLoginActivity("", wordModels);
                return;
            }
            loadingData();
            return;
        }

        // Stays 0 when the expiry date is null or not in yyyy-MM-dd form, which makes
        // remaining_millis negative and sends the user to login.
        long expiredmilisec = 0L;
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            Date date = format.parse(appInfoModel.getExpiredDate());
            if (date != null) expiredmilisec = date.getTime();
        } catch (Exception e) {
        }

        long remaining_millis = expiredmilisec - new Date().getTime();
        // 7 * 24 * 3600 * 1000 = 604,800,000 ms, one week, which still fits in an int before it
        // is widened for the long comparison. A week or more left goes straight on, anything
        // between zero and a week also goes on, and zero or less sends the user to login.
        if (remaining_millis >= 7 * 24 * 3600 * 1000) {
            if (appInfoModel.getResult() != null && !appInfoModel.getResult().isEmpty()) {
                loadingData();
            } else {
                startLoginActivity("", wordModels);
            }
        } else if (remaining_millis > 0L) {
            if (appInfoModel.getResult() != null && !appInfoModel.getResult().isEmpty()) {
                loadingData();
            } else {
                startLoginActivity("", wordModels);
            }
        } else {
            startLoginActivity("", wordModels);
        }
    }

    /**
     * Opens LoginActivity with the portal list, the given URL, the words as JSON and an expiry
     * flag, then finishes this activity. Portal URLs come from the result list, or from the dns
     * list only when the result list is null or empty; null entries and null URLs are skipped.
     */
    private void startLoginActivity(String currentUrl, WordModels wordModels) {
        Intent startMain = new Intent(MainActivity.this, LoginActivity.class);

        // Passar todos os portais disponíveis
        List<AppInfoModel.UrlModel> portals;
        if (appInfoModel != null) {
            portals = appInfoModel.getResult();
        } else {
            portals = new ArrayList<>();
        }

        // Se não há portais na result, usar os da dns como fallback
        List<AppInfoModel.DnsModel> dnsPortals;
        if (appInfoModel != null) {
            dnsPortals = appInfoModel.getDns();
        } else {
            dnsPortals = new ArrayList<>();
        }

        // Verificar se a assinatura está expirada
        LoginModel user = preferenceHelper.getUserInfo();
        boolean isExpired = false;
        // Counts as expired only when stored user info has a positive exp_date in seconds that is
        // earlier than now; no user info means not expired.
        if (user != null && user.getExp_date() != null && user.getExp_date() > 0) {
            long expTime = user.getExp_date() * 1000L;
            long currentTime = new Date().getTime();
            if (currentTime > expTime) {
                isExpired = true;
            }
        }

        ArrayList<String> portalUrls = new ArrayList<>();

        if (portals != null && !portals.isEmpty()) {
            // Coletar as URLs dos portais
            ArrayList<String> urls = new ArrayList<>();
            for (AppInfoModel.UrlModel portal : portals) {
                if (portal != null && portal.getUrl() != null) {
                    urls.add(portal.getUrl());
                }
            }
            portalUrls = urls;

        } else if (dnsPortals != null && !dnsPortals.isEmpty()) {
            for (AppInfoModel.DnsModel dns : dnsPortals) {
                if (dns != null && dns.getUrl() != null) {
                    portalUrls.add(dns.getUrl());
                }
            }
        }
        startMain.putStringArrayListExtra("com.vupurple.player.EXTRA_PORTALS_JSON", portalUrls);
        startMain.putExtra("url", currentUrl);
        startMain.putExtra("words", new Gson().toJson(wordModels));
        startMain.putExtra("is_expired", isExpired);

        startActivity(startMain);
        finish();
    }

    /**
     * Garante que a aplicação seja completamente encerrada, incluindo o processo
     */
    private void finishApp() {
        // Encerrar a VM
        System.exit(0);

        // Finalizar o processo
        android.os.Process.killProcess(android.os.Process.myPid());

        // Remover todas as atividades da pilha
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            List<ActivityManager.AppTask> tasks = am.getAppTasks();
            if (tasks != null && !tasks.isEmpty()) {
                tasks.get(0).setExcludeFromRecents(true);
            }
        }

        // Fechar a atividade atual
        finishAndRemoveTask();
    }

    /**
     * Mostra o dialog de descrição baseado no tipo e dados
     * @param title Título do dialog
     * @param description Descrição do dialog
     * @param dialogType Tipo do dialog (-1 encerra a aplicação ao tentar novamente)
     */
    private void showDescriptionDlgFragment(String title, String description, int dialogType) {
        // Esconder o loader (image_gif) para que fique em cima dele
        if (image_gif != null) {
            image_gif.setVisibility(View.GONE);
        }
        // A previous dialog with the same tag is removed and flushed with
        // executePendingTransactions before the new one is shown, so two description dialogs never
        // stack.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("fragment_description");
        if (prev != null) {
            ft.remove(prev);
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }

        // Uses the current portal's payment link, else the first non-empty link in the result
        // list; when the current portal returns null and none is found, null is passed to the
        // dialog.
        String pagamentoLink = (currentUrlModel != null) ? currentUrlModel.getPagamento_link() : "";

        if (pagamentoLink == null || pagamentoLink.isEmpty()) {
            if (appInfoModel != null && appInfoModel.getResult() != null && !appInfoModel.getResult().isEmpty()) {
                for (int i = 0; i < appInfoModel.getResult().size(); i++) {
                    AppInfoModel.UrlModel model = appInfoModel.getResult().get(i);
                    if (model != null) {
                        String pagamentoLinkPortal = model.getPagamento_link();
                        if (pagamentoLinkPortal != null && !pagamentoLinkPortal.isEmpty()) {
                            pagamentoLink = pagamentoLinkPortal;
                            break;
                        }
                    }
                }
            }
        }

        descriptionDlgFragment = DescriptionDlgFragment.newInstance(this, title, description, dialogType, pagamentoLink);
        descriptionDlgFragment.setListener(new DescriptionDlgFragment.DescriptionListener() {
            @Override
            public void onExit() {
                // Fechar dialog e encerrar aplicação
                descriptionDlgFragment.dismiss();
                finishApp();
            }

            @Override
            public void onRetry() {
                // Fechar dialog e tentar novamente
                descriptionDlgFragment.dismiss();

                if (dialogType == -1) {
                    finishApp();
                } else {
                    loadingData();
                }
            }

            @Override
            public void onPayment(String expireDate) {
                // Iniciar a verificação do pagamento
                verificarPagamento(expireDate);
            }
        });

        try {
            // show throws IllegalStateException after the activity state is saved; loading
            // continues instead of the dialog being shown.
            descriptionDlgFragment.show(fm, "fragment_description");
        } catch (IllegalStateException e) {
            loadingData();
        }
    }

    /**
     * Mostra animação de celebração quando pagamento é confirmado
     */
    private void mostrarAnimacaoPagamentoConfirmado() {

        if (descriptionDlgFragment != null && descriptionDlgFragment.getDialog() != null) {
            // Obter o dialog e mostrar animação simples inline
            android.app.Dialog dialog = descriptionDlgFragment.getDialog();
            // getDialog() was checked just above, so the dialog exists; the overlay is added to
            // the dialog's own window, not the activity's.
            View rootView = dialog.getWindow().getDecorView();

            // Criar um overlay animado simples
            if (rootView instanceof ViewGroup) {
                ViewGroup rootGroup = (ViewGroup) rootView;

                // Criar um FrameLayout como overlay
                android.widget.FrameLayout overlay = new android.widget.FrameLayout(this);
                overlay.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                ));

                // Fundo semi-transparente
                View background = new View(this);
                background.setBackgroundColor(0x80000000); // Preto semi-transparente
                android.widget.FrameLayout.LayoutParams bgParams = new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                background.setLayoutParams(bgParams);

                // Texto de confirmação
                android.widget.TextView textView = new android.widget.TextView(this);
                textView.setText("✅ PAGAMENTO CONFIRMADO!");
                textView.setTextColor(Color.WHITE);
                textView.setTextSize(24);
                textView.setGravity(android.view.Gravity.CENTER);
                android.widget.FrameLayout.LayoutParams textParams = new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                textParams.gravity = android.view.Gravity.CENTER;
                textView.setLayoutParams(textParams);

                // Adicionar elementos
                overlay.addView(background);
                overlay.addView(textView);
                rootGroup.addView(overlay);

                // Animações
                Animation scaleAnimation = new android.view.animation.ScaleAnimation(
                        0.5f, 1f, 0.5f, 1f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f
                );
                scaleAnimation.setDuration(500);

                Animation fadeAnimation = new android.view.animation.AlphaAnimation(0f, 1f);
                fadeAnimation.setDuration(500);

                // Iniciar animações
                textView.startAnimation(scaleAnimation);
                background.startAnimation(fadeAnimation);

                // Após 2 segundos fechar o dialog e recriar a atividade
                overlay.postDelayed(new ActivityTask(this, 3), 2000);
            } else {
                // Fallback: apenas fechar dialog e recriar
                descriptionDlgFragment.dismiss();
                // recreate runs onCreate again, so the whole startup chain including the app-info
                // request starts over.
                recreate();
            }
        } else {
            // Fallback: apenas recriar a atividade
            if (descriptionDlgFragment != null) {
                descriptionDlgFragment.dismiss();
            }
            recreate();
        }
    }

    /**
     * Marks payment checking with the expiry date seen by the dialog, shows the loader again and
     * re-sends request 1000; handleRequestCode1000 compares the new expiry with this one.
     */
    private void verificarPagamento(String currentExpireDate) {
        // Ativar modo de verificação de pagamento
        isVerificandoPagamento = true;
        expireDateParaVerificacao = currentExpireDate;

        // Mostrar GIF de carregamento novamente
        if (image_gif != null) {
            image_gif.setVisibility(View.VISIBLE);
        }

        getUserInfoModel();
    }

    private void showExitDlgFragment() {
        // Same remove-then-flush step as the description dialog, so at most one exit dialog is
        // present.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("fragment_exit");
        if (prev != null) {
            ft.remove(prev);
            ft.commitAllowingStateLoss();
            fm.executePendingTransactions();
        }

        // Title, message and button texts all come from wordModels, so they follow the words
        // loaded by checkAppInfoModel or the defaults set in the field.
        exitDlgFragment = ExitDlgFragment.newInstance(wordModels.getExit(),
                wordModels.getExit_description(),
                wordModels.getStr_yes(),
                wordModels.getNo());

        exitDlgFragment.setListener(new ExitDlgFragment.ExitListener() {
            @Override
            public void onCancel() {
                // Botão "Não" clicado
            }

            @Override
            public void onConfirm() {
                // Botão "Sim" clicado
                finishApp();
            }
        });

        try {
            exitDlgFragment.show(fm, "fragment_exit");
        } catch (IllegalStateException e) {
            // If the dialog cannot be shown because state is already saved, the app is ended
            // without asking.
            finishApp();
        }
    }

    // Utilitário seguro para ler os dados salvos, retornando string vazia em caso de erro
    private String safeReadFile() {
        // Null content and any Throwable both give an empty string, which checkLocalStorageAccount
        // reads as "nothing stored".
        String content = "";
        try {
            String storedInfo = AppUtils.readStoredAppInfo();
            if (storedInfo != null) {
                content = storedInfo;
            }
        } catch (Throwable t) {
        }
        return content;
    }


    private void getMacAddress() {
        // Resets the retry counter, fills in defaults for unset preferences, then sends the
        // app-info request.
        failed_count = 0;

        if (preferenceHelper.getLanguage() == null) {
            // Language defaults to the system locale's language code only when none is saved.
            String langCode = Locale.getDefault().getLanguage();
            preferenceHelper.setLanguage(langCode);
        }

        // Size setting 0 means unset: large screens get 46, or 35 in compact mode, other screens
        // get 12; a saved value is never overwritten.
        if (preferenceHelper.getSizeSetting() == 0) {
            if (AppHelper.isLargeScreen(this)) {
                preferenceHelper.setSizeSetting(46);
                if (AppUtils.isCompactMode()) {
                    preferenceHelper.setSizeSetting(35);
                }
            } else {
                preferenceHelper.setSizeSetting(12);
            }
        }

        getUserInfoModel();
    }

    private void getUserInfoModel() {
        // The request payload is built by Security from the MAC address, the fixed string "1.5"
        // and device_type, and the reply comes back to OnGetResponseResult with request code 1000.
        String mac = AppUtils.getMacAddress(this);
        String data = Security.getStringData(mac, "1.5", device_type).trim();
        JSONObject params = Security.getJsonData(data);
        GetDataRequest dr = new GetDataRequest(this, 1000);
        dr.getResponse(params, AppConstants.API_URL);
        dr.setOnGetResponseListener(this);
    }

    private void loadingData() {
        // Shows the loader, finds the saved server among the portals, and starts the login that
        // fits its type.
        this.image_gif.setVisibility(View.VISIBLE);
        this.playlist_position = AppHelper.getPlaylistPosition(this);
        String server = preferenceHelper.getServerUrl();
        if (server == null) server = "";
        // With no saved server, saved images are loaded first and login opens in the callback,
        // whatever the load result.
        if (server.isEmpty()) {
            String logoUrlPref = preferenceHelper.getLogoUrl();
            String bgUrlPref = preferenceHelper.getBackgroundUrl();
            ImageLoaderHelper.loadImages(this, logoUrlPref, bgUrlPref, new ImageLoaderHelper.ImageLoadCallback() {
                @Override
                public void onComplete(boolean success, boolean fromCache) {
                    startLoginActivity("", wordModels);
                }
            });
            return;
        }
        AppInfoModel.UrlModel urlModel = null;
        if (appInfoModel != null && appInfoModel.getResult() != null && !appInfoModel.getResult().isEmpty()) {
            for (AppInfoModel.UrlModel model : appInfoModel.getResult()) {
                if (model == null) continue;
                String u = model.getUrl();
                if (u == null) continue;
                if (server.contains(u) || u.contains(server)) {
                    urlModel = model;
                    break;
                }
            }
        } else {
            // Without a result list, a synthetic "xc" portal is built from the saved server, so a
            // saved login still works offline.
            AppInfoModel.UrlModel fallback = new AppInfoModel.UrlModel();
            fallback.setUrl(server);
            fallback.setType("xc");
            urlModel = fallback;
        }
        if (urlModel == null) {
            // No matching portal opens login with the saved server filled in.
            startLoginActivity(server, wordModels);
            return;
        }
        this.currentUrlModel = urlModel;
        // Portal type is checked before the m3u test, so a portal URL containing ".m3u" still goes
        // through MAC login; its cleaned URL replaces the saved server and the portal profile is
        // cleared.
        if ("portal".equalsIgnoreCase(urlModel.getType())) {
            preferenceHelper.setLoginType("portal");
            this.real_url = AppUtils.formatPortalUrl(AppUtils.cleanPortalUrl(currentUrlModel.getUrl()));
            preferenceHelper.setServerUrl(this.real_url);
            preferenceHelper.setPortalProfile(null);
            mac_login(AppUtils.buildPortalLoginUrl(real_url), null);
            return;
        }
        // M3U is recognised by ".m3u" or "type=m3u" anywhere in the URL, in any case.
        if (urlModel.getUrl().toLowerCase(Locale.US).contains(".m3u") || urlModel.getUrl().toLowerCase(Locale.US).contains("type=m3u")) {
            preferenceHelper.setLoginType("m3u");
            reloadM3UData(currentUrlModel.getUrl(), wordModels);
        } else {
            // Every non-portal, non-m3u URL is saved as login type "xc"; only XUI URLs take
            // goToXUILogin, all others take goToLogin.
            if ("xc".equalsIgnoreCase(urlModel.getType()) || currentUrlModel.getUrl().contains("username") || AppHelper.isXuiUrl(currentUrlModel.getUrl())) {
                preferenceHelper.setLoginType("xc");
                if (AppHelper.isXuiUrl(currentUrlModel.getUrl())) {
                    goToXUILogin(currentUrlModel.getUrl(), wordModels);
                    return;
                }
            } else {
                preferenceHelper.setLoginType("xc");
            }

            goToLogin(currentUrlModel.getUrl(), wordModels);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Startup continues whether or not the permission was granted.
        getMacAddress();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // ===== Ciclo de vida =====
    @Override
    public void onResume() {
        // Images are reapplied on each resume, so ones saved while the activity was in the
        // background show up.
        super.onResume();
        loadDynamicImages();
    }

    /**
     * Carrega imagens dinâmicas salvas nas preferências. Usado no onCreate, no onResume e após a resposta do servidor.
     */
    private void loadDynamicImages() {
        // Applies the saved logo and background URLs to this layout, with home_logo and
        // background_gradient passed as default drawables.
        String logoUrl = preferenceHelper.getLogoUrl();
        String bgUrl = preferenceHelper.getBackgroundUrl();

        // Carregar logo dinâmica (view 'logo' em activity_main)
        ImageView logoView = findViewById(R.id.logo);
        if (logoView != null) {
            ImageLoaderHelper.loadLogo(this, logoView, logoUrl, true, R.drawable.home_logo);
        }

        // Aplicar background (root_layout_main). Guard contra null e fallback para decorView.
        View root = findViewById(R.id.root_layout_main);
        if (root == null) {
            // When the layout has no root_layout_main, the background goes onto the window's root
            // view instead.
            root = getWindow().getDecorView().getRootView();
            if (root == null) {
                return;
            }
        }
        ImageLoaderHelper.loadBackground(this, root, bgUrl, R.drawable.background_gradient);
    }
}
