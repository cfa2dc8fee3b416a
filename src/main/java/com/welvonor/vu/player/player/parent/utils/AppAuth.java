package com.welvonor.vu.player.player.parent.utils;

import android.content.Context;

/**
 * Checks that the code runs as this app.
 */
public class AppAuth {
    private static final String PACKAGE_NAME = "com.welvonor.vu.player.player";

    /**
     * True only when the context's package is this app's own.
     */
    public static boolean verify(Context context) {
        return context != null && PACKAGE_NAME.equals(context.getPackageName());
    }
}
