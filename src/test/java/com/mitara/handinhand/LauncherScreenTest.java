/*
 * Checks that the manifest's Application is HIHApp and that its launcher activity is HomeActivity.
 * It then builds HomeActivity from that launch intent, drains the main looper, and expects the
 * request-help and offer-help buttons to be visible and the title bar shown. It calls no
 * ScreenTests.reset.
 */
package com.mitara.handinhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.mitara.handinhand.activity.HomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherScreenTest {
    @Test
    public void launcherFromManifestShowsHomeScreenThroughHIHApp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof HIHApp);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());

        Activity home = Robolectric.buildActivity(HomeActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_request_help).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_offer_help).getVisibility());
        // isShown also requires every ancestor to be visible and the view to be attached to a
        // window, so it checks more than a visibility lookup would.
        assertTrue(home.findViewById(R.id.title_bar).isShown());
    }
}
