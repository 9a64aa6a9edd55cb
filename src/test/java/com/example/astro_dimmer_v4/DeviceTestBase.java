/*
 * Gives each test a fresh DeviceStandIn on a free loopback port and a MainActivity run through its
 * full start-up, then points the activity's address and port at that server. Tests act on widgets
 * through click, pickTime and drag, and read what happened through sent and replies, which collect
 * the activity's own log lines. await idles the main looper so that replies MainActivity posts
 * back are applied while the test waits. Teardown takes the activity down before closing the
 * server.
 */
package com.example.astro_dimmer_v4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import device.DeviceStandIn;

/** MainActivity started as the launcher would, talking to the device stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    DeviceStandIn device;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startDeviceAndApp() throws IOException {
        // Port 0 lets the system choose a free port; sunrise is 06:00 (21600 s) and sunset is
        // 18:00 (64800 s), given as seconds since midnight.
        device = new DeviceStandIn(0, 6 * 3600, 18 * 3600).start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // These fields are set after setup(), so they apply only to sends made from this point on.
        activity.tcpAddress = "127.0.0.1";
        activity.tcpportnummer = device.port();
    }

    @After
    public void stopDeviceAndApp() throws IOException {
        controller.pause().stop().destroy();
        device.close();
    }

    /** Runs the main looper, where the device's replies land, until the condition holds. */
    void await(BooleanSupplier condition) {
        // The wait has an 8-second ceiling and polls every 10 ms, so a missing reply fails the
        // test instead of hanging it.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the tasks queued on the main thread; without it a reply would never
            // update any widget or log line.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The commands MainActivity has sent (its own log of each send). */
    List<String> sent() {
        // The tag must match MainActivity's log tag exactly, including the double space and the
        // trailing space.
        return ShadowLog.getLogsForTag("sendbefehl =  ").stream().map(l -> l.msg).collect(Collectors.toList());
    }

    /** Replies MainActivity has handled. */
    List<String> replies() {
        // trim drops the surrounding whitespace, such as a line ending, so tests can compare with
        // "NOK" directly.
        return ShadowLog.getLogsForTag("Result neu ").stream().map(l -> l.msg.trim()).collect(Collectors.toList());
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean checked(int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    int progress(int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
    }

    /** Taps a time field and sets the picker that opens; returns the picker's time before. */
    int[] pickTime(int id, int hour, int minute) {
        click(id);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's preset time is read before it is changed, so a test can check what
        // MainActivity opened it with, for example {0, 0} for a timer that was never set.
        int[] before = {shadowOf(picker).getHourOfDay(), shadowOf(picker).getMinute()};
        picker.updateTime(hour, minute);
        // Pressing the positive button delivers the chosen time to the dialog's listener, as a
        // user's OK would.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return before;
    }

    /** A drag on a dimm bar that ends at the given value. */
    void drag(int id, int value) {
        SeekBar bar = activity.findViewById(id);
        bar.setProgress(value);
        // Calling onStopTrackingTouch directly imitates the finger lifting at the end of a drag.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    void readStatus() {
        // The count is taken before the click, so a reply that arrived earlier cannot end the
        // wait.
        int before = replies().size();
        click(R.id.button_read_all);
        await(() -> replies().size() > before);
    }
}
