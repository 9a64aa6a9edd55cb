/*
 * Tests SettingsActivity opened the way MainActivity starts it. openSettings reads the status,
 * clicks the settings button and builds SettingsActivity from the captured intent, and handBack
 * delivers its result to MainActivity. The tests check how offsets map to bar positions and
 * labels, how a chosen location sets the coordinates, and what MainActivity sends and shows
 * afterwards. One test turns GPS off and checks the location-settings request.
 */
package com.example.astro_dimmer_v4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SettingsTest extends DeviceTestBase {
    private IntentForResult request;
    private SettingsActivity settings;

    /** "Status", then "Einstellungen": the settings screen opens with what MainActivity hands it. */
    private void openSettings() {
        readStatus();
        click(R.id.button_settings);
        request = shadowOf(activity).getNextStartedActivityForResult();
        settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();
    }

    /** Delivers what the settings screen set as its result to MainActivity. */
    private void handBack() {
        assertTrue(settings.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
    }

    private SeekBar bar(int id) {
        return settings.findViewById(id);
    }

    private String label(int id) {
        return ((TextView) settings.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTheHandedValuesAndThePhonesLocation() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.5);
        here.setLongitude(7.25);
        here.setTime(System.currentTimeMillis());
        // The simulated fix becomes the phone's location, which MainActivity passes on as extras.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        device.saOffset = 1800; device.suOffset = -3600;
        device.relonOffset[1] = 600; device.relonOffset[2] = -600;
        device.reloffOffset[1] = 7200; device.reloffOffset[2] = -90;
        device.summer = 1; device.relEn = 1; device.locationIndex = 7;

        openSettings();

        Bundle handed = request.intent.getExtras();
        assertEquals(7.25, handed.getDouble("LOCATION_LAENGE"), 0);
        assertEquals(50.5, handed.getDouble("LOCATION_BREITE"), 0);
        // A zero offset sits at 120 and each step is one minute: 1800 s = 30 min gives 120 + 30 =
        // 150, and −3600 s gives 60.
        assertEquals(150, bar(R.id.seekBar_time_sa).getProgress());
        assertEquals("30 min", label(R.id.textView_sa));
        assertEquals(60, bar(R.id.seekBar_time_su).getProgress());
        assertEquals("-60 min", label(R.id.textView_su));
        assertEquals(130, bar(R.id.seekBar_time_relon_sa).getProgress());
        assertEquals("-10 min", label(R.id.textView_relon_su));
        assertEquals(240, bar(R.id.seekBar_time_reloff_sa).getProgress());
        // −90 s shows as 119 and "-1 min": the part below a whole minute is dropped.
        assertEquals(119, bar(R.id.seekBar_time_reloff_su).getProgress());
        assertEquals("-1 min", label(R.id.textView_reloff_su));
        assertTrue(((CheckBox) settings.findViewById(R.id.switch_en_sommer)).isChecked());
        assertTrue(((CheckBox) settings.findViewById(R.id.switch_en_relais)).isChecked());
        // The spinner position follows the device's location index.
        assertEquals(7, ((Spinner) settings.findViewById(R.id.spinner_standort)).getSelectedItemPosition());
    }

    @Test
    public void choosingALocationAndMovingAnOffsetBar() {
        openSettings();
        ((Spinner) settings.findViewById(R.id.spinner_standort)).setSelection(12);
        // The selection listener runs from the looper, so the looper is idled before the fields
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.133, settings.breite, 0);
        assertEquals(11.567, settings.laenge, 0);
        assertEquals(1.0, settings.zone, 0);

        bar(R.id.seekBar_time_su).setProgress(90);
        // Progress 90 is 30 steps below 120: −30 min = −1800 s.
        assertEquals(-1800, settings.su_time_offset);
        assertEquals("-30 min", label(R.id.textView_su));
    }

    @Test
    public void returnHandsEveryValueBackAndMainSendsTheOffsets() {
        // Sunrise is 07:00, so the 1800 s offset set below shows as "07:30".
        device.sunrise = 7 * 3600;
        openSettings();
        ((Spinner) settings.findViewById(R.id.spinner_standort)).setSelection(12);
        shadowOf(Looper.getMainLooper()).idle();
        bar(R.id.seekBar_time_sa).setProgress(150);
        // Progress 60 is −60 min, so relay-on at sunset is 18:00 − 1 h = "17:00".
        bar(R.id.seekBar_time_relon_su).setProgress(60);
        // The click turns the relay enable from the device's 0 to 1.
        settings.findViewById(R.id.switch_en_relais).performClick();
        settings.findViewById(R.id.button_return).performClick();

        handBack();

        assertEquals("07:30", text(R.id.textView_time_sa));
        assertEquals("17:00", text(R.id.textView_time_su_relon));
        assertEquals("18:00", text(R.id.textView_time_su_reloff));
        // The fields follow the order DeviceStandIn.setOffsets reads them: summer, relay enable,
        // sunrise and sunset offsets, two relay-on and two relay-off offsets, longitude, latitude,
        // zone, then the location index.
        assertTrue(sent().get(1).startsWith("set_all_offset;0,1,1800,0,0,-3600,0,0,11.567,48.133,1.0,12,12,"));
        await(() -> device.locationIndex == 12);
        assertEquals(1800, device.saOffset);
        assertEquals(-3600, device.relonOffset[2]);
        assertEquals(1, device.relEn);
        assertEquals(48.133, device.latitude, 0);
        assertEquals(11.567, device.longitude, 0);
        assertEquals(1.0, device.zone, 0);
        // The second reply, after statall, is the device's answer to the offsets.
        await(() -> replies().size() > 1 && replies().get(1).startsWith("statensommer"));
    }

    @Test
    public void setClockThenBackSendsTodaysClockFirst() {
        openSettings();
        Button clock = settings.findViewById(R.id.button_zeit_stellen);
        clock.performClick();
        assertEquals("Uhr wird gesetzt", clock.getText().toString());
        // Pressing the clock button only marks it with a label and a yellow background; the clock
        // is sent with the result.
        assertEquals(R.drawable.btn_yello, shadowOf(clock.getBackground()).getCreatedFromResId());
        settings.findViewById(R.id.switch_en_sommer).performClick();
        // Going back instead of pressing return still finishes with a result, as handBack checks.
        settings.onBackPressed();

        handBack();

        String today = new SimpleDateFormat("dd,MM,yyyy,").format(new Date());
        // With the clock marked, the command starts with today's date, which DeviceStandIn uses to
        // shift its clock.
        assertTrue(sent().get(1).startsWith("set_all_offset_uhr;" + today));
        await(() -> replies().size() > 1 && replies().get(1).startsWith("clock"));
        assertEquals(1, device.summer);
        assertTrue(text(R.id.textView_Clock).startsWith(new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
    }

    @Test
    public void gpsOffOpensLocationSettingsWhoseReturnLeavesTheAppAsItWas() {
        // A time is picked first so the test can show that nothing was reset after the round trip.
        pickTime(R.id.textView_time_T1, 9, 15);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Turning the GPS provider off makes MainActivity start the system location settings for a
        // result.
        shadowOf(Looper.getMainLooper()).idle();

        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        // The request code differs from MainActivity.REQUEST_ID, so this request can be told apart
        // from the settings screen's.
        assertNotEquals(MainActivity.REQUEST_ID, started.requestCode);
        // The activity goes through leaving and coming back, as when the user returns from the
        // system settings.
        controller.pause().stop().restart().start().resume();
        assertFalse(activity.isFinishing());
        assertEquals("09:15", text(R.id.textView_time_T1));
    }
}
