/*
 * A settings screen that receives the current configuration from the calling activity as intent
 * extras, lets the user edit it, and returns the edited values as a result intent. onCreate copies
 * each extra into a field. It then mirrors those fields into the location spinner, the six
 * seekbars, their minute labels and the two checkboxes. After that it attaches listeners that
 * write each user change back into the same fields. Offsets are stored in seconds, while each
 * seekbar holds minutes shifted by SEEK_OFFSET_MINUTEN so that negative offsets still map to a
 * non-negative progress. intent_save packs the fields into a new intent and sets it as the result
 * before finish() on both the return button and the back key; the clock button only raises a flag
 * that travels with that result.
 */
package com.example.astro_dimmer_v4;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Acts as its own click listener for the two buttons, while every other widget gets an anonymous
 * listener inside onCreate.
 */
public class SettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Used as the result code in setResult, so the calling activity has to compare against this
     * value to recognise the returned data.
     */
    public final static int REQUEST_ID = 1;

    // Button für die Einstellungen "return" und "Zeit setzen" ###################################
    Button btn_return;
    Button Uhr_SET;

    // Spinner Liste für Standorte ###############################################################
    Spinner standort_spinner;
    /**
     * Position shared by standortliste and the spinner adapter; both are filled in the same order,
     * so one index picks the same location in each and is also sent back with the result.
     */
    int standort_index = 0;

    // CheckBox an def. off ######################################################################
    CheckBox Rel_Enable;
    /**
     * Mirrors en_sommer: set from the field in onCreate, and its listener writes changes back into
     * the field.
     */
    CheckBox ensommer;

    // SeekBar für Zeitänderungen ################################################################
    SeekBar SA_Offset_seekbar;
    SeekBar SU_Offset_seekbar;

    SeekBar relon_offset_sa_seekbar;
    SeekBar relon_offset_su_seekbar;

    SeekBar reloff_offset_sa_seekbar;
    SeekBar reloff_offset_su_seekbar;

    // Anzeige des Zeitwertes der SeekBar ########################################################
    TextView anz_offset_sa;
    TextView anz_offset_su;

    TextView anz_offset_rlon_sa;
    TextView anz_offset_rlon_su;

    TextView anz_offset_rloff_sa;
    TextView anz_offset_rloff_su;

    // Übernehmen von Daten ######################################################################
    boolean en_sommer, en_relais;
    /**
     * Starts false on every launch, is set to true only by the clock button and is never reset
     * inside this activity.
     */
    boolean uhrzeit_stellen = false;

    /**
     * Signed offsets in seconds; the seekbars show them as minutes, and intent_save returns them
     * in seconds again.
     */
    int su_time_offset;
    int sa_time_offset;

    int relon_offset_sa;
    int relon_offset_su;

    int reloff_offset_sa;
    int reloff_offset_su;

    /**
     * Coordinates and zone of the chosen location, first as received from the caller and later
     * replaced from standortliste when the spinner reports a selection.
     */
    double laenge;
    double breite;
    double zone;

    final int SEEK_BEREICH = 240; // Bereich der SeekBar: 240 Minuten
    final int SEEK_OFFSET_Bereich = 14400;  // 14400 := 240 Minuten
    final int SEEK_OFFSET = 7200;           // 7200 entspricht 120 Minuten
    /**
     * Progress value that stands for an offset of zero: progress 120 means 0 min, progress 0 means
     * -120 min.
     */
    final int SEEK_OFFSET_MINUTEN = 120;    // 120 Minuten


    /**
     * Turns seconds into whole minutes with integer division, which truncates toward zero, e.g.
     * 150 s gives "2 min" and -90 s gives "-1 min".
     */
    String anz_text_offset(int x){
        x /= 60;    // konvertiere Sekunden auf Minuten
        return x + " min";   // Umwandeln und anzeigen in Zahlen
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Listen mit Standorten ("Name Breite Laenge Zone")
        final Standort[] standortliste = new Standort[]{
                new Standort("Berlin", 52.523, 13.413, 1.0),
                new Standort("Bremen", 53.083, 8.817, 1.0),
                new Standort("Dresden", 51.050, 13.739, 1.0),
                new Standort("Düsseldorf", 51.233, 6.783, 1.0),
                new Standort("Erfurt", 50.986, 11.022, 1.0),
                new Standort("FRANKFURT AM MAIN", 50.117, 8.683, 1.0),
                new Standort("FRANKFURT AN DER ODER", 52.342, 14.545, 1.0),
                new Standort("Hamburg", 53.567, 10.033, 1.0),
                new Standort("Hannover", 52.383, 9.733, 1.0),
                new Standort("Kiel", 54.333, 10.133, 1.0),
                new Standort("Magdeburg", 52.122, 11.619, 1.0),
                new Standort("Mainz", 50.000, 8.267, 1.0),
                new Standort("München", 48.133, 11.567, 1.0),
                new Standort("Potsdam", 52.401, 13.049, 1.0),
                new Standort("Saarbrücken", 49.233, 7.000, 1.0),
                new Standort("Schwerin", 53.628, 11.412, 1.0),
                new Standort("Stuttgart", 48.783, 9.183, 1.0),
                new Standort("Wiesbaden", 50.100, 8.233, 1.0)   };


        // Spinner Liste anlegen
        ArrayAdapter<String> standortadapter = new ArrayAdapter<>(this,android.R.layout.simple_spinner_item);
        // The loop below adds names in array order, so adapter position i names standortliste[i],
        // which onItemSelected relies on.
        standortadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        for (int x = 0; x < standortliste.length; x++) {
            standortadapter.add(standortliste[x].name);
        }

        // Spinner aus dem Layout holen
        standort_spinner = findViewById(R.id.spinner_standort);
        // Verknüpfe den Standort_adapter mit dem Standort_spinner
        standort_spinner.setAdapter(standortadapter);

        // Return Button zurück zum Hauptfenster
        btn_return = findViewById(R.id.button_return);
        // Both buttons call onClick, which tells them apart by view id.
        btn_return.setOnClickListener(this);

        // Button um die Uhr zu stellen
        Uhr_SET = findViewById(R.id.button_zeit_stellen);
        Uhr_SET.setOnClickListener(this);

        // CheckBox als Schalter für en_sommer (Ein/Aus)
        ensommer = findViewById(R.id.switch_en_sommer);

        // Initialisieren der SeekBar
        SA_Offset_seekbar = findViewById(R.id.seekBar_time_sa);
        SU_Offset_seekbar = findViewById(R.id.seekBar_time_su);

        relon_offset_sa_seekbar = findViewById(R.id.seekBar_time_relon_sa);
        relon_offset_su_seekbar = findViewById(R.id.seekBar_time_relon_su);

        reloff_offset_sa_seekbar = findViewById(R.id.seekBar_time_reloff_sa);
        reloff_offset_su_seekbar = findViewById(R.id.seekBar_time_reloff_su);

        // Verknüpfen von TextView mit xml Feld
        anz_offset_sa = findViewById(R.id.textView_sa);
        anz_offset_su = findViewById(R.id.textView_su);

        anz_offset_rlon_sa = findViewById(R.id.textView_relon_sa);
        anz_offset_rlon_su = findViewById(R.id.textView_relon_su);

        anz_offset_rloff_sa = findViewById(R.id.textView_reloff_sa);
        anz_offset_rloff_su = findViewById(R.id.textView_reloff_su);

        // Intent des Hauptfensters holen, um Daten zu empfangen
        Intent intent = getIntent();

        // Übernehme die Daten vom Hauptfenster
        en_sommer = intent.getExtras().getBoolean("EN_SOMMER");
        // These reads need a starting intent that carries extras, because getExtras() returns null
        // otherwise; a key that is absent from the bundle yields false, 0 or 0.0.
        en_relais = intent.getExtras().getBoolean("EN_RELAIS");

        sa_time_offset = intent.getExtras().getInt("SA_OFFSET");
        su_time_offset = intent.getExtras().getInt("SU_OFFSET");

        relon_offset_sa = intent.getExtras().getInt("SA_RELON_OFFSET");
        relon_offset_su = intent.getExtras().getInt("SU_RELON_OFFSET");

        reloff_offset_sa = intent.getExtras().getInt("SA_RELOFF_OFFSET");
        reloff_offset_su = intent.getExtras().getInt("SU_RELOFF_OFFSET");

        breite = intent.getExtras().getDouble("LOCATION_BREITE");
        laenge = intent.getExtras().getDouble("LOCATION_LAENGE");
        zone = intent.getExtras().getDouble("LOCATION_ZONE");

        // The received breite, laenge and zone stay in the fields until onItemSelected overwrites
        // them with the entry at the selected position.
        standort_index = intent.getExtras().getInt("LOCATION_INDEX");
        // Spinner auf den übergebenen Standort setzen
        standort_spinner.setSelection(standort_index);

        // Ordne seekbar bezüglich der SA / SU Offset Werte zu
        SA_Offset_seekbar.setProgress((sa_time_offset)/60 + SEEK_OFFSET_MINUTEN);
        // Seconds become progress as offset / 60 + 120, e.g. -1800 s gives 90 and 600 s gives 130.
        // Integer division drops leftover seconds. The fields still keep their exact received
        // values, because the seekbar listeners are attached only further down and so do not run
        // for these calls.
        SU_Offset_seekbar.setProgress((su_time_offset)/60 + SEEK_OFFSET_MINUTEN);

        relon_offset_sa_seekbar.setProgress((relon_offset_sa)/60 + SEEK_OFFSET_MINUTEN);
        relon_offset_su_seekbar.setProgress((relon_offset_su)/60 + SEEK_OFFSET_MINUTEN);

        reloff_offset_sa_seekbar.setProgress((reloff_offset_sa)/60 + SEEK_OFFSET_MINUTEN);
        reloff_offset_su_seekbar.setProgress((reloff_offset_su)/60 + SEEK_OFFSET_MINUTEN);

        // Labels are built from the stored seconds rather than from the progress, so they match
        // what intent_save would return right now.
        anz_offset_sa.setText(anz_text_offset(sa_time_offset));
        anz_offset_su.setText(anz_text_offset(su_time_offset));

        anz_offset_rlon_sa.setText(anz_text_offset(relon_offset_sa));
        anz_offset_rlon_su.setText(anz_text_offset(relon_offset_su));

        anz_offset_rloff_sa.setText(anz_text_offset(reloff_offset_sa));
        anz_offset_rloff_su.setText(anz_text_offset(reloff_offset_su));

        // Looked up here because setChecked below needs the view.
        Rel_Enable = findViewById(R.id.switch_en_relais);

        // Weise die Werte der Checkbox zu
        ensommer.setChecked(en_sommer);
        // Both checkboxes get their state before their listeners exist, so this initial setting
        // does not write back into the fields.
        Rel_Enable.setChecked(en_relais);


// ----------------------------------- Listener -----------------------------------------------------
        
        // Wird ausgführt wenn der Inhalt der Spinner Liste geändert wird
        standort_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // i is the adapter position and indexes standortliste directly. Choosing "Hamburg"
                // (position 7) copies its latitude, longitude and zone into the fields.
                standort_index = i;
                breite = standortliste[standort_index].getStandort_breite();      // Standort der Breite
                laenge = standortliste[standort_index].getStandort_laenge();      // Standort der Länge
                zone = standortliste[standort_index].getStandort_zone();          // Standort der Zone
            }

            // Nothing to do: the fields keep the last chosen location.
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // WAnn der Wert der sa SeekBar verändert wird, dann...
        SA_Offset_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress back to seconds as (progress - 120) * 60, e.g. progress 135 gives 900
                // s, shown as "15 min", and progress 0 gives -7200 s. The value is taken whether
                // or not the user moved the thumb.
                sa_time_offset = (SA_Offset_seekbar.getProgress() - SEEK_OFFSET_MINUTEN) * 60;    // Bereich: +- 120 Minuten
                anz_offset_sa.setText(anz_text_offset(sa_time_offset));           // Umwandeln und anzeigen in Zahlen

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Repeats the same calculation when the thumb is released, so field and label end
                // on the final position.
                sa_time_offset = (SA_Offset_seekbar.getProgress() -  SEEK_OFFSET_MINUTEN) * 60; // Bereich: +- 120 Minuten
                anz_offset_sa.setText(anz_text_offset(sa_time_offset));          // Umwandeln und anzeigen in Zahlen
            }
        });

        // WAnn der Wert der su SeekBar verändert wird, dann...
        SU_Offset_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Same progress-to-seconds mapping as the SA seekbar, stored in su_time_offset.
                su_time_offset = (SU_Offset_seekbar.getProgress() - SEEK_OFFSET_MINUTEN) * 60;  // Bereich: +- 120 Minuten
                anz_offset_su.setText(anz_text_offset(su_time_offset));          // Umwandeln und anzeigen in Zahlen
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                su_time_offset = (SU_Offset_seekbar.getProgress() -  SEEK_OFFSET_MINUTEN) * 60; // Bereich: +- 120 Minuten
                anz_offset_su.setText(anz_text_offset(su_time_offset));          // Umwandeln und anzeigen in Zahlen
            }
        });

        // Same mapping again, writing into relon_offset_sa and its label.
        relon_offset_sa_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                relon_offset_sa = (relon_offset_sa_seekbar.getProgress() -  SEEK_OFFSET_MINUTEN) * 60; // Bereich: +- 120 Minuten
                anz_offset_rlon_sa.setText(anz_text_offset(relon_offset_sa));          // Umwandeln und anzeigen in Zahlen
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                relon_offset_sa = (relon_offset_sa_seekbar.getProgress() -  SEEK_OFFSET_MINUTEN) * 60; // Bereich: +- 120 Minuten
                anz_offset_rlon_sa.setText(anz_text_offset(relon_offset_sa));          // Umwandeln und anzeigen in Zahlen
            }
        });

        // Same mapping, writing into relon_offset_su and its label.
        relon_offset_su_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                relon_offset_su = (relon_offset_su_seekbar.getProgress() -  SEEK_OFFSET_MINUTEN) * 60; // Bereich: +- 120 Minuten
                anz_offset_rlon_su.setText(anz_text_offset(relon_offset_su));          // Umwandeln und anzeigen in Zahlen
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                relon_offset_su = (relon_offset_su_seekbar.getProgress() -  SEEK_OFFSET_MINUTEN) * 60; // Bereich: +- 120 Minuten
                anz_offset_rlon_su.setText(anz_text_offset(relon_offset_su));          // Umwandeln und anzeigen in Zahlen
            }
        });

        // Same mapping, writing into reloff_offset_sa and its label.
        reloff_offset_sa_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                reloff_offset_sa = (reloff_offset_sa_seekbar.getProgress() -  SEEK_OFFSET_MINUTEN) * 60; // Bereich: +- 120 Minuten
                anz_offset_rloff_sa.setText(anz_text_offset(reloff_offset_sa));          // Umwandeln und anzeigen in Zahlen
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                reloff_offset_sa = (reloff_offset_sa_seekbar.getProgress() -  SEEK_OFFSET_MINUTEN) * 60; // Bereich: +- 120 Minuten
                anz_offset_rloff_sa.setText(anz_text_offset(reloff_offset_sa));          // Umwandeln und anzeigen in Zahlen
            }
        });

        // Same mapping, writing into reloff_offset_su and its label.
        reloff_offset_su_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                reloff_offset_su = (reloff_offset_su_seekbar.getProgress() -  SEEK_OFFSET_MINUTEN) * 60; // Bereich: +- 120 Minuten
                anz_offset_rloff_su.setText(anz_text_offset(reloff_offset_su ));          // Umwandeln und anzeigen in Zahlen
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                reloff_offset_su = (reloff_offset_su_seekbar.getProgress() -  SEEK_OFFSET_MINUTEN) * 60; // Bereich: +- 120 Minuten
                anz_offset_rloff_su.setText(anz_text_offset(reloff_offset_su));          // Umwandeln und anzeigen in Zahlen
            }
        });

        ensommer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only the field changes here; the caller sees the new value once intent_save
                // runs.
                en_sommer = b;
            }
        });

        Rel_Enable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Like en_sommer, en_relais reaches the caller only through intent_save.
                en_relais = b;
            }
        });
    }


    // ----------------------------------- Funktions STOP & RESUME --------------------------

    @Override
    protected void onResume() {
        // Nothing is saved in these lifecycle methods; edited values leave the activity only
        // through the result set by intent_save.
        super.onResume();
    }


    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    public void onBackPressed() {

        // The result has to be set before the activity finishes, otherwise the caller would not
        // receive the edited values.
        intent_save();

        finish();
        super.onBackPressed();
    }


    // Speichern der übernommenen und noch zu übertragende Daten
    protected void intent_save() {
        // Initialisiere intent Informationen die übergeben werden sollen
        Intent intentsend = new Intent( );
        // Every field is sent back, changed or not, so the caller gets a complete set; UHR_STELL
        // carries the clock-setting flag, which is not among the extras read in onCreate.
        intentsend.putExtra("EN_SOMMER", en_sommer);
        intentsend.putExtra("EN_RELAIS", en_relais);
        intentsend.putExtra("UHR_STELL", uhrzeit_stellen);
        intentsend.putExtra("SA_OFFSET", sa_time_offset);
        intentsend.putExtra("SU_OFFSET", su_time_offset);

        intentsend.putExtra("SA_RELON_OFFSET", relon_offset_sa);
        intentsend.putExtra("SU_RELON_OFFSET", relon_offset_su);

        intentsend.putExtra("SA_RELOFF_OFFSET", reloff_offset_sa);
        intentsend.putExtra("SU_RELOFF_OFFSET", reloff_offset_su);

        // Coordinates and zone are whatever the fields hold: the received values, or those of the
        // location chosen in the spinner.
        intentsend.putExtra("LOCATION_BREITE", breite);
        intentsend.putExtra("LOCATION_LAENGE", laenge);
        intentsend.putExtra("LOCATION_ZONE", zone);
        intentsend.putExtra("LOCATION_Index", standort_index);


        // Der Wert dieses Intent wird der aufrufenden Aktivität übergeben.
        setResult(REQUEST_ID, intentsend);
    }

    // ------------------------------------- Hauptmenü öffnen  -------------------------------------------------------
    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the view id decides the branch.
        int id = v.getId();
        // Anzeigelogik Return
        if (id == R.id.button_return) {
            // Zurück zum Hauptfenster
            intent_save();
            // intent_save has already set the result, so closing the activity here hands the
            // values back to the caller.
            this.finish();
        }
        // Anzeigelogik für Uhr stellen
        else if (id == R.id.button_zeit_stellen) {
            // Only marks the request and changes the button's look; the flag reaches the caller
            // when the activity is left through return or back. Pressing the button again repeats
            // the same assignments.
            uhrzeit_stellen = true;
            Uhr_SET.setText("Uhr wird gesetzt");
            // The yellow background and black text show that setting the clock is pending.
            Uhr_SET.setBackground(getResources().getDrawable(R.drawable.btn_yello));
            Uhr_SET.setTextColor(Color.BLACK);
        }
    }

    /**
     * Standort Klasse
     */
    public class Standort {

        /**
         * Read directly by the outer activity to fill the spinner adapter, since there is no
         * getter for it.
         */
        private String name;

        private double standort_breite;
        private double standort_laenge;
        private double standort_zone;

        /**
         * Leaves name null and every coordinate at 0.0; the location list in onCreate uses only
         * the four-argument constructor.
         */
        public Standort() {
        }

        // Eintrag für Standort inkl. Spinner Anzeige
        public Standort(String name, double breite, double laenge, double zone) {
            // Stores the values exactly as given; the list in onCreate passes latitude before
            // longitude, matching the parameter order.
            this.name = name;
            this.standort_breite = breite;
            this.standort_laenge = laenge;
            this.standort_zone = zone;
        }

        /**
         * Read by onItemSelected to replace breite with the chosen location's latitude.
         */
        public double getStandort_breite() {
            return standort_breite;
        }

        public double getStandort_laenge() {
            return standort_laenge;
        }

        public double getStandort_zone() {
            return standort_zone;
        }
    }
}
