/*
 * Controls a device reached over TCP through a Wi‑Fi access point. The device has four fixed-time
 * dimm timers, sunrise and sunset dimm settings, and relay on/off times. Each user edit becomes a
 * text command. sendbefehl checks the access point with connectToWifi and hands the command to a
 * TCPClient task, which sends it over a new socket, reads one reply and, back on the main thread,
 * copies status replies into fields and widgets. EN_Senden is cleared while a reply is applied, so
 * listeners fired by that update send nothing back. While the activity is resumed, a timer
 * rechecks the access point every five seconds. SettingsActivity edits offsets and location, and
 * they return here as one combined command.
 */
package com.example.astro_dimmer_v4;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    // WIFI Parameter
    public     String apssid = "AstroDimmTimer_V4";
    /**
     * Passed with apssid to connectToWifi from onCreate, from sendbefehl and from every timer
     * tick. It is written, wrapped in double quotes, into both the WEP key slot and the pre-shared
     * key of the network configuration that connectToWifi adds.
     */
    public     String appswrd = "CHANGE_ME_AP_PASSWORD";
    /**
     * Every TCPClient opens a fresh socket to this host and port, so each command travels on its
     * own connection and gets its own single reply.
     */
    public     String tcpAddress = "192.168.4.1";
    public     Integer tcpportnummer = 3652;

    /**
     * Obtained in onCreate and used only there, to register the listener below for GPS updates.
     */
    private LocationManager locationManager;
    private LocationListener listener;
    /**
     * laenge and breite are overwritten both by GPS fixes and by the settings result. Whichever
     * wrote last is what goes to SettingsActivity and into the set_all_offset command.
     */
    double laenge;
    double breite;

    /**
     * Summer-time and relay-master flags. They are filled from statall, statensommer and
     * statrelais replies and from the settings result, and they are sent back as the first two
     * values of set_all_offset.
     */
    boolean en_sommer;
    boolean rel_en;
    boolean uhrzeit_stellen;
    /**
     * Offsets in seconds added to sonnenaufgang_sek and sonnenuntergang_sek when the sunrise and
     * sunset times are shown. A negative value moves the shown time earlier.
     */
    int sa_time_offset;
    int su_time_offset;

    /**
     * Relay offsets in seconds, also relative to sunrise and sunset. They come from statall or
     * statrelais replies and from the settings result.
     */
    int relon_offset_sa, relon_offset_su, reloff_offset_sa, reloff_offset_su;
    /**
     * Seconds since midnight. They start at 6:00 and 18:00 in onCreate and are replaced by the
     * values from a statall reply. onActivityResult only reads them.
     */
    long sonnenaufgang_sek;
    long sonnenuntergang_sek;
    double zone;
    int standort_index;
    String Uhrzeit;

    /**
     * Assembled field by field in onActivityResult and then passed to sendbefehl.
     */
    String sendstring;
    /**
     * Gate checked by every listener before sending. onPostExecute clears it while it applies a
     * reply, because setChecked fires onCheckedChanged and would otherwise echo each received
     * value back to the device as a new command.
     */
    boolean EN_Senden = true;

    public static final int REQUEST_ID =1;

    /**
     * Nothing in this class changes it, so the settings screen always receives false under SETPOS.
     */
    boolean En_Set_Position = false;

    /**
     * Becomes true once get_all has been handed to sendbefehl. Until then the settings button only
     * shows a toast, so settings open with values read from the device rather than the onCreate
     * defaults.
     */
    boolean flag_setstatus = false;
    // TIMER für wifi connected
    Timer ConnectetTimer;
    /**
     * A new task is created by initializeTimerTask on every startTimer call, and ConnectetTimer
     * runs it.
     */
    TimerTask timerTask;
    final int SEEK_BEREICH = 240;
    final int SEEK_OFFSET_Bereich = 14400;
    final int SEEK_OFFSET = 7200;
    final int SEEK_OFFSET_MINUTEN = 120;

    /**
     * Minimum time in milliseconds between GPS updates requested in onCreate.
     */
    final int interval = 1000;
    private boolean refresh =false;
    private boolean en_connect = false;

    public Boolean Enable_click = false;
    /**
     * Last connection state shown in connectivtext. sendbefehl and the timer compare against it so
     * that the status text is rewritten only when the state flips.
     */
    private boolean connectAp = false;

    /**
     * Created while the activity is constructed on the main thread, so a Runnable posted to it
     * runs on that thread's looper. The timer task relies on this to move its work off the Timer
     * thread.
     */
    final Handler handler = new Handler();

    Button start_einstell;

    // CLOCK
    TextView RD_clock_text;

    // Twilight Timer
    TextView T1_timetext;
    TextView T2_timetext;
    TextView T3_timetext;
    TextView T4_timetext;
    SeekBar T1_seekbar;
    SeekBar T2_seekbar;
    SeekBar T3_seekbar;
    SeekBar T4_seekbar;
    Switch T1_switch;
    Switch T2_switch;
    Switch T3_switch;
    Switch T4_switch;
    /**
     * Each twilight timer keeps its switch time as seconds since midnight, its dimm value as the
     * raw seek bar progress, and an enable flag. These are the exact numbers placed in the
     * set_tx_* commands.
     */
    long t1_time ;
    int t1_dimm ;
    boolean t1_en ;
    long t2_time ;
    int t2_dimm ;
    boolean t2_en ;
    long t3_time ;
    int t3_dimm ;
    boolean t3_en ;
    long t4_time ;
    int t4_dimm ;
    boolean t4_en ;

    // Sonnenauf-/Untergang Timer
    TextView SA_timetext;
    TextView SU_timetext;
    SeekBar SA_Dimm_seekbar;
    SeekBar SU_Dimm_seekbar;
    Switch SA_switch;
    Switch SU_switch;
    /**
     * Dimm and enable for the sunrise and sunset settings. Their times are not stored here but
     * derived from the sun times plus the offsets.
     */
    int sa_dimm ;
    boolean sa_en ;
    int su_dimm ;
    boolean su_en ;
    TimePickerDialog timePickerDialog;

    // Relais On Timer
    TextView Relon_T1_timetext;
    TextView Relon_T2_timetext;
    TextView Relon_SA_timetext;
    TextView Relon_SU_timetext;

    // Relais Off Timer
    TextView Reloff_T1_timetext;
    TextView Reloff_T2_timetext;
    TextView Reloff_SA_timetext;
    TextView Reloff_SU_timetext;


    // Relais ON/OFF enable
    Switch Relon_T1_switch;
    Switch Relon_T2_switch;
    Switch Reloff_T1_switch;
    Switch Reloff_T2_switch;
    Switch Relon_SA_switch;
    Switch Relon_SU_switch;
    Switch Reloff_SA_switch;
    Switch Reloff_SU_switch;

    /**
     * Relay on/off times for the T1 and T2 slots, in seconds since midnight. The SA and SU
     * variants are zeroed and shown in onCreate, but later displays of those rows use the sun time
     * plus the relay offsets instead.
     */
    long relon_t1_time ;
    long reloff_t1_time ;
    long relon_t2_time ;
    long reloff_t2_time ;
    long relon_sa_time ;
    long relon_su_time ;
    long reloff_sa_time ;
    long reloff_su_time ;
    boolean reloff_su_en;
    boolean reloff_sa_en;
    boolean reloff_t2_en;
    boolean reloff_t1_en;
    boolean relon_su_en;
    boolean relon_sa_en;
    boolean relon_t2_en;
    boolean relon_t1_en;


    // Verbindungstext
    public TextView connectivtext;


    // calc minutes
    int calcmin(long t)
    {
    // Splits off the whole hours and keeps the remaining seconds. For example, t = 3725 gives temp
    // = 1, a remainder of 125 and a result of 2 minutes.
    long temp = t / 3600;
    int minut = (int)(t - (3600*temp));
    return minut / 60;
    }

    /**
     * Hours are not reduced modulo 24, so 90000 seconds gives 25. A sun time plus an offset that
     * passes midnight shows as 24:xx or higher.
     */
    int calcstd(long t)
    {
        return (int)(t / 3600);
    }

    // calc timestamp
    long calc_time(int std, int min)
    {
        // Inverse of calcstd/calcmin. For example, 6:30 gives 6*3600 + 30*60 = 23400. With picker
        // values of at most 23:59 the int products stay far below overflow.
        return (long)(std*3600)+(long)(min*60);
    }

    /**
     * Formats seconds since midnight as two-digit hour and minute. For example, 3725 gives "01:02"
     * and 76500 gives "21:15". Seconds are dropped and hours above 23 are printed as they are.
     */
    String make_Timestring(long  time)
    {
        int std = calcstd(time);
        int m = calcmin(time);
        return String.format("%02d",std) + ":" +String.format("%02d",m);
    }

    /**
     * Integer division truncates toward zero, so 150 seconds shows as "2 min" and -90 as "-1 min".
     */
    String anz_text_offset(int offset)
    {
    return (offset/60) + " min";
    }



    /**
     * Finds all views, resets every value, and fills the widgets with those values. It then tries
     * to join the access point and only after that attaches the seek bar and switch listeners.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Daten von Settings zurueksetzen

        flag_setstatus = false;

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Only onLocationChanged stores anything. The coordinates are picked up later by the
        // settings intent and by set_all_offset.
        listener = new LocationListener() {
            @Override

            public void onLocationChanged(Location location) {
                laenge = location.getLongitude();
                breite = location.getLatitude();
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {
                // Started without a result, so returning from the location settings never reaches
                // onActivityResult, which reads the settings screen's extras.
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);

            }
        };
        // GPS updates at most once per interval milliseconds, with no minimum distance, so every
        // fix the provider delivers at that rate overwrites the coordinates.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, listener);

        // Button
        start_einstell = findViewById(R.id.button_settings);
        // Only the settings button is registered here. onClick also has a branch for
        // button_read_all.
        start_einstell.setOnClickListener(this);

        // text einsetzen
        // Twilight Timer
        T1_timetext = findViewById(R.id.textView_time_T1);
        T2_timetext = findViewById(R.id.textView_time_T2);
        T3_timetext = findViewById(R.id.textView_time_T3);
        T4_timetext = findViewById(R.id.textView_time_T4);
        SA_timetext= findViewById(R.id.textView_time_sa);
        SU_timetext = findViewById(R.id.textView_time_su);

        // SEEK-Bars
        T1_seekbar = findViewById(R.id.seekBar_T1);
        T2_seekbar = findViewById(R.id.seekBar_T2);
        T3_seekbar = findViewById(R.id.seekBar_T3);
        T4_seekbar = findViewById(R.id.seekBar_T4);
        SA_Dimm_seekbar = findViewById(R.id.seekBar_time_sa);// make seekbar
        SU_Dimm_seekbar = findViewById(R.id.seekBar_time_su);// make seekbar

        // Switches
        T1_switch = findViewById(R.id.switch_t1);
        T2_switch = findViewById(R.id.switch_t2);
        T3_switch = findViewById(R.id.switch_t3);
        T4_switch = findViewById(R.id.switch_t4);
        SA_switch = findViewById(R.id.switch_sa);
        SU_switch = findViewById(R.id.switch_su);

        // CLOCK
        RD_clock_text = findViewById(R.id.textView_Clock);


        // Rel-On text
        Relon_T1_timetext = findViewById(R.id.textView_time1_relon);
        Relon_T2_timetext = findViewById(R.id.textView_time2_relon);
        Relon_SA_timetext = findViewById(R.id.textView_time_sa_relon);
        Relon_SU_timetext = findViewById(R.id.textView_time_su_relon);
        // Rel-Off text
        Reloff_T1_timetext = findViewById(R.id.textView_time1_reloff);
        Reloff_T2_timetext = findViewById(R.id.textView_time2_reloff);
        Reloff_SA_timetext = findViewById(R.id.textView_time_sa_reloff);
        Reloff_SU_timetext = findViewById(R.id.textView_time_su_reloff);

        // Rel-EN Switches
        Relon_T1_switch = findViewById(R.id.switch_time1_relon);
        Relon_T2_switch = findViewById(R.id.switch_time2_relon);
        Reloff_T1_switch = findViewById(R.id.switch_time1_reloff);
        Reloff_T2_switch = findViewById(R.id.switch_time2_reloff);
        Relon_SA_switch = findViewById(R.id.switch_time_sa_relon);
        Relon_SU_switch = findViewById(R.id.switch_time_su_relon);
        Reloff_SA_switch = findViewById(R.id.switch_time_sa_reloff);
        Reloff_SU_switch = findViewById(R.id.switch_time_su_reloff);



        // init. Variablen

        // Rel Timer
        relon_t1_time = 0 ;
        reloff_t1_time= 0 ;
        relon_t2_time= 0 ;
        reloff_t2_time= 0 ;
        relon_sa_time= 0 ;
        relon_su_time= 0 ;
        reloff_sa_time= 0 ;
        reloff_su_time = 0;

        // Rel Enable
        relon_t1_en = false ;
        relon_t2_en = false ;
        relon_sa_en = false ;
        relon_su_en = false ;
        reloff_t1_en = false;
        reloff_t2_en = false;
        reloff_sa_en = false;
        reloff_su_en = false ;


        // TWILIGHT Timer
        t1_time = 0 ;
        t1_dimm = 0;
        t1_en = false ;
        t2_time = 0 ;
        t2_dimm =0;
        t2_en =false ;
        t3_time = 0 ;
        t3_dimm =0;
        t3_en =false ;
        t4_time = 0 ;
        t4_dimm =0;
        t4_en =false ;

        // Sun offsets, dimm values and flags start at zero or off, and the relay offsets below do
        // as well, until the device or the settings screen supplies real values.
        sa_time_offset = 0;
        sa_dimm = 0;
        sa_en = false ;
        su_time_offset = 0;
        su_dimm =0;
        su_en=false ;

        relon_offset_sa = 0;
        relon_offset_su = 0;
        reloff_offset_sa = 0;
        reloff_offset_su = 0;
        rel_en = false;

        standort_index = 0;
        // Starting sun times of 6:00 (21600 s) and 18:00 (64800 s). They are used for display in
        // onActivityResult if no statall reply has arrived yet.
        sonnenaufgang_sek = 6*3600;
        sonnenuntergang_sek = 18*3600;
        // connect
        connectivtext = findViewById(R.id.textConnect);


        // print init values
        // Time-Anzeigen
        T1_timetext.setText(make_Timestring(t1_time));
        T2_timetext.setText(make_Timestring(t2_time));
        T3_timetext.setText(make_Timestring(t3_time));
        T4_timetext.setText(make_Timestring(t4_time));

        // Dimmwerte
        T1_seekbar.setProgress(t1_dimm);
        T2_seekbar.setProgress(t2_dimm);
        T3_seekbar.setProgress(t3_dimm);
        T4_seekbar.setProgress(t4_dimm);

        // Enable-Switch
        T1_switch.setChecked(t1_en);
        // These setChecked and setProgress calls run before any listener is attached further down,
        // so filling the widgets at startup sends nothing to the device.
        T2_switch.setChecked(t2_en);
        T3_switch.setChecked(t3_en);
        T4_switch.setChecked(t4_en);
        SA_switch.setChecked(sa_en);
        SU_switch.setChecked(su_en);


        SA_Dimm_seekbar.setProgress(sa_dimm);
        SU_Dimm_seekbar.setProgress(su_dimm);


        // Text-Anzeige
        Relon_T1_timetext.setText(make_Timestring(relon_t1_time));
        Relon_T2_timetext.setText(make_Timestring(relon_t2_time));
        Relon_SA_timetext.setText(make_Timestring(relon_sa_time));
        Relon_SU_timetext.setText(make_Timestring(relon_su_time));
        // Rel-Off text
        Reloff_T1_timetext.setText(make_Timestring(reloff_t1_time));
        Reloff_T2_timetext.setText(make_Timestring(reloff_t2_time));
        Reloff_SA_timetext.setText(make_Timestring(reloff_sa_time));
        Reloff_SU_timetext.setText(make_Timestring(reloff_su_time));

        // Rel-EN Switches
        Relon_T1_switch.setChecked(relon_t1_en);
        Relon_T2_switch.setChecked(relon_t2_en);
        Reloff_T1_switch.setChecked(reloff_t1_en);
        Reloff_T2_switch.setChecked(reloff_t2_en);
        Relon_SA_switch.setChecked(relon_sa_en);
        Relon_SU_switch.setChecked(relon_su_en);
        Reloff_SA_switch.setChecked(reloff_sa_en);
        Reloff_SU_switch.setChecked(reloff_su_en);


// Connect mit WLAN-AP

        Enable_click = false;
        en_connect = false;
        // The first connection check happens at startup. connectToWifi may start a switch to the
        // access point that completes later, and the timer then updates the status.
        if(connectToWifi(apssid,appswrd))
        {
            connectAp = true;
            setconnectanz(true);
            en_connect = true;


        }
       else
        {
            connectAp = false;
            setconnectanz(false);

        }






// ---- Seekbar -Listener

        // Seek Bar Listener T1
        T1_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                        // The value is read and sent only when the finger is released, so a drag
                        // produces one set_tx_dimm command instead of one per progress step.
                        // setProgress from a reply never triggers this callback, so replies are
                        // not echoed from seek bars.
                        t1_dimm = T1_seekbar.getProgress();
                        if(EN_Senden) {
                            // Command layout is name;timer number,value and ends in a carriage
                            // return. For example, timer 1 at progress 40 sends
                            // "set_tx_dimm;1,40\r".
                            sendbefehl("set_tx_dimm;1," +t1_dimm + "\r");
                        }

                }


        });

        //seek Bar listener T2
        T2_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                    t2_dimm = T2_seekbar.getProgress();
                    if (EN_Senden) {
                        sendbefehl("set_tx_dimm;2,"+t2_dimm + "\r");
                    }

            }
         });

        //seek Bar listener T3
        T3_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                t3_dimm = T3_seekbar.getProgress();
                if (EN_Senden) {
                    sendbefehl("set_tx_dimm;3,"+t3_dimm + "\r");
                }

            }
         });

        //seek Bar listener T4
        T4_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @TargetApi(Build.VERSION_CODES.KITKAT)
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                t4_dimm = T4_seekbar.getProgress();
                if (EN_Senden) {
                    sendbefehl("set_tx_dimm;4,"+t4_dimm + "\r");
                }

            }
        });

        //seek Bar listener SA
        SA_Dimm_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Sunrise and sunset dimm commands carry no timer number, for example
                // "set_sa_dimm;25\r".
                sa_dimm = SA_Dimm_seekbar.getProgress();
                if (EN_Senden) {
                    sendbefehl("set_sa_dimm;" + sa_dimm + "\r");
                }
            }

        });

        //seek Bar listener SU
        SU_Dimm_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                su_dimm = SU_Dimm_seekbar.getProgress();
                if (EN_Senden) {
                    sendbefehl("set_su_dimm;" +  su_dimm +  "\r");
                }
            }

        });

//  Switch Listener

        T1_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The flag is stored even while EN_Senden is false, so a switch changed by a reply
                // still updates the field. Only the command is suppressed. CompoundButton fires
                // this callback only when the checked state actually changes.
                t1_en = b;
                if (t1_en ) {
                    if (EN_Senden) {
                        // Enable command: timer number, then 1 for on or 0 for off.
                        sendbefehl("set_tx_en;1,1"+ "\r");
                    }
                }
                else {
                    if (EN_Senden) {
                        sendbefehl("set_tx_en;1,0"+ "\r");
                    }
                }
            }

        });

        T2_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                t2_en = b;
                if (t2_en) {
                    if (EN_Senden) {
                        sendbefehl("set_tx_en;2,1"+ "\r");
                    }
                }
                else {
                    if (EN_Senden) {
                        sendbefehl("set_tx_en;2,0"+ "\r");
                    }
                 }
            }

        });

        T3_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                t3_en = b;
                if (t3_en) {
                    if (EN_Senden) {
                        sendbefehl("set_tx_en;3,1"+ "\r");
                    }
                }
                else {
                    if (EN_Senden) {
                        sendbefehl("set_tx_en;3,0"+ "\r");
                    }
                }
            }

        });

        T4_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                t4_en = b;
                if (t4_en) {
                    if (EN_Senden) {
                        sendbefehl("set_tx_en;4,1"+ "\r");
                    }
                }
                else {
                    if (EN_Senden) {
                        sendbefehl("set_tx_en;4,0"+ "\r");
                    }
                }
            }

        });

        SA_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Sunrise and sunset enable commands carry only the 0/1 value, for example
                // "set_sa_en;1\r".
                sa_en = b;
                if (sa_en) {
                     if (EN_Senden) {
                         sendbefehl("set_sa_en;1"+ "\r");
                     }
                }
                else {
                    if (EN_Senden) {
                        sendbefehl("set_sa_en;0"+ "\r");
                    }
                }
            }

        });

        SU_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                su_en = b;
                if (su_en) {
                    if (EN_Senden) {
                        sendbefehl("set_su_en;1"+ "\r");
                    }
                }
                else {
                    if (EN_Senden) {
                        sendbefehl("set_su_en;0"+ "\r");
                    }
                }
            }

        });

        // Rel-Switches
        Relon_T1_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Relay-on enables are numbered 1 = T1, 2 = T2, 3 = sunrise and 4 = sunset. The
                // relay-off switches below use the same numbering with set_rloff_en.
                relon_t1_en = b;
                if (relon_t1_en ) {
                    if (EN_Senden) {
                        sendbefehl("set_rlon_en;1,1"+ "\r");
                    }
                }
                else {
                    if (EN_Senden) {
                        sendbefehl("set_rlon_en;1,0"+ "\r");
                    }
                }
            }

        });

        // Rel-Switches
        Relon_T2_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                relon_t2_en = b;
                if (relon_t2_en) {
                    if (EN_Senden) {
                        sendbefehl("set_rlon_en;2,1"+ "\r");
                    }
                }
                else {
                    if (EN_Senden) {
                        sendbefehl("set_rlon_en;2,0"+ "\r");
                    }

                }
            }

        });

// Rel-Switch
        Relon_SA_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                relon_sa_en = b;
                if (relon_sa_en) {

                    if (EN_Senden) {
                        sendbefehl("set_rlon_en;3,1"+ "\r");
                    }
                }

                else {
                    if (EN_Senden) {
                        sendbefehl("set_rlon_en;3,0"+ "\r");
                    }
                }
            }

        });

        // Rel-Switch
        Relon_SU_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                relon_su_en = b;
                if (relon_su_en) {
                    if (EN_Senden) {
                        sendbefehl("set_rlon_en;4,1"+ "\r");
                    }
                }

                else {
                    if (EN_Senden) {
                        sendbefehl("set_rlon_en;4,0"+ "\r");
                    }
                 }
            }

        });

        // Rel-Switch
        Reloff_T1_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Relay-off enable for slot 1. It is sent as "set_rloff_en;1,1\r" or
                // "set_rloff_en;1,0\r".
                reloff_t1_en = b;

                if (reloff_t1_en) {
                    if (EN_Senden) {
                        sendbefehl("set_rloff_en;1,1"+ "\r");
                    }
                }
                else {
                    if (EN_Senden) {
                        sendbefehl("set_rloff_en;1,0"+ "\r");
                    }
                }
            }

        });

        // Rel-Switch
        Reloff_T2_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reloff_t2_en = b;
                if (reloff_t2_en) {
                    if (EN_Senden) {
                        sendbefehl("set_rloff_en;2,1"+ "\r");
                    }
                }

                else {
                    if (EN_Senden) {
                        sendbefehl("set_rloff_en;2,0"+ "\r");
                    }
                }
            }

        });

        // Rel-Switch
        Reloff_SA_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reloff_sa_en = b;
                 if (reloff_sa_en) {
                    if (EN_Senden) {
                        sendbefehl("set_rloff_en;3,1"+ "\r");
                    }
                }

                else {
                    if (EN_Senden) {
                        sendbefehl("set_rloff_en;3,0"+ "\r");
                    }
                }

            }

        });

        // Rel-Switch
        Reloff_SU_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reloff_su_en = b;
                if (reloff_su_en) {
                     if (EN_Senden) {
                        sendbefehl("set_rloff_en;4,1"+ "\r");
                    }
                }

                else {
                    if (EN_Senden) {
                        sendbefehl("set_rloff_en;4,0"+ "\r");
                    }
                }
            }

        });







    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id. A view that matches neither case does nothing.
        switch (v.getId()) {
            case R.id.button_settings:

                // einstell-button
                if(flag_setstatus) {
                    // Current flags, offsets and location go to the settings screen. Its answer
                    // comes back to onActivityResult, which checks for REQUEST_ID.
                    Intent i = new Intent(MainActivity.this, SettingsActivity.class);
                    i.putExtra("EN_SOMMER", en_sommer);
                    i.putExtra("EN_RELAIS", rel_en);
                    i.putExtra("SA_OFFSET", sa_time_offset);
                    i.putExtra("SU_OFFSET", su_time_offset);
                    i.putExtra("SA_RELON_OFFSET", relon_offset_sa);
                    i.putExtra("SU_RELON_OFFSET", relon_offset_su);
                    i.putExtra("SA_RELOFF_OFFSET", reloff_offset_sa);
                    i.putExtra("SU_RELOFF_OFFSET", reloff_offset_su);


                    // The location sent is whatever laenge and breite hold now, either the last
                    // GPS fix or the last settings result.
                    i.putExtra("LOCATION_BREITE", breite);
                    i.putExtra("LOCATION_LAENGE", laenge);
                    i.putExtra("LOCATION_ZONE", zone);
                    i.putExtra("LOCATION_INDEX", standort_index);
                    // boolean setposition
                    i.putExtra("SETPOS", En_Set_Position);
                    startActivityForResult(i, REQUEST_ID);
                    // The break here leaves the switch, so the toast branch and the shared break
                    // below are reached only when flag_setstatus is false.
                    break;
                }
                else {
                    Toast.makeText(getApplicationContext(), "Erst Status-Taste bet\u00e4tigen !!", Toast.LENGTH_SHORT).show();
                }
                break;
            // Requests the full device state. Unlike the other commands, it ends in a newline
            // instead of a carriage return. The reply arrives as statall and is parsed in
            // onPostExecute.
            case R.id.button_read_all:
                sendbefehl("get_all;\n");
                // Set as soon as the command is handed to sendbefehl, whether or not a reply ever
                // arrives, so the settings button works from then on even after a failed send.
                flag_setstatus =true;



        }
    }


    /**
     * Opens a 24‑hour TimePickerDialog for the tapped time text of timers T1–T4 or of the T1/T2
     * relay on/off times. Any other view id matches no case and nothing happens.
     */
    public void handleOnClick(View view) {

        switch(view.getId()) {

                    // Twilight-Zeiten

                    case R.id.textView_time_T1:
                        // The picker opens at the stored time. For example, 76500 seconds opens at
                        // 21 and 15.
                        int timeStunde = calcstd(t1_time);
                        int timeMinute = calcmin(t1_time);
                        TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onTimeSet(TimePicker timePicker, int std, int min) {

                                // The chosen time is converted to seconds since midnight, shown,
                                // and sent. For example, 21:15 becomes 76500 and then
                                // "set_tx_time;1,76500\r".
                                t1_time = calc_time(std, min);
                                T1_timetext.setText(make_Timestring(t1_time));
                                if(EN_Senden) {
                                    sendbefehl("set_tx_time;1," + t1_time + "\r");
                                }
                            }
                        }, timeStunde, timeMinute, true);
                        timePickerDialog.show();
                        break;
                    case R.id.textView_time_T2:
                        timeStunde = calcstd(t2_time);
                        timeMinute = calcmin(t2_time);
                        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onTimeSet(TimePicker timePicker, int std, int min) {

                                t2_time = calc_time(std,min);
                                T2_timetext.setText(make_Timestring(t2_time));
                                if(EN_Senden) {
                                    sendbefehl("set_tx_time;2," + t2_time + "\r");
                                }
                            }
                        }, timeStunde, timeMinute, true);
                        timePickerDialog.show();
                        break;
                    case R.id.textView_time_T3:
                        timeStunde = calcstd(t3_time);
                        timeMinute = calcmin(t3_time);
                        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onTimeSet(TimePicker timePicker, int std, int min) {

                                t3_time = calc_time(std,min);
                                T3_timetext.setText(make_Timestring(t3_time));
                                if(EN_Senden) {
                                    sendbefehl("set_tx_time;3," + t3_time + "\r");
                                }
                            }
                        }, timeStunde, timeMinute, true);
                        timePickerDialog.show();
                        break;
                    case R.id.textView_time_T4:
                        timeStunde = calcstd(t4_time);
                        timeMinute = calcmin(t4_time);
                        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onTimeSet(TimePicker timePicker, int std, int min) {


                                t4_time = calc_time(std,min);
                                T4_timetext.setText(make_Timestring(t4_time));
                                if(EN_Senden) {
                                    sendbefehl("set_tx_time;4," + t4_time + "\r");
                                }

                            }
                        }, timeStunde, timeMinute, true);
                        timePickerDialog.show();
                        break;

                // Relais-Zeiten
                    case R.id.textView_time1_relon:
                        // Relay-time pickers follow the same pattern, but their commands separate
                        // the name from the slot with a comma. For example, 5:00 sends
                        // "set_relon_time,1,18000\r".
                        timeStunde = calcstd(relon_t1_time);
                        timeMinute = calcmin(relon_t1_time);
                        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onTimeSet(TimePicker timePicker, int std, int min) {

                                relon_t1_time = calc_time(std,min);
                                Relon_T1_timetext.setText(make_Timestring(relon_t1_time));
                                if(EN_Senden) {
                                    sendbefehl("set_relon_time,1," + relon_t1_time + "\r");
                                }
                            }
                        }, timeStunde, timeMinute, true);
                        timePickerDialog.show();
                        break;

                    case R.id.textView_time2_relon:
                        timeStunde = calcstd(relon_t2_time);
                        timeMinute = calcmin(relon_t2_time);
                        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onTimeSet(TimePicker timePicker, int std, int min) {

                                relon_t2_time = calc_time( std,min);
                                Relon_T2_timetext.setText(make_Timestring(relon_t2_time));
                                if(EN_Senden) {
                                    sendbefehl("set_relon_time,2," + relon_t2_time + "\r");
                                }
                            }
                        }, timeStunde, timeMinute, true);
                        timePickerDialog.show();
                        break;

                    case R.id.textView_time1_reloff:
                        // Relay-off times use set_reloff_time with the same comma layout and slot
                        // numbers 1 and 2.
                        timeStunde = calcstd(reloff_t1_time);
                        timeMinute = calcmin(reloff_t1_time);
                        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onTimeSet(TimePicker timePicker, int std, int min) {

                                reloff_t1_time = calc_time( std,min);
                                Reloff_T1_timetext.setText(make_Timestring(reloff_t1_time));
                                if(EN_Senden) {
                                    sendbefehl("set_reloff_time,1," + reloff_t1_time + "\r");
                                }
                            }
                        }, timeStunde, timeMinute, true);
                        timePickerDialog.show();
                        break;
                    case R.id.textView_time2_reloff:
                        timeStunde = calcstd(reloff_t2_time);
                        timeMinute = calcmin(reloff_t2_time);
                        timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
                            @TargetApi(Build.VERSION_CODES.KITKAT)
                            @Override
                            public void onTimeSet(TimePicker timePicker, int std, int min) {

                                reloff_t2_time = calc_time(std,min);
                                Reloff_T2_timetext.setText(make_Timestring(reloff_t2_time));
                                if(EN_Senden) {
                                    sendbefehl("set_reloff_time,2," + reloff_t2_time + "\r");
                                }
                            }
                        }, timeStunde, timeMinute, true);
                        timePickerDialog.show();
                        break;

                }
            }



    /**
     * Every command passes through here. The access point is checked first, the connection status
     * is updated, and the UTF‑8 bytes are handed to a new TCPClient. When the check fails the
     * command is only logged and dropped.
     */
    public String sendbefehl(String befehl) {

        Log.d("sendbefehl =  ", befehl);
        // The check runs on every send, so a send can itself start a switch to the access point.
        // In that case it usually returns false, and this command is lost.
        if(connectToWifi(apssid,appswrd)) {

            // The status text is rewritten only on the change from disconnected to connected.
            if(!connectAp)
            {
                setconnectanz(true);
                connectAp = true;
            }
            // Each command string already ends in its terminator, and the full byte length is
            // passed on so that the terminator is sent too.
            byte buffer[] = befehl.getBytes(StandardCharsets.UTF_8);
            Log.d("buffer=", buffer.toString());

            // TCP-CLient aufrufen
            TCPClient mTcpClient = new TCPClient(tcpAddress, tcpportnummer, buffer, buffer.length);
            // AsyncTask.execute queues tasks on a single serial background executor, so several
            // quick edits are sent one after another in call order, each on its own connection.
            mTcpClient.execute();

        }
        else {
            Log.d("nicht senden TCP da nicht connected ", befehl);
            // A failed check marks the link as down. The timer resets the status once the
            // connection returns.
            setconnectanz(false);
            connectAp = false;
        }
        // Always an empty string. Device replies reach the UI only through
        // TCPClient.onPostExecute.
        return "";
    }


    /**
     * Shows the connection state in connectivtext with a matching text and background colour. It
     * is called from the main thread by onCreate, sendbefehl and the timer's posted update.
     */
    @SuppressLint("WrongConstant")
    private void setconnectanz(boolean b) {

        if(b)
        {
            connectivtext.setText(" Server verbunden");
            connectivtext.setBackgroundColor(Color.parseColor("#ff669900"));
        }
        else
        {
            connectivtext.setText(" Server nicht gefunden !!");
            connectivtext.setBackgroundColor(Color.parseColor("#ffcc0000"));
        }

    }

    /**
     * Returns true only when the current connection's SSID equals networkSSID. WifiInfo.getSSID
     * reports a UTF-8 name wrapped in double quotes, hence the quoted comparisons. When they
     * differ, a configuration for the access point is added (or the saved one reused) and the
     * system is asked to switch to it. That switch completes asynchronously.
     */
    private boolean connectToWifi(String networkSSID, String networkPasswort) {
        boolean stat = false;
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi‑Fi is switched on when off, so that the SSID check and the join request below can
        // take effect.
        if (wifiManager.isWifiEnabled() == false) {
            wifiManager.setWifiEnabled(true);
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        Log.d("Wifi-info SSID ", ssid);
        Log.d("networkSSID SSID ", networkSSID);
        // When not connected, getSSID reports a placeholder without quotes, which never equals the
        // quoted name, so that case also takes the join path.
        if (!ssid.equals("\"" + networkSSID + "\"")) {
            Log.d("AP nicht gefunden ", " AP neu verbinden");
            WifiConfiguration conf = new WifiConfiguration();
            conf.wepKeys[0] = "\"" + networkPasswort + "\"";
            conf.SSID = "\"" + networkSSID + "\"";
            Log.d("conf wifiinfo SSID", conf.SSID);

            conf.preSharedKey = "\"" + networkPasswort + "\"";
            // A configuration saved by an earlier check is reused, and a join already under way
            // is not broken off again.
            int netId = -1;
            // The loop keeps the last saved entry whose quoted SSID matches. A null list from
            // getConfiguredNetworks is treated as no saved entries.
            List<WifiConfiguration> known = wifiManager.getConfiguredNetworks();
            if (known != null) {
                for (WifiConfiguration k : known) {
                    if (conf.SSID.equals(k.SSID)) {
                        netId = k.networkId;
                    }
                }
            }
            // A new configuration is added only when no saved one matched. Its returned id is what
            // the join below uses.
            if (netId == -1) {
                netId = wifiManager.addNetwork(conf);
            }
            // If the current connection already uses that id, nothing is restarted. Otherwise the
            // current network is dropped and the target is enabled with attemptConnect true, which
            // disables the other saved networks.
            if (wifiInfo.getNetworkId() != netId) {
                wifiManager.disconnect();
                wifiManager.enableNetwork(netId, true);
                wifiManager.reconnect();
            }
            // The SSID is read straight after the request. A switch started just now has usually
            // not finished, so this often returns false, and a later call from sendbefehl or the
            // timer sees the joined network.
            ssid = wifiManager.getConnectionInfo().getSSID();
            Log.d("neue SSID", ssid);
            Log.d("networkSSID", networkSSID);
            if (ssid.equals("\"" + networkSSID + "\"")) {
                stat = true;
                Log.d("AP neu verbunden ", " erfolgreich");
            } else {
                Log.d("AP neu verbunden ", " nicht erfolgreich");
            }
        } else {
            // es ist schon verbunden und daher muss nicht erneut
            stat = true;
            Log.d("AP verbunden ", " erfolgreich");
        }
        return stat;
    }

    /**
     * Each resume starts a new Timer. The onPause before it has already cancelled the previous
     * one.
     */
    protected void onResume() {
        super.onResume();
        // Timer install
        startTimer();
    }

    /**
     * onPause, onStop and onDestroy all stop the timer. Only the first of them finds a Timer to
     * cancel, because stoptimertask clears the field.
     */
    protected void onStop() {
        super.onStop();
        stoptimertask();
    }

    protected void onPause() {
        super.onPause();
        stoptimertask();
    }

    protected void onDestroy() {
        super.onDestroy();
        stoptimertask();
    }

    /**
     * A fresh TimerTask is built each time, because a TimerTask can be scheduled only once and the
     * old one is dead after its Timer was cancelled.
     */
    public void initializeTimerTask()
    {
        timerTask = new TimerTask() {
            public void run() {
                // run executes on the Timer's own thread. Posting to handler moves the Wi‑Fi check
                // and the field writes onto the main thread, where sendbefehl also runs, so
                // connectAp is only touched there.
                handler.post(new Runnable() {
                    public void run() {
                        boolean b = connectToWifi(apssid,appswrd);
                        Log.d("Timer Wifi=",String.valueOf(b));
                        // The status text and connectAp change only on a transition, so a steady
                        // connection causes no UI calls on each tick.
                        if (connectAp != b)
                        {
                            if(b) {
                                connectAp = true;
                                en_connect = true;
                            }else
                            {
                                connectAp = false;
                                en_connect = false;
                            }

                            // This code already runs on the main thread, so runOnUiThread executes
                            // the update immediately instead of queueing it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    setconnectanz(connectAp);
                                }
                            });


                        }
                    }
                });
            }
        };
    }

    public void startTimer()
    {
        ConnectetTimer = new Timer();
        initializeTimerTask();
        // The first check comes two seconds after resume and then repeats every five seconds until
        // stoptimertask.
        ConnectetTimer.schedule(timerTask,2000, 5000);

    }

    /**
     * Cancelling stops future ticks, and nulling the field makes repeated calls from the later
     * lifecycle methods harmless no-ops.
     */
    public void stoptimertask()
    {
        if (ConnectetTimer != null)
        {
            ConnectetTimer.cancel();
            ConnectetTimer = null;
        }
    }


    // Daten enpfangen von Settings-Activity

    protected void onActivityResult( int requestCode , int resultCode , Intent data)
    {
        // Takes every value the settings screen returns and redraws the sun-based times from the
        // last known sun times. It then builds one command carrying all offsets, flags and
        // location, optionally prefixed with the phone's current date and time.
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_ID)
        {
            // UHR_STELL is read only here and decides whether the phone clock is included in the
            // command.
            en_sommer = data.getExtras().getBoolean("EN_SOMMER");
            rel_en = data.getExtras().getBoolean("EN_RELAIS");
            uhrzeit_stellen = data.getExtras().getBoolean("UHR_STELL");
            sa_time_offset = data.getExtras().getInt("SA_OFFSET");
            su_time_offset  = data.getExtras().getInt("SU_OFFSET");
            relon_offset_sa = data.getExtras().getInt("SA_RELON_OFFSET");
            relon_offset_su = data.getExtras().getInt("SU_RELON_OFFSET");
            reloff_offset_sa = data.getExtras().getInt("SA_RELOFF_OFFSET");
            reloff_offset_su = data.getExtras().getInt("SU_RELOFF_OFFSET");


            breite = data.getExtras().getDouble("LOCATION_BREITE");
            laenge = data.getExtras().getDouble("LOCATION_LAENGE");
            zone = data.getExtras().getDouble("LOCATION_ZONE");
            standort_index = data.getExtras().getInt("LOCATION_Index");

            // Anzeigen von Zeiten
            SA_timetext.setText(make_Timestring(sonnenaufgang_sek+sa_time_offset));
            // Shown time = sun time + offset in seconds. For example, a sunrise of 21600 with a
            // relay-on offset of -1800 gives 19800, shown as "05:30".
            Relon_SA_timetext.setText(make_Timestring(sonnenaufgang_sek+relon_offset_sa));
            Reloff_SA_timetext.setText(make_Timestring(sonnenaufgang_sek+reloff_offset_sa));

            SU_timetext.setText(make_Timestring(sonnenuntergang_sek+su_time_offset));
            Relon_SU_timetext.setText(make_Timestring(sonnenuntergang_sek+relon_offset_su));
            Reloff_SU_timetext.setText(make_Timestring(sonnenuntergang_sek+reloff_offset_su));

            // The outer check and the inner one before sending test the same flag. Nothing between
            // them changes it, so either both pass or nothing is sent.
            if(EN_Senden) {

                if (uhrzeit_stellen) {
                    Date curDate = new Date();
                    // The current date and time become six comma-separated numbers (day, month,
                    // year, hour, minute, second) in the phone's default time zone. They follow
                    // the command name and precede the flags.
                    SimpleDateFormat datumsformat = new SimpleDateFormat("dd,MM,yyyy,HH,mm,ss", Locale.GERMANY);
                    String datum_Zeit = datumsformat.format(curDate);
                    sendstring = "set_all_offset_uhr;";
                    sendstring = sendstring + datum_Zeit;
                    sendstring = sendstring + ",";
                }
                else{
                    // Without the clock option the command starts directly with the flags.
                    sendstring = "set_all_offset;";
                }

               // Summer-time and relay-master flags are sent as 1 or 0, each followed by a comma.
               if (en_sommer )
                sendstring = sendstring + "1,";
               else
                sendstring = sendstring + "0,";

                if (rel_en  )
                    sendstring = sendstring + "1,";
                else
                    sendstring = sendstring + "0,";

                // Six offsets in seconds follow in a fixed order: sunrise and sunset dim offsets,
                // then relay-on sunrise/sunset, then relay-off sunrise/sunset.
                sendstring = sendstring + String.valueOf(sa_time_offset) + ",";
                sendstring = sendstring + String.valueOf(su_time_offset) + ",";

                sendstring = sendstring + String.valueOf(relon_offset_sa) + ",";
                sendstring = sendstring + String.valueOf(relon_offset_su) + ",";

                sendstring = sendstring + String.valueOf(reloff_offset_sa) + ",";
                sendstring = sendstring + String.valueOf(reloff_offset_su) + ",";

                // Longitude comes before latitude, then zone, all in Java's default double
                // formatting, such as 10.0.
                sendstring = sendstring + String.valueOf(laenge) + ",";
                sendstring = sendstring + String.valueOf(breite) + ",";
                sendstring = sendstring + String.valueOf(zone) + ",";

                // standort_index fills the last two value fields. A trailing comma and the
                // carriage return close the command.
                sendstring = sendstring + String.valueOf(standort_index) + ",";

                sendstring = sendstring + String.valueOf(standort_index) + ",";

                sendstring = sendstring + "\r";

                if(EN_Senden) {
                    // For example, summer on, relay off, offsets 600, -600, 0, 0, 0, 0, longitude
                    // 10.0, latitude 50.0, zone 1.0 and index 2, without the clock, send
                    // "set_all_offset;1,0,600,-600,0,0,0,0,10.0,50.0,1.0,2,2,\r".
                    sendbefehl(sendstring);
                }

            }
        }
    }


    /**
     * One instance is created per command by sendbefehl and executed once. The send and receive
     * run on a worker thread, and the reply is applied on the main thread. As an inner class it
     * reads and writes the activity's fields and widgets directly.
     */
    public class  TCPClient extends AsyncTask<Void, Void, String> {
        /**
         * The four-argument constructor replaces this default array with the caller's array.
         */
        byte tcpbuffer[] = new byte[1000];
        String iaddress;
        int port;
        int tcpbufferlaenge;
        private String rtxt = "";
        private Handler mHandler;

        /**
         * Stores only the handler, leaving the address, port and length at their defaults.
         */
        public TCPClient(Handler mHandler) {
            this.mHandler = mHandler;
        }

        /**
         * Keeps a reference to the caller's byte array and the number of bytes to write from its
         * start.
         */
        TCPClient(String address, int porttcp, byte[] tcpbuffer, int tcpbufferlaenge) {
            iaddress = address;
            port = porttcp;
            this.tcpbuffer = tcpbuffer;
            this.tcpbufferlaenge = tcpbufferlaenge;
        }


        /**
         * Connects, writes the command, performs one read and returns the reply text. Any failure
         * to resolve, connect, write or read produces "NOK" instead.
         */
        @Override
        protected String doInBackground(Void... voids) {
            Socket socket = null;

            try {
                // The connection is opened on the worker thread, because network I/O on the main
                // thread throws on Android.
                socket = new Socket(iaddress, port);
                byte[] rbuffer = new byte[1000];
                InputStream is = socket.getInputStream();
                OutputStream os = socket.getOutputStream();

                // Exactly tcpbufferlaenge bytes are written, including the command's terminator.
                os.write(tcpbuffer, 0, tcpbufferlaenge);
                // Reads the reply once and keeps only the bytes received. End of stream means the
                // device closed without a reply, a failed send like any I/O error.
                int count = is.read(rbuffer);
                rtxt = (count > 0) ? new String(rbuffer, 0, count, StandardCharsets.UTF_8) : "NOK";
                os.flush();
                socket.close();

            } catch (UnknownHostException e) {
                e.printStackTrace();
                rtxt = "NOK";
            } catch (IOException e) {
                e.printStackTrace();
                rtxt = "NOK";
            } finally {
                // Runs on both success and failure. The close here also covers the exception
                // paths, where the socket would otherwise stay open.
                Log.d("senden finally ", " OK");
                try {
                    if (socket != null) {
                        socket.close();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return rtxt;
        }


        /**
         * Runs on the main thread with the reply from doInBackground. Depending on the first
         * field, it copies device state into fields and widgets or does nothing.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            long zeit;
            int out;
            int dimm;
            int i_offset;
            long time;
            Log.d("Result neu ", result);
            if (result != null) {

                // Suppresses sending from every listener triggered by the setChecked calls below,
                // until the flag is restored at the end.
                EN_Senden = false;
                // Replies are comma-separated. Field 0 names the reply type, and x_index then
                // walks the values in a fixed order, so one missing or extra field shifts every
                // value after it.
                String teilString[] = result.split(",");
                int x_index = 0;
                // A type that matches no case, including OK and NOK, leaves all state unchanged.
                switch (teilString[0]) {

                    // Full state in 46 fields: tag; four timers as enable, seconds, dimm; sunrise
                    // and sunset as enable, offset, dimm; relay master flag; four relay times as
                    // enable, seconds; four relay sun offsets as enable, offset; sunrise and
                    // sunset seconds; six date-time parts; summer flag; location index.
                    case "statall":
                        x_index++;
                        // The first x_index++ above skips the tag, so index 1 is timer 1's enable
                        // flag.
                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        dimm = Integer.parseInt(teilString[x_index++]);

                        // Enable fields count as on only when they equal exactly 1. Any other
                        // number, 2 included, turns the switch off.
                        t1_en = (out==1);
                        T1_switch.setChecked(t1_en);
                        t1_time = zeit;
                        T1_timetext.setText(make_Timestring(t1_time));
                        t1_dimm = dimm ;
                        T1_seekbar.setProgress(t1_dimm);

                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        dimm = Integer.parseInt(teilString[x_index++]);

                        t2_en = (out==1);
                        T2_switch.setChecked(t2_en);
                        t2_time = zeit;
                        T2_timetext.setText(make_Timestring(t2_time));
                        t2_dimm = dimm ;
                        T2_seekbar.setProgress(t2_dimm);

                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        dimm = Integer.parseInt(teilString[x_index++]);

                        t3_en = (out==1);
                        T3_switch.setChecked(t3_en);
                        t3_time = zeit;
                        T3_timetext.setText(make_Timestring(t3_time));
                        t3_dimm = dimm ;
                        T3_seekbar.setProgress(t3_dimm);

                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        dimm = Integer.parseInt(teilString[x_index++]);

                        t4_en = (out==1);
                        T4_switch.setChecked(t4_en);
                        t4_time = zeit;
                        T4_timetext.setText(make_Timestring(t4_time));
                        t4_dimm = dimm ;
                        T4_seekbar.setProgress(t4_dimm);


                        // The sunrise block carries an offset in seconds instead of a time. It is
                        // stored so that the sunrise time shown further down can add it.
                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        dimm = Integer.parseInt(teilString[x_index++]);

                        sa_en = (out==1);
                        SA_switch.setChecked(sa_en);
                        sa_dimm = dimm ;
                        SA_Dimm_seekbar.setProgress(sa_dimm);
                        sa_time_offset = i_offset;

                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        dimm = Integer.parseInt(teilString[x_index++]);

                        su_en = (out==1);
                        SU_switch.setChecked(su_en);
                        su_dimm = dimm ;
                        SU_Dimm_seekbar.setProgress(su_dimm);
                        su_time_offset = i_offset;

                        // relais daten
                        out = Integer.parseInt(teilString[x_index++]);
                        // The relay master flag has no widget here. It is only stored and later
                        // passed to settings and set_all_offset.
                        rel_en = (out==1);
                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        relon_t1_en = (out == 1);
                        Relon_T1_switch.setChecked(relon_t1_en );
                        relon_t1_time = zeit;
                        Relon_T1_timetext.setText(make_Timestring(relon_t1_time ));

                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        relon_t2_en = (out == 1);
                        Relon_T2_switch.setChecked(relon_t2_en );
                        relon_t2_time = zeit;
                        Relon_T2_timetext.setText(make_Timestring(relon_t2_time ));

                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        reloff_t1_en = (out == 1);
                        Reloff_T1_switch.setChecked(reloff_t1_en );
                        reloff_t1_time = zeit;
                        Reloff_T1_timetext.setText(make_Timestring(reloff_t1_time ));

                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        reloff_t2_en = (out == 1);
                        Reloff_T2_switch.setChecked(reloff_t2_en );
                        reloff_t2_time = zeit;
                        Reloff_T2_timetext.setText(make_Timestring(reloff_t2_time ));

                        // Relay sun offsets are parsed before the sun times, so the displays
                        // further down already use the offsets from this same reply.
                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        relon_sa_en = (out == 1);
                        Relon_SA_switch.setChecked(relon_sa_en);
                        relon_offset_sa = i_offset;

                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        relon_su_en = (out == 1);
                        Relon_SU_switch.setChecked(relon_su_en);
                        relon_offset_su = i_offset;

                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        reloff_sa_en = (out == 1);
                        Reloff_SA_switch.setChecked(reloff_sa_en);
                        reloff_offset_sa = i_offset;

                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        reloff_su_en = (out == 1);
                        Reloff_SU_switch.setChecked(reloff_su_en);
                        reloff_offset_su = i_offset;

                        // Sonnenaufgang
                        time = Long.parseLong(teilString[x_index++]);
                        // For example, a sunrise of 25200 with a dim offset of -900 is shown as
                        // 24300, "06:45". The relay rows use their own offsets on the same base.
                        sonnenaufgang_sek = time;
                        SA_timetext.setText(make_Timestring(time+sa_time_offset ));
                        Relon_SA_timetext.setText(make_Timestring(time+relon_offset_sa ));
                        Reloff_SA_timetext.setText(make_Timestring(time+reloff_offset_sa ));


                        // Sonnenuntergang
                        time = Long.parseLong(teilString[x_index++]);
                        sonnenuntergang_sek = time;
                        SU_timetext.setText(make_Timestring(time+su_time_offset ));
                        Relon_SU_timetext.setText(make_Timestring(time+relon_offset_su ));
                        Reloff_SU_timetext.setText(make_Timestring(time+reloff_offset_su ));

                        // Tag,Monat,Jahr, Stunde, Minute Sekunde;
                        Uhrzeit = String.format("%02d.%02d.%04d  %02d:%02d:%02d",
                                Integer.parseInt(teilString[x_index++]),
                                Integer.parseInt(teilString[x_index++]),
                                Integer.parseInt(teilString[x_index++]),
                                Integer.parseInt(teilString[x_index++]),
                                Integer.parseInt(teilString[x_index++]),
                                Integer.parseInt(teilString[x_index++]));
                        // The six date-time fields are shown as day.month.year followed by
                        // hour:minute:second, zero-padded to 2, 2, 4, 2, 2 and 2 digits.
                        RD_clock_text.setText(Uhrzeit);

                        out = Integer.parseInt(teilString[x_index++]);
                        // Unlike the enable fields, any non-zero value here means summer time is
                        // on.
                        en_sommer = (out != 0);

                        // The last field, index 45, is the location index that is later passed to
                        // settings.
                        standort_index = Integer.parseInt(teilString[x_index++]);

                        break;
                    case "stattime":

                        x_index++;
                        // "stattime" carries number, enable, seconds and dimm for one twilight
                        // timer. A number outside 1–4 matches no case and changes nothing.
                        int nr = Integer.parseInt(teilString[x_index++]);
                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        dimm = Integer.parseInt(teilString[x_index++]);


                        switch (nr) {
                            case 1:

                                // For example, "stattime,3,1,72000,50" enables timer 3 at "20:00"
                                // with dimm 50.
                                t1_en = (1==out);
                                T1_switch.setChecked(t1_en);
                                t1_time = zeit;
                                T1_timetext.setText(make_Timestring(t1_time));
                                t1_dimm = dimm ;
                                T1_seekbar.setProgress(t1_dimm);
                                break;
                            case 2:

                                t2_en = (1==out);
                                T2_switch.setChecked(t2_en);
                                t2_time = zeit;
                                T2_timetext.setText(make_Timestring(t2_time));
                                t2_dimm = dimm ;
                                T2_seekbar.setProgress(t2_dimm);

                                break;
                            case 3:

                                t3_en = (1==out);
                                T3_switch.setChecked(t3_en);
                                t3_time = zeit;
                                T3_timetext.setText(make_Timestring(t3_time));
                                t3_dimm = dimm ;
                                T3_seekbar.setProgress(t3_dimm);

                                break;
                            case 4:

                                t4_en = (1==out);
                                T4_switch.setChecked(t4_en);
                                t4_time = zeit;
                                T4_timetext.setText(make_Timestring(t4_time));
                                t4_dimm = dimm ;
                                T4_seekbar.setProgress(t4_dimm);

                                break;

                        }
                        break;
                    // Sunrise status as tag, enable, offset and dimm. Only the enable and dimm
                    // values are kept, and sa_time_offset is left unchanged.
                    case "statsa":

                        x_index++;
                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        dimm = Integer.parseInt(teilString[x_index++]);

                        sa_en = (1== out);
                        SA_switch.setChecked(sa_en);
                        sa_dimm = dimm ;
                        SA_Dimm_seekbar.setProgress(sa_dimm);


                        break;
                    // Sunset status with the same layout as statsu's counterpart for sunrise. Only
                    // su_en and su_dimm change.
                    case "statsu":

                        x_index++;
                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        dimm = Integer.parseInt(teilString[x_index++]);

                        su_en = (1==out);
                        SU_switch.setChecked(su_en);
                        su_dimm = dimm ;
                        SU_Dimm_seekbar.setProgress(su_dimm);


                        break;
                    // A single value, where any non-zero number means summer time is on, for
                    // example "statensommer,1".
                    case "statensommer":
                        x_index++;
                        out = Integer.parseInt(teilString[x_index++]);
                        en_sommer = (out != 0);

                        break;

                    // nur relais daten einlesen von wifi
                    case "statrelais":

                        // relais daten
                        x_index++;
                        // Same relay layout as inside statall, from the master flag through the
                        // four sun offsets, starting right after the tag. The relay rows that
                        // depend on the sun times are not redrawn here.
                        out = Integer.parseInt(teilString[x_index++]);
                        rel_en = (out==1);
                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        relon_t1_en = (out == 1);
                        Relon_T1_switch.setChecked(relon_t1_en );
                        relon_t1_time = zeit;
                        Relon_T1_timetext.setText(make_Timestring(relon_t1_time ));

                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        relon_t2_en = (out == 1);
                        Relon_T2_switch.setChecked(relon_t2_en );
                        relon_t2_time = zeit;
                        Relon_T2_timetext.setText(make_Timestring(relon_t2_time ));

                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        reloff_t1_en = (out == 1);
                        Reloff_T1_switch.setChecked(reloff_t1_en );
                        reloff_t1_time = zeit;
                        Reloff_T1_timetext.setText(make_Timestring(reloff_t1_time ));

                        out = Integer.parseInt(teilString[x_index++]);
                        zeit = Long.parseLong(teilString[x_index++]);
                        reloff_t2_en = (out == 1);
                        Reloff_T2_switch.setChecked(reloff_t2_en );
                        reloff_t2_time = zeit;
                        Reloff_T2_timetext.setText(make_Timestring(reloff_t2_time ));

                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        relon_sa_en = (out == 1);
                        Relon_SA_switch.setChecked(relon_sa_en);
                        relon_offset_sa = i_offset;

                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        relon_su_en = (out == 1);
                        Relon_SU_switch.setChecked(relon_su_en);
                        relon_offset_su = i_offset;

                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        reloff_sa_en = (out == 1);
                        Reloff_SA_switch.setChecked(reloff_sa_en);
                        reloff_offset_sa = i_offset;

                        out = Integer.parseInt(teilString[x_index++]);
                        i_offset = Integer.parseInt(teilString[x_index++]);
                        reloff_su_en = (out == 1);
                        Reloff_SU_switch.setChecked(reloff_su_en);
                        reloff_offset_su = i_offset;

                        break;

                    // Plain acknowledgements, and "NOK" also stands for a failed send. Neither
                    // changes any field.
                    case "OK":

                        break;
                    case "NOK":

                        break;
                    // Reads the six date-time parts at fixed positions 1 to 6, without x_index,
                    // and shows them in the same format as the statall clock.
                    case "clock":

                        // Tag,Monat,Jahr, Stunde, Minute Sekunde;
                        Uhrzeit = String.format("%02d.%02d.%04d  %02d:%02d:%02d",
                                Integer.parseInt(teilString[1]),
                                Integer.parseInt(teilString[2]),
                                Integer.parseInt(teilString[3]),
                                Integer.parseInt(teilString[4]),
                                Integer.parseInt(teilString[5]),
                                Integer.parseInt(teilString[6]));
                        RD_clock_text.setText(Uhrzeit);

                     break;




                }
                // Sending is enabled again once the reply has been applied, so later user edits
                // reach the device.
                EN_Senden = true;
            }
        }

    }
}
