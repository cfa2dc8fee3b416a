package com.welvonor.vu.player.player;

import android.os.Looper;
import android.provider.Settings;

import common.AppConstants;

import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import stubserver.StubServer;

/**
 * Starts the stand-in server in-process for a test, points the panel address at it and gives the
 * device the id whose MAC the server's data knows.
 */
public class StubServerRule extends ExternalResource {
    public static final String DEVICE_ID = "robolectric-device";
    public StubServer server;

    @Override
    protected void before() throws Throwable {
        server = StubServer.start(0);
        AppConstants.API_URL = server.baseUrl() + "api/app";
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
    }

    @Override
    protected void after() {
        server.stop();
    }

    public String base() {
        return server.baseUrl();
    }

    /**
     * Runs the main looper, as Android would, until the condition holds; false after 15 s.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
