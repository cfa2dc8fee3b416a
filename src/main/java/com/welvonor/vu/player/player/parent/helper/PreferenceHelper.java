/*
 * Wraps one private SharedPreferences file: the typed getters read keys directly with a default of
 * null, 0 or false, and the setters write through apply, with objects turned into JSON text by a
 * shared Gson. The three hidden-category filter lists work differently: load reads them into
 * fields when the helper is built and whenever it is called again, and their getters hand back
 * those cached lists, so a later write to the same keys is seen only after load. Unreadable JSON
 * never throws out of the private readers; it reads as null for objects and as an empty list for
 * filters.
 */
package com.welvonor.vu.player.player.parent.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvonor.vu.player.player.mod.xc.model.LoginModel;
import com.welvonor.vu.player.player.mod.xc.model.ServerModel;
import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's stored settings, in one SharedPreferences file; objects are kept as Gson JSON.
 * String getters give null when the value was never set.
 */
public class PreferenceHelper {
    /** The preferences file, also read by AppHelper. */
    static final String PREFS_NAME = "app_preferences";
    /**
     * Package-private so AppHelper.getPlaylistPosition can read it from the same file, defaulting
     * to 0.
     */
    static final String KEY_PLAYLIST_POSITION = "playlist_position";

    /**
     * Stored key names; renaming one leaves values saved under the old name unread.
     */
    private static final String KEY_SERVER_URL = "server_url";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_LOGO_URL = "logo_url";
    private static final String KEY_BACKGROUND_URL = "background_url";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_DEVICE_TYPE = "device_type";
    private static final String KEY_PORTAL_PROFILE = "portal_profile";
    private static final String KEY_MAC_ADDRESS = "mac_address";
    private static final String KEY_DEVICE_KEY = "device_key";
    private static final String KEY_APP_INFO = "app_info";
    private static final String KEY_USER_INFO = "user_info";
    private static final String KEY_SERVER_MODEL = "server_model";
    private static final String KEY_SIZE_SETTING = "size_setting";
    private static final String KEY_PLAYER_TYPE = "player_type";
    private static final String KEY_EXPIRATION_WARNING_SHOWN = "expiration_warning_shown";
    private static final String KEY_EXPIRED = "expired";
    private static final String KEY_LOGIN_FLAG = "login_flag";
    private static final String KEY_LAST_LOGIN_TIME = "last_login_time";
    private static final String KEY_LAST_UPDATE = "last_update";
    private static final String KEY_LIVE_FILTER = "live_filter";
    private static final String KEY_VOD_FILTER = "vod_filter";
    private static final String KEY_SERIES_FILTER = "series_filter";

    private static final Gson GSON = new Gson();
    /**
     * A TypeToken keeps the List<String> element type, which a plain Class object cannot express,
     * so Gson builds a list of strings.
     */
    private static final Type STRING_LIST = new TypeToken<List<String>>() {}.getType();

    private final SharedPreferences prefs;
    /**
     * Never null once load has run, since readList returns a list in every case.
     */
    private List<String> liveFilter;
    private List<String> vodFilter;
    private List<String> seriesFilter;

    public PreferenceHelper(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        load();
    }

    /**
     * Re-reads the hidden-category filters that getLiveFilter, getVodFilter and getSeriesFilter return.
     */
    public void load() {
        liveFilter = readList(KEY_LIVE_FILTER);
        vodFilter = readList(KEY_VOD_FILTER);
        seriesFilter = readList(KEY_SERIES_FILTER);
    }

    /**
     * Hands out the cached list itself; changes made through it are seen by later calls until load
     * replaces the list.
     */
    public List<String> getLiveFilter() { return liveFilter; }
    public List<String> getVodFilter() { return vodFilter; }
    public List<String> getSeriesFilter() { return seriesFilter; }

    /**
     * Each string getter gives null when the key was never set or was removed by a null write.
     */
    public String getServerUrl() { return prefs.getString(KEY_SERVER_URL, null); }
    public void setServerUrl(String value) { putString(KEY_SERVER_URL, value); }

    public String getUsername() { return prefs.getString(KEY_USERNAME, null); }
    public void setUsername(String value) { putString(KEY_USERNAME, value); }

    public String getPassword() { return prefs.getString(KEY_PASSWORD, null); }
    public void setPassword(String value) { putString(KEY_PASSWORD, value); }

