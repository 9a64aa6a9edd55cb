/*
 * Drives MainActivity's main screen against the DeviceStandIn. Each test presets device fields,
 * acts on widgets, and then checks both the widgets and the values the device stored. Counts of
 * logged sends show that widgets updated from a reply send nothing back. Other tests close the
 * server, answer with no reply, or move the phone's Wi-Fi through Robolectric's WifiManager
 * shadow. They check the status line, the saved network configuration, and that a failed command
 * leaves the screen as the user set it.
 */
package com.example.astro_dimmer_v4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class MainScreenTest extends DeviceTestBase {

    @Test
    public void statusFillsEveryWidgetWithoutEchoAndUnlocksSettings() {
        // Times are seconds since midnight: 7*3600 + 15*60 = 26100, shown as "07:15".
        device.txEn[1] = 1; device.txTime[1] = 7 * 3600 + 15 * 60; device.txDimm[1] = 40;
        device.txEn[4] = 1; device.txTime[4] = 22 * 3600 + 30 * 60; device.txDimm[4] = 90;
        device.saEn = 1; device.saOffset = 1800; device.saDimm = 20;
        // The shown sun times add the offset to the device's sun time: sunrise 06:00 + 1800 s
        // gives "06:30", and sunset 19:00 − 3600 s gives "18:00".
        device.suOffset = -3600; device.suDimm = 60; device.sunset = 19 * 3600;
        device.relonEn[1] = 1; device.relonTime[1] = 5 * 3600;
        device.reloffEn[2] = 1; device.reloffTime[2] = 23 * 3600;
        // Enable index 3 is relay-on at sunrise, with offset index 1: 06:00 − 30 min gives
        // "05:30". Index 4 is relay-off at sunset: 19:00 + 7200 s gives "21:00".
        device.relonEn[3] = 1; device.relonOffset[1] = -1800;
        device.reloffEn[4] = 1; device.reloffOffset[2] = 7200;

        readStatus();

        assertEquals("07:15", text(R.id.textView_time_T1));
        assertTrue(checked(R.id.switch_t1));
        assertEquals(40, progress(R.id.seekBar_T1));
        assertEquals("00:00", text(R.id.textView_time_T2));
        assertFalse(checked(R.id.switch_t2));
        assertEquals("22:30", text(R.id.textView_time_T4));
        assertTrue(checked(R.id.switch_t4));
        assertEquals(90, progress(R.id.seekBar_T4));
        assertTrue(checked(R.id.switch_sa));
        assertEquals(20, progress(R.id.seekBar_time_sa));
        assertEquals("06:30", text(R.id.textView_time_sa));
        assertFalse(checked(R.id.switch_su));
        assertEquals(60, progress(R.id.seekBar_time_su));
        assertEquals("18:00", text(R.id.textView_time_su));
        assertTrue(checked(R.id.switch_time1_relon));
        assertEquals("05:00", text(R.id.textView_time1_relon));
        assertFalse(checked(R.id.switch_time1_reloff));
        assertTrue(checked(R.id.switch_time2_reloff));
        assertEquals("23:00", text(R.id.textView_time2_reloff));
        assertTrue(checked(R.id.switch_time_sa_relon));
        assertEquals("05:30", text(R.id.textView_time_sa_relon));
        assertFalse(checked(R.id.switch_time_sa_reloff));
        assertEquals("06:00", text(R.id.textView_time_sa_reloff));
        assertTrue(checked(R.id.switch_time_su_reloff));
        assertEquals("21:00", text(R.id.textView_time_su_reloff));
        // The device's clock has no shift here, so its date is today's.
        assertTrue(text(R.id.textView_Clock).startsWith(new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        // The switches set from the reply do not send their values back to the device.
        assertEquals(Collections.singletonList("get_all;\n"), sent());

        click(R.id.button_settings);
        // This opens only because a status was read first; settingsBeforeStatusOnlyShowsAToast
        // covers the other case.
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void twilightTimePickerSendsTimeAndTheReplyLandsWithoutEcho() {
        device.txEn[3] = 1;
        device.txDimm[3] = 77;

        // The picker opens at 00:00 because no time has been read from the device.
        assertArrayEquals(new int[] {0, 0}, pickTime(R.id.textView_time_T3, 18, 45));
        assertEquals("18:45", text(R.id.textView_time_T3));
        // The bar changes only when the stattime reply for timer 3 is applied, since the 77 was
        // preset on the device, not on the screen.
        await(() -> progress(R.id.seekBar_T3) == 77);
        // 18*3600 + 45*60 = 67500.
        assertEquals(67500, device.txTime[3]);
        assertTrue(checked(R.id.switch_t3));
        // There is one send: applying the reply to the switch and the bar did not send them back.
        assertEquals(1, sent().size());

        // The second picker opens at the time chosen before, 18:45.
        assertArrayEquals(new int[] {18, 45}, pickTime(R.id.textView_time_T3, 6, 5));
        await(() -> device.txTime[3] == 6 * 3600 + 5 * 60);
    }

    @Test
    public void twilightSwitchAndDimmBarSendEnableAndDimm() {
        click(R.id.switch_t2);
        await(() -> device.txEn[2] == 1);
        drag(R.id.seekBar_T2, 35);
        await(() -> device.txDimm[2] == 35);
        // Index 1 is the second send, after the enable from the switch. This command uses ';'
        // before its first value and ends with "\r".
        assertEquals("set_tx_dimm;2,35\r", sent().get(1));
    }

    @Test
    public void sunriseAndSunsetDimmingSendAndTheirRepliesLand() {
        device.saDimm = 15;
        device.suEn = 1;
        click(R.id.switch_sa);
        // The 15 was preset on the device and returns in the statsa reply to the enable, so the
        // bar reaching it shows that the reply was applied.
        await(() -> progress(R.id.seekBar_time_sa) == 15);
        assertEquals(1, device.saEn);
        drag(R.id.seekBar_time_su, 70);
        // suEn = 1 was preset on the device, so the switch is checked only by the statsu reply to
        // the dimm send.
        await(() -> checked(R.id.switch_su));
        assertEquals(70, device.suDimm);
        // The two sends are the sunrise enable and the sunset dimm; the replies that moved the
        // widgets sent nothing.
        assertEquals(2, sent().size());
    }

    @Test
    public void relayTimesAndSwitchesSendAndStatrelaisLands() {
        device.relonEn[1] = 1;
        pickTime(R.id.textView_time2_reloff, 23, 0);
        // The statrelais reply carries the whole relay state, so the preset relay-on T1 enable
        // reaches its switch after an unrelated send.
        await(() -> checked(R.id.switch_time1_relon));
        // 23*3600 = 82800.
        assertEquals(82800, device.reloffTime[2]);
        pickTime(R.id.textView_time1_relon, 5, 30);
        // 5*3600 + 30*60 = 19800.
        await(() -> device.relonTime[1] == 19800);
        assertEquals("set_relon_time,1,19800\r", sent().get(1));

        click(R.id.switch_time_su_reloff);
        await(() -> device.reloffEn[4] == 1);
        click(R.id.switch_time_sa_relon);
        await(() -> device.relonEn[3] == 1);
        click(R.id.switch_time2_relon);
        await(() -> device.relonEn[2] == 1);
        // Five sends: two times and three switches.
        assertEquals(5, sent().size());
    }

    @Test
    public void failedConnectionChangesNothing() throws Exception {
        // With the server closed the connection is refused, and MainActivity logs "NOK" as the
        // reply.
        device.close();
        pickTime(R.id.textView_time_T1, 8, 0);
        await(() -> replies().contains("NOK"));
        // The field keeps the picked time, and the status line still shows connected because the
        // Wi-Fi check passed.
        assertEquals("08:00", text(R.id.textView_time_T1));
        assertEquals(" Server verbunden", activity.connectivtext.getText().toString());
    }

    @Test
    public void deviceClosingWithoutAReplyFailsTheSendAndLaterCommandsStillGo() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread peer = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    // Reading one byte waits until the command has arrived. Shutting output then
                    // gives the app end of stream with no reply, and the loop holds the socket
                    // until the app closes its side.
                    s.getInputStream().read();
                    s.shutdownOutput();
                    while (s.getInputStream().read() != -1) {
                    }
                } catch (IOException e) {
                    throw new AssertionError(e);
                }
            });
            peer.setDaemon(true);
            peer.start();
            activity.tcpportnummer = silent.getLocalPort();
            click(R.id.switch_t1);
            await(() -> replies().contains("NOK"));
        }
        // Restoring the port checks that a dropped reply does not stop later commands.
        activity.tcpportnummer = device.port();
        click(R.id.switch_t2);
        await(() -> device.txEn[2] == 1);
    }

    @Test
    public void rejoiningTheDeviceWifiReusesOneQuotedConfiguration() {
        // In each round the phone starts on another network, so each send must rejoin the device
        // Wi-Fi; the second round must reuse the saved configuration instead of adding one.
        for (int send = 1; send <= 2; send++) {
            onOtherNetwork();
            click(R.id.switch_t1);
            assertEquals(" Server verbunden", activity.connectivtext.getText().toString());
        }
        List<WifiConfiguration> known = wifi().getConfiguredNetworks();
        assertEquals(1, known.size());
        // WifiConfiguration takes a text SSID and key wrapped in double quotes.
        assertEquals("\"AstroDimmTimer_V4\"", known.get(0).SSID);
        assertEquals("\"" + activity.appswrd + "\"", known.get(0).preSharedKey);
        // Both commands reached the device after the rejoins.
        await(() -> replies().size() == 2);
    }

    @Test
    public void notJoinedDropsTheCommandAndTurnsRedUntilTheNextSend() {
        WifiInfo info = leaveDeviceWifi();
        click(R.id.switch_t1);
        assertEquals(" Server nicht gefunden !!", activity.connectivtext.getText().toString());
        // The command is logged as sent, but no reply comes because joining failed.
        assertTrue(sent().size() == 1 && replies().isEmpty());

        shadowOf(info).setSSID("AstroDimmTimer_V4");
        click(R.id.switch_t1);
        assertEquals(" Server verbunden", activity.connectivtext.getText().toString());
        await(() -> replies().size() == 1);
        // The first click's "on" never arrived, so the device keeps 0 and the second click sends
        // "off".
        assertEquals(0, device.txEn[1]);
        assertEquals("set_tx_en;1,0\r", sent().get(1));
    }

    @Test
    public void timerCheckTurnsTheStatusLineRedAndGreenAgain() {
        WifiInfo info = leaveDeviceWifi();
        // No click happens here, so the status line is changed by a check MainActivity runs by
        // itself while the looper is idled.
        await(() -> activity.connectivtext.getText().toString().equals(" Server nicht gefunden !!"));
        shadowOf(info).setSSID("AstroDimmTimer_V4");
        await(() -> activity.connectivtext.getText().toString().equals(" Server verbunden"));
        // That check never sends a command.
        assertTrue(sent().isEmpty());
    }

    @Test
    public void settingsBeforeStatusOnlyShowsAToast() {
        click(R.id.button_settings);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Erst Status-Taste bet\u00e4tigen !!", ShadowToast.getTextOfLatestToast());
    }

    private WifiManager wifi() {
        return (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** The phone is on another network; the returned info lets a test move it back. */
    private WifiInfo onOtherNetwork() {
        // newInstance builds an empty WifiInfo; setConnectionInfo makes WifiManager report it as
        // the current network.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("OtherNet");
        shadowOf(wifi()).setConnectionInfo(info);
        return info;
    }

    private WifiInfo leaveDeviceWifi() {
        WifiInfo info = onOtherNetwork();
        // The access point is out of reach: its saved configuration is gone and a new one fails.
        for (WifiConfiguration known : wifi().getConfiguredNetworks()) {
            wifi().removeNetwork(known.networkId);
        }
        // With no saved configuration and adding one set to fail, MainActivity cannot join the
        // device network.
        shadowOf(wifi()).setAddNetworkFailure();
        return info;
    }
}
