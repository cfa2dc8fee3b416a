package utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.welvonor.vu.player.player.mod.xc.model.LoginModel;
import com.welvonor.vu.player.player.parent.helper.PreferenceHelper;
import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Device identity, stored app info, URL shaping, screen setup and external players.
 */
public class AppUtils {
    private static final String APP_INFO_FILE = "app_info.dat";
    private static final String DEVICE_PREFS = "device";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String VLC_PACKAGE = "org.videolan.vlc";
    private static final String VLC_ACTIVITY = "org.videolan.vlc.gui.video.VideoPlayerActivity";
    private static final String[] MX_PACKAGES = {"com.mxtech.videoplayer.pro", "com.mxtech.videoplayer.ad"};
    private static final String MX_ACTIVITY = "com.mxtech.videoplayer.ActivityScreen";

    private static Context appContext;

    /**
     * An installed external player: the package and the activity to start.
     */
    public static class PlayerInfo {
        public String packageName;
        public String className;

        public PlayerInfo(String packageName, String className) {
            this.packageName = packageName;
            this.className = className;
        }
    }

    /**
     * Keeps the application context for saveAppInfo, readStoredAppInfo, isCompactMode and setCurrentLogin.
     */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    /**
     * ANDROID_ID, or when there is none an id generated once and kept.
     */
    public static synchronized String getDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && !androidId.isEmpty()) {
            return androidId;
        }
        SharedPreferences prefs = context.getSharedPreferences(DEVICE_PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /**
     * The MAC the login screen shows, derived from the device id.
     */
    public static String getMacAddress(Context context) {
        return generateMacFromDevice(getDeviceId(context), "android", "1.5");
    }

    /**
     * The first 6 bytes of SHA-256("deviceId|type|version") as a MAC, with the lowest bit of the
     * first octet cleared (the same algorithm as LoginActivity).
     */
    private static String generateMacFromDevice(String deviceId, String type, String version) {
        try {
            String input = deviceId + "|" + type + "|" + version;
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder mac = new StringBuilder();
            for (int i = 0; i < 6; i++) {
                int octet = hash[i] & 0xFF;
                if (i == 0) {
                    octet &= 0xFE;
                } else {
                    mac.append(':');
                }
                mac.append(String.format(Locale.US, "%02X", octet));
            }
            return mac.toString();
        } catch (Exception e) {
            return "00:00:00:00:00:00";
        }
    }

    /**
     * Writes the app info as Base64 of its JSON to a file; readStoredAppInfo gives it back.
     */
    public static void saveAppInfo(AppInfoModel model) {
        if (appContext == null || model == null) {
            return;
        }
        byte[] json = new Gson().toJson(model).getBytes(StandardCharsets.UTF_8);
        String text = Base64.encodeToString(json, Base64.DEFAULT);
        try (OutputStream out = new FileOutputStream(new File(appContext.getFilesDir(), APP_INFO_FILE))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }

    /**
     * The text saveAppInfo wrote, or null when it is missing or unreadable.
     */
    public static String readStoredAppInfo() {
        if (appContext == null) {
            return null;
        }
        File file = new File(appContext.getFilesDir(), APP_INFO_FILE);
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * A display at most 720 pixels high.
     */
    public static boolean isCompactMode() {
        return appContext != null && appContext.getResources().getDisplayMetrics().heightPixels <= 720;
    }

    /**
     * Trimmed, with "http://" when there is no scheme, ending with '/'.
     */
    public static String formatPortalUrl(String url) {
        String result = url == null ? "" : url.trim();
        if (result.isEmpty()) {
            return result;
        }
        if (!result.contains("://")) {
            result = "http://" + result;
        }
        return result.endsWith("/") ? result : result + "/";
    }

    /**
     * The portal base: trimmed, without a trailing "portal.php" or "load.php" and without a
     * trailing "c" or "c/" path part.
     */
    public static String cleanPortalUrl(String url) {
        String result = url == null ? "" : url.trim();
        String lower = result.toLowerCase(Locale.US);
        if (lower.endsWith("portal.php")) {
            result = result.substring(0, result.length() - "portal.php".length());
        } else if (lower.endsWith("load.php")) {
            result = result.substring(0, result.length() - "load.php".length());
        }
        lower = result.toLowerCase(Locale.US);
        if (lower.endsWith("/c/")) {
            result = result.substring(0, result.length() - 2);
        } else if (lower.endsWith("/c")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * The portal.php of a portal base.
     */
    public static String buildPortalLoginUrl(String baseUrl) {
        String base = baseUrl == null ? "" : baseUrl;
        return (base.endsWith("/") ? base : base + "/") + "portal.php";
    }

    /**
     * Keeps the screen on and hides the system bars.
     */
    public static void prepareActivity(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setFullscreen(activity);
    }

    /**
     * Hides the status and navigation bars, immersive sticky.
     */
    @SuppressWarnings("deprecation")
    public static void setFullscreen(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * The VLC video player when installed, else null.
     */
    public static PlayerInfo getVlcPlayerInfo(Context context) {
        return isInstalled(context, VLC_PACKAGE) ? new PlayerInfo(VLC_PACKAGE, VLC_ACTIVITY) : null;
    }

    /**
     * The first installed MX Player (pro, then free), else null.
     */
    public static PlayerInfo getMxPlayerInfo(Context context) {
        for (String packageName : MX_PACKAGES) {
            if (isInstalled(context, packageName)) {
                return new PlayerInfo(packageName, MX_ACTIVITY);
            }
        }
        return null;
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * exp_date (epoch seconds) as dd/MM/yyyy; "" when null or 0.
     */
    public static String formatExpDate(Long seconds) {
        if (seconds == null || seconds == 0) {
            return "";
        }
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date(seconds * 1000L));
    }

    /**
     * value re-formatted from fromPattern to toPattern; value itself when it cannot be parsed.
     */
    public static String convertDateFormat(String fromPattern, String toPattern, String value) {
        if (value == null) {
            return null;
        }
        try {
            SimpleDateFormat from = new SimpleDateFormat(fromPattern, Locale.US);
            from.setLenient(false);
            return new SimpleDateFormat(toPattern, Locale.getDefault()).format(from.parse(value));
        } catch (ParseException | IllegalArgumentException e) {
            return value;
        }
    }

    /**
     * Stores the account AccountDlgFragment shows; null clears it.
     */
    public static void setCurrentLogin(LoginModel model) {
        if (appContext != null) {
            new PreferenceHelper(appContext).setUserInfo(model);
        }
    }
}
