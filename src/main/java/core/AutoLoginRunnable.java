/*
 * Wraps a call to MainActivity.performAutoLoginAttempt so it can be run as a Runnable; the
 * constructor captures the activity, portal id, credentials, app info and earlier-login flag, and
 * run passes them on unchanged.
 */
package core;

import com.welvonor.vu.player.player.MainActivity;
import com.welvonor.vu.player.player.parent.parentmodel.AppInfoModel;

/**
 * Runs MainActivity's auto-login attempt (task 1) with the given portal and credentials.
 */
public class AutoLoginRunnable implements Runnable {
    private final MainActivity activity;
    private final String dnsId;
    private final String username;
    private final String password;
    private final AppInfoModel infoModel;
    private final boolean wasPreviouslyLoggedIn;
    private final int task;

    public AutoLoginRunnable(MainActivity activity, String dnsId, String username, String password,
                             AppInfoModel infoModel, boolean wasPreviouslyLoggedIn, int task) {
        this.activity = activity;
        this.dnsId = dnsId;
        this.username = username;
        this.password = password;
        this.infoModel = infoModel;
        this.wasPreviouslyLoggedIn = wasPreviouslyLoggedIn;
        this.task = task;
    }

    @Override
    public void run() {
        // Only task 1 does anything; any other task value makes run return without a call.
        if (task == 1) {
            MainActivity.performAutoLoginAttempt(activity, dnsId, username, password, infoModel, wasPreviouslyLoggedIn);
        }
    }
}
