package com.welvonor.vu.player.player.parent.helper;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.format.DateFormat;

import com.welvonor.vu.player.player.parent.parentmodel.WordModels;

/**
 * Device and URL checks the screens share.
 */
public class AppHelper {

    /**
     * The words the screens show: the defaults of WordModels.
     */
    public static WordModels getWordModels(Context context) {
        return new WordModels();
    }

    /**
     * A large or extra-large screen, or a TV.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE || isTvDevice(context);
    }

    /**
     * The stored playlist position, 0 when unset.
     */
    public static int getPlaylistPosition(Context context) {
        return context.getSharedPreferences(PreferenceHelper.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(PreferenceHelper.KEY_PLAYLIST_POSITION, 0);
    }

    /**
     * True when the URL's query carries both username and password.
     */
    public static boolean isXuiUrl(String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        Uri uri = Uri.parse(url);
        // An opaque URI (such as "host:port/..." without a scheme) has no query to read.
        if (!uri.isHierarchical()) {
            return false;
        }
        return uri.getQueryParameter("username") != null && uri.getQueryParameter("password") != null;
    }

    /**
     * A TV by its UI mode or by the leanback feature.
     */
    public static boolean isTvDevice(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        if (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /**
     * The Xtream movie URL; server already ends with '/'.
     */
    public static String buildPlaybackUrl(String server, String user, String pass, String id, String ext) {
        return server + "movie/" + user + "/" + pass + "/" + id + "." + ext;
    }

    /**
     * "HH:mm" or "hh:mm a", as the system clock is set.
     */
    public static String getTimeFormat(Context context) {
        return DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
    }
}
