package common;

import android.content.Context;

import com.welvonor.vu.player.player.parent.apps.PurpleApp;
import com.welvonor.vu.player.player.parent.parentmodel.CategoryModel;

import data.DatabaseManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The panel address and the category lists the screens show.
 */
public class AppConstants {
    /**
     * The panel's address. Not final, so a run or a test can point it at another server.
     */
    public static String API_URL = "http://panel.example/api/app";
    /**
     * Ids of the VOD categories whose names look adult; recomputed by loadVodCategories.
     */
    public static Set<String> excludedVodIds = new HashSet<>();

    public static void loadLiveCategories(List<String> filter, Context ctx) {
        PurpleApp.live_categories_filter = visible(DatabaseManager.getInstance().getLiveCategories(), filter);
    }

    public static void loadVodCategories(List<String> filter, Context ctx) {
        List<CategoryModel> stored = DatabaseManager.getInstance().getVodCategories();
        Set<String> excluded = new HashSet<>();
        for (CategoryModel category : stored) {
            if (isAdult(category.getName())) {
                excluded.add(category.getId());
            }
        }
        excludedVodIds = excluded;
        PurpleApp.vod_categories_filter = visible(stored, filter);
    }

    public static void loadSeriesCategories(List<String> filter, Context ctx) {
        PurpleApp.series_categories_filter = visible(DatabaseManager.getInstance().getSeriesCategories(), filter);
    }

    /**
     * The stored categories whose id is not in filter; when any remain, All, Recent and Favorite
     * come first (so Favorite is position 2).
     */
    private static List<CategoryModel> visible(List<CategoryModel> stored, List<String> filter) {
        List<CategoryModel> shown = new ArrayList<>();
        for (CategoryModel category : stored) {
            if (filter == null || !filter.contains(category.getId())) {
                shown.add(category);
            }
        }
        if (!shown.isEmpty()) {
            shown.add(0, new CategoryModel("all_id", "All"));
            shown.add(1, new CategoryModel("resume_id", "Recent"));
            shown.add(2, new CategoryModel("fav_id", "Favorite"));
        }
        return shown;
    }

    /**
     * Lowercased substring match, as XCHomeActivity.containsAdult judges M3U names.
     */
    private static boolean isAdult(String name) {
        if (name == null) return false;
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.contains("xxx") || lower.contains("adult") || lower.contains("porn");
    }
}
