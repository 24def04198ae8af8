package com.mitara.handinhand;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void boots() {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("HandInHand", app.getString(R.string.app_name));
    }
}
