/*
 * A Robolectric test that the app's launcher intent resolves to MainActivity, and that the
 * activity, once taken through setup, has its GIF, logo and root layout views.
 */
package com.welvonor.vu.player.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsMainActivityWithItsViews() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.welvonor.vu.player.player");
        // Resolving through the package manager checks the launcher entry the manifest declares,
        // not just that the class exists.
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launcher, 0).activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertNotNull(activity.findViewById(R.id.image_gif));
        assertNotNull(activity.findViewById(R.id.logo));
        assertNotNull(activity.findViewById(R.id.root_layout_main));
    }
}
