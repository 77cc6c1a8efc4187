/*
 * Screen that lists the installed text-to-speech engines and asks the chosen one to install its
 * voice data. The engine list is read once when the activity is constructed. A spinner fills from
 * it and records the chosen index in selEngine, which the Add button and its confirm dialog read
 * later, at click time. Some engine packages get a message or their own screen instead of the
 * standard install request. A separate search button opens a web page in the system browser, or in
 * SimpleBrowserActivity when that fails.
 */
package com.weldabex.ttssetup;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user pick a TTS engine and request installation of its voice data.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class AddVoiceActivity  extends AppCompatActivity {
    /**
     * Filled when the activity object is constructed, before onCreate; the list may be null or
     * empty, which onCreate checks.
     */
    private ArrayList<VoiceSelectorActivity.EngLang> allEngines = VoiceSelectorActivity.getAllEngines();
    /**
     * Stays 0, the first engine, until the spinner reports a selection, so the Add button has a
     * valid index from the start.
     */
    private int selEngine = 0;
    private boolean mIsDarkTheme = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the style is already set when the layout is inflated.
        StyleManager.applyAppStyle(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_lang_voice);
        final AddVoiceActivity thisActivity = this;
        final TextView tvQuality = (TextView) findViewById(R.id.eng_quality);

        if (allEngines != null && allEngines.size() > 0) {
            Spinner spTts = (Spinner) findViewById(R.id.tts_engines);

            List<String> list = new ArrayList<String>();
            for (int i = 0; i < allEngines.size(); i++)
                list.add(allEngines.get(i).label());
            ArrayAdapter<String> adTts = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
            adTts.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spTts.setAdapter(adTts);
            spTts.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int pos, long id) {
                    // Later clicks and dialog callbacks read this index rather than a captured
                    // value.
                    selEngine = pos;
                    String s = tvQuality.getText().toString();
                    // Maps quality steps of 100 to array indexes: quality 300 gives 300/100 - 1 =
                    // 2, so names[2]; any quality below 100 gives a negative index and hides the
                    // label.
                    int qx = allEngines.get(pos).getQuality() / 100 - 1;
                    int i = s.lastIndexOf(":");
                    Resources res = getResources();
                    String[] names = res.getStringArray(R.array.tts_quality);
                    // Needs a colon in the current label text and an index inside the quality
                    // array; otherwise the label is hidden.
                    if (i > -1 && qx >= 0 && qx < names.length) {
                        // Keeps everything up to and including the last colon and appends the
                        // quality name, so repeated selections replace only the part after the
                        // colon.
                        s = s.substring(0, i+1) + ' ' + names[qx];
                        tvQuality.setVisibility(View.VISIBLE);
                        tvQuality.setText(s);
                    } else
                        tvQuality.setVisibility(View.GONE);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });


            // Implementation for the add voice button
            Button btnNext = (Button) findViewById(R.id.add_voice);
            btnNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Wrapping the whole handler means any failure, including no activity
                        // accepting the intent, ends in the toast below.
                        String pn = allEngines.get(selEngine).name();
                        // Special case - these engines get a message instead of
                        // a direct install request.
                        if ("com.svox.pico".equals(pn) || "nuance.tts".equals(pn)
                                || "com.reecedunn.espeak".equals(pn) || "com.googlecode.eyesfree.espeak".equals(pn)) {
                            // The AndyUtil.installedFromGoogle() result decides between a confirm
                            // dialog that can still send the install request and a short alert
                            // only.
                            if(AndyUtil.installedFromGoogle()) {
                                AlertDialog.Builder bld = new AlertDialog.Builder(thisActivity);
                                bld.setMessage(R.string.hts_tts_inst_no);
                                bld.setPositiveButton(android.R.string.yes,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Intent intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                                                // Reads selEngine when the user confirms, not when
                                                // the dialog was built.
                                                intent.setPackage(allEngines.get(selEngine).name());
                                                startActivity(intent);
                                            }
                                        });
                                bld.setNegativeButton(android.R.string.no,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        });
                                // The dialog is only shown while AndyUtil.isActivityOn reports
                                // this activity as running.
                                if(AndyUtil.isActivityOn(AddVoiceActivity.this))
                                    bld.create().show();
                            } else {
                                String s = getString(R.string.hts_tts_inst_no);
                                // Keeps only the first sentence of the message; with no '.' at
                                // all, indexOf gives -1, so the result is empty.
                                s = s.substring(0, s.indexOf('.') + 1);
                                Lt.alert(thisActivity, s);
                            }
                            // These engines never reach the generic install request below.
                            return;
                        }

                        Intent intent = null;
                        try {
                            // This package gets an explicit component, its package name plus
                            // ".WelcomeActivity", instead of the standard action.
                            if("com.ivona.tts".equals(pn)) {
                                intent = new Intent();
                                intent.setComponent(new ComponentName(pn, pn + ".WelcomeActivity"));
                            } else if("com.ivona.tts.oem".equals(pn)) {
                                // The alert replaces any install request for this package.
                                Lt.alert(thisActivity, R.string.hts_ivona_oem);
                                return;
                            }
                        } catch(Exception e) {/* fuggedaboutit */}

                        // Reached for every other engine, and whenever building the explicit
                        // intent threw.
                        if(intent == null) {
                            intent = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                            intent.setPackage(allEngines.get(selEngine).name());
                        }
                        startActivity(intent);
                    } catch(Exception e) {
                        Toast.makeText(thisActivity, getResources().getString(R.string.hts_no_inst_data), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {  // no engines found
            // With no engines, the engine views are hidden and the prompt text points the user to
            // the search button, which is still set up below.
            findViewById(R.id.hts_engines_found).setVisibility(View.GONE);
            findViewById(R.id.hts_back_prompt).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.hts_engsearch_prompt)).setText(R.string.hts_engsearch_prompt);
        }

        Button btnESearch = (Button)findViewById(R.id.eng_search);
        btnESearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page is asked for in the device's default language, passed as its
                // three-letter ISO code.
                String sUrl = "http://www.tts-vendor.example/TtsSetup/tts_setup.html?hl=" +
                        LangSupport.getIso3Lang(Locale.getDefault());
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
                    startActivity(browserIntent);
                    // The process ends right after the browser is started.
                    System.exit(0);
                } catch(Exception e) {
                    // Used when no app handles the view intent; the page address goes in the "url"
                    // extra.
                    Intent i = new Intent(AndyUtil.getApp(), SimpleBrowserActivity.class);
                    i.putExtra("url", sUrl);
                    startActivity(i);
                }
            }
        });


    }

}
