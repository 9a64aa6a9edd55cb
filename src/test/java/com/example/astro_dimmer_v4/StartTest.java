/*
 * Starts MainActivity from the package's launch intent, as the launcher would, with no
 * DeviceStandIn running. It checks the action bar that comes with the activity's theme, the
 * default "00:00" on timer 1, and that the status line reports the device network as joined.
 */
package com.example.astro_dimmer_v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.TextView;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsMainActivityWithItsThemeAndJoinsTheDeviceWifi() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.example.astro_dimmer_v4");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        assertNotNull(activity.getSupportActionBar());
        assertEquals("00:00", ((TextView) activity.findViewById(R.id.textView_time_T1)).getText().toString());
        assertEquals(" Server verbunden", activity.connectivtext.getText().toString());
    }
}
