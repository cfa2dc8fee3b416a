package com.welvonor.vu.player.player.parent.apps;

import android.app.Application;

import com.welvonor.vu.player.player.parent.parentmodel.CategoryModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The application; holds the category lists the screens show, filled by common.AppConstants.
 */
public class PurpleApp extends Application {
    public static List<CategoryModel> live_categories_filter = new ArrayList<>();
    public static List<CategoryModel> vod_categories_filter = new ArrayList<>();
    public static List<CategoryModel> series_categories_filter = new ArrayList<>();
}