    public String getLoginType() { return prefs.getString(KEY_LOGIN_TYPE, null); }
    public void setLoginType(String value) { putString(KEY_LOGIN_TYPE, value); }

    public String getLogoUrl() { return prefs.getString(KEY_LOGO_URL, null); }
    public void setLogoUrl(String value) { putString(KEY_LOGO_URL, value); }

    public String getBackgroundUrl() { return prefs.getString(KEY_BACKGROUND_URL, null); }
    public void setBackgroundUrl(String value) { putString(KEY_BACKGROUND_URL, value); }

    public String getLanguage() { return prefs.getString(KEY_LANGUAGE, null); }
    public void setLanguage(String value) { putString(KEY_LANGUAGE, value); }

    public String getDeviceType() { return prefs.getString(KEY_DEVICE_TYPE, null); }
    public void setDeviceType(String value) { putString(KEY_DEVICE_TYPE, value); }

    /** The Stalker profile JSON text. */
    public void setPortalProfile(String value) { putString(KEY_PORTAL_PROFILE, value); }

    public void setMacAddress(String value) { putString(KEY_MAC_ADDRESS, value); }
    public void setDeviceKey(String value) { putString(KEY_DEVICE_KEY, value); }

    public AppInfoModel getAppInfo() { return readObject(KEY_APP_INFO, AppInfoModel.class); }
    public void setAppInfo(AppInfoModel value) { putObject(KEY_APP_INFO, value); }

    public LoginModel getUserInfo() { return readObject(KEY_USER_INFO, LoginModel.class); }
    public void setUserInfo(LoginModel value) { putObject(KEY_USER_INFO, value); }

    public ServerModel getServerModel() { return readObject(KEY_SERVER_MODEL, ServerModel.class); }
    public void setServerModel(ServerModel value) { putObject(KEY_SERVER_MODEL, value); }

    /**
     * Int getters default to 0 and boolean ones to false when the key is absent.
     */
    public int getSizeSetting() { return prefs.getInt(KEY_SIZE_SETTING, 0); }
    public void setSizeSetting(int value) { prefs.edit().putInt(KEY_SIZE_SETTING, value).apply(); }

    public int getPlayerType() { return prefs.getInt(KEY_PLAYER_TYPE, 0); }

    public boolean isExpirationWarningShown() { return prefs.getBoolean(KEY_EXPIRATION_WARNING_SHOWN, false); }
    public void setExpirationWarningShown(boolean value) {
        prefs.edit().putBoolean(KEY_EXPIRATION_WARNING_SHOWN, value).apply();
    }

    public void setExpired(boolean value) { prefs.edit().putBoolean(KEY_EXPIRED, value).apply(); }
    public void setLoginFlag(boolean value) { prefs.edit().putBoolean(KEY_LOGIN_FLAG, value).apply(); }
    public void setLastLoginTime(long value) { prefs.edit().putLong(KEY_LAST_LOGIN_TIME, value).apply(); }
    public void setLastUpdate(long value) { prefs.edit().putLong(KEY_LAST_UPDATE, value).apply(); }

    /** A null value removes the key. */
    private void putString(String key, String value) {
        // apply changes the in-memory values at once and writes the file in the background, so a
        // getter called right after sees the new value, but no success result is returned.
        prefs.edit().putString(key, value).apply();
    }

    /** A null object removes the key. */
    private void putObject(String key, Object value) {
        // Gson's default leaves null fields out of the JSON text, so reading it back leaves those
        // fields null as well.
        putString(key, value == null ? null : GSON.toJson(value));
    }

    /** null when unset or not readable as that type. */
    private <T> T readObject(String key, Class<T> type) {
        try {
            // Gson returns null for a null string, which covers an unset key without a separate
            // check.
            return GSON.fromJson(prefs.getString(key, null), type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    /** An empty list when unset or unreadable. */
    private List<String> readList(String key) {
        try {
            // Example: stored ["12","40"] gives a list of those two ids; an unset key makes Gson
            // return null, replaced just below by a new empty list.
            List<String> list = GSON.fromJson(prefs.getString(key, null), STRING_LIST);
            return list != null ? list : new ArrayList<>();
        } catch (JsonParseException e) {
            // Each failure gives a fresh list, so the three filters never share one instance.
            return new ArrayList<>();
        }
    }
}
