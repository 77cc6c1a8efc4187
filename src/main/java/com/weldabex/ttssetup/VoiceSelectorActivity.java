/*
 * Finds the installed text-to-speech engines, starts each one in turn to collect its voices, and
 * lets the user pick a language and then a voice. The chosen engine package, voice locale and
 * voice name are written into the launching intent and returned. Control goes from onCreate to
 * restartSearch, whose manager spinner starts getEnginesAndLangs; processNextTtsEngine then probes
 * one engine at a time. Each probe ends through ttsInit, the noTtsResponse timeout or the
 * LANG_REQUEST result, and each of these calls processNextTtsEngine again until completeSetup
 * builds the language list and fillVoices the voice list. The engine list, language list, probe
 * index and selection are static, so they outlive a single activity instance, and a null langCodes
 * means the probe must run again.
 */
package com.weldabex.ttssetup;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VoiceSelectorActivity Activity - find the TTS engines and voices, choose the one to use.
 * <p/>
 * Output (intent):<br>
 * {@link #SELECTED_ENGINE}  - selected engine package name.<br>
 * {@link #SELECTED_VOICE_LOC}  - selected voice locale.<br>
 * {@link #SELECTED_VOICE_NAME}  - selected voice name.
 */

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VoiceSelectorActivity extends AppCompatActivity implements View.OnClickListener {

    /** Configuration directory passed on to LangSupport. */
    public static final String CONFIG_DIR = "com.weldabex.TtsSetup.CONFIG_DIR";

    /** Speech engine package name of the selected voice. */
    public static final String SELECTED_ENGINE = "com.weldabex.TtsSetup.SELECTED_ENGINE";
    
    /** Locale of the selected voice. */
    public static final String SELECTED_VOICE_LOC = "com.weldabex.TtsSetup.SELECTED_VOICE_LOC";
    
    /** Name of the selected voice. */
    public static final String SELECTED_VOICE_NAME = "com.weldabex.TtsSetup.SELECTED_VOICE_NAME";
    /**
     * Engine package whose voice fillVoices tries to preselect; when this extra is absent,
     * fillVoices reads the stored preferred voice for the language instead.
     */
    public static final String INIT_ENGINE = "com.weldabex.TtsSetup.INIT_ENGINE";
    
    /** Language code we sent as a request. */
    public static final String INIT_LANG = "com.weldabex.TtsSetup.INIT_LANG";
    /**
     * When true, fillVoices returns its default voice at once through useSelected, or a "_n/a"
     * locale, instead of waiting for the user.
     */
    public static final String INIT_AUTOSEL = "com.weldabex.TtsSetup.INIT_AUTOSEL";
    /**
     * When true, completeSetup hides the manager chooser, the info texts and the normal buttons,
     * and shows the replace buttons.
     */
    public static final String FOR_REPLACEMENTS = "com.weldabex.TtsSetup.FOR_REPLACEMENTS";
    /**
     * Passed on unchanged to EditSpeechActivity when the edit button is used.
     */
    public static final String REPL_TEST_SENTENCE = "com.weldabex.TtsSetup.REPL_TEST_SENTENCE";

    /** private shared preferences name */
    public static final String PREFS_NAME = "atVoice";
    /**
     * Key in the PREFS_NAME preferences; myUseNetVoices mirrors it, and while it is false ttsInit
     * drops voices that need a network connection.
     */
    public static final String USE_NET_VOICES = "UseNetVoices";
    private static boolean myUseNetVoices = false;

    /**
     * Names of engines that did not finish initializing within 15 seconds; processNextTtsEngine
     * skips them. Being static and never cleared here, the list lasts as long as the process.
     */
    private static ArrayList<String> engTimeout = new ArrayList<String>(1);
    /**
     * At most one engine instance is held at a time: each place that creates one shuts the
     * previous one down, and fields are set to null after shutdown so later checks see no
     * instance.
     */
    private TextToSpeech myTts;    
    
    /**
     * Index into allEngines of the engine being probed: -1 before the first probe, advanced only
     * in processNextTtsEngine, and equal to allEngines.size() once every engine is done.
     */
    private static int myEngineIndex;
    /**
     * Created once on the main looper in restartSearch; it only carries the noTtsResponse timeout.
     */
    private Handler myHandler = null;

    /**
     * One entry per engine in the order the platform lists them; replaced with a new empty list
     * each time a probe starts.
     */
    protected static ArrayList<EngLang> allEngines; 
    /**
     * Index into mySelectedEngine.voices and iso3ln, not a spinner position; -1 means no voice is
     * chosen.
     */
    private static int mySelectedVoice;
    private static EngLang mySelectedEngine;  
    /**
     * Null means the engines must be probed again; a probe starts with a new empty list, which
     * completeSetup fills. resetSelector, useSelected and onPause while finishing all set it back
     * to null.
     */
    private static List<LangCodeName> langCodes;

    /**
     * The four request codes tell results apart in onActivityResult; an EDIT_SPEECH result matches
     * none of its branches and only passes the allEngines check.
     */
    private final int LANG_REQUEST = 101;
    private final int SAMP_REQUEST = 102;
    private final int ADDED_REQUEST = 103;
    private final int EDIT_SPEECH = 104;
    
    /**
     * Clearing langCodes makes the next selection of the local voice manager probe every engine
     * again.
     */
    public static void resetSelector() { langCodes = null;}

    // "VoiceManager" preference: 0 - local voice manager, 1 - system voices only
    public static boolean useSystemVoiceOnly() {
        // A missing key counts as 0, so only a stored 1 means system voices only.
        return LangSupport.getPrefs().getInt("VoiceManager", 0) == 1;            
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so the style is in place before any view is inflated.
        StyleManager.applyAppStyle(this, false);
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Kept in a static field so the probe callbacks can read it without the preferences.
        myUseNetVoices = prefs.getBoolean(USE_NET_VOICES, false);

        // The config directory is optional; without the extra LangSupport keeps its current one.
        String configDir = getIntent().getStringExtra(CONFIG_DIR);
        if (configDir != null)            
            LangSupport.setConfigDir(configDir);
        
        // Only builds the screen here; the probe itself is started by the manager spinner
        // listener.
        restartSearch();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Inflates the layout again on every call, which is why it also serves to refresh the screen
     * after the network-voice setting changes; the handler is created only once.
     */
    private void restartSearch() {
        if (myHandler == null)
            myHandler = new Handler(Looper.getMainLooper());
        
        setContentView(R.layout.voice_sel);
        
        // Stored index 0 or 1 matches the spinner item order built below: local voices first, then
        // system voices.
        int voiceManager = LangSupport.getPrefs().getInt("VoiceManager", 0);
        
        final Spinner vmSpin = (Spinner) findViewById(R.id.sel_vmanager);
        List<String> spinnerList = new ArrayList<String>();
        spinnerList.add(getString(R.string.hts_vmgr_local));
        spinnerList.add(getString(R.string.hts_vmgr_system));

        final CheckBox uNV = (CheckBox)findViewById(R.id.net_voices);
        uNV.setChecked(myUseNetVoices);
        
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vmSpin.setAdapter(spinnerAdapter);
        // Saves the choice at once, and for the local manager starts a probe only when langCodes
        // is null, so switching back and forth reuses the languages already found.
        vmSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                LangSupport.getPrefs().edit().putInt("VoiceManager", i).apply();
                // The system TTS settings panel is shown only for system voices (index 1).
                findViewById(R.id.tts_setting_panel).setVisibility(i == 1 ? View.VISIBLE : View.GONE);
                if (0 == i) {
                    findViewById(R.id.vmanager).setVisibility(View.VISIBLE);
                    // The wait view stays up and the main view hidden until completeSetup swaps
                    // them; the selection is cleared because the old engine objects are dropped.
                    if (langCodes == null) {
                        findViewById(R.id.wait).setVisibility(View.VISIBLE);
                        findViewById(R.id.main).setVisibility(View.GONE);
                        allEngines = new ArrayList<VoiceSelectorActivity.EngLang>();
                        langCodes = new ArrayList<VoiceSelectorActivity.LangCodeName>();
                        mySelectedVoice = -1;
                        mySelectedEngine = null;
                        getEnginesAndLangs();
                    }
                } else {
                    findViewById(R.id.vmanager).setVisibility(View.GONE);
                }
            }
            public void onNothingSelected(AdapterView<?> p) {      
                /*ignore*/
            }
        });
        // Spinner calls its listener for this initial selection as well, which is what starts the
        // first probe when the local manager is stored.
        vmSpin.setSelection(voiceManager);
    }
    
    /**
     * Fills allEngines either directly from TtsWrapper or, when that returns null, from a
     * temporary engine instance inside its init callback. myEngineIndex starts at -1 so the first
     * processNextTtsEngine call moves to index 0; an empty engine list finishes the activity with
     * no result set.
     */
    private void getEnginesAndLangs() { 
        myEngineIndex = -1;
        List<TextToSpeech.EngineInfo> engines = TtsWrapper.getEngines(VoiceSelectorActivity.this);
        if (engines != null) {
            Lt.d("FAST engines.size() = " + engines.size());
            if (engines.size() > 0) {
                for (TextToSpeech.EngineInfo engInfo : engines) {
                    Lt.d("- " + engInfo.name + " : " + engInfo.label);
                    allEngines.add(new EngLang(engInfo));
                }
                processNextTtsEngine();
            }  else {
                // No engines installed: nothing to choose, so the activity closes.
                finish();
            }
        } else { // getEngines needs a TTS instance here, so the engines are listed in its init callback
            // Any earlier instance is released before the temporary one replaces it.
            if (myTts != null) {
                TtsWrapper.shutdownTts(myTts);
            }
            myTts = TtsWrapper.createTts(VoiceSelectorActivity.this, 
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int value) {
                        if (myTts != null) {
                            Lt.d("getEnginesAndLangs(), current engine = " + AndyUtil.getTtsCurrentEngine(myTts));
                            List<TextToSpeech.EngineInfo> engines;
                            // On a platform without getEngines the NoSuchMethodError gives an
                            // empty list, which leads to finish below.
                            try { engines = myTts.getEngines(); } catch (NoSuchMethodError e) { engines = new ArrayList<TextToSpeech.EngineInfo>();}
                            // The temporary instance is released before probing, since
                            // processNextTtsEngine creates its own instance per engine.
                            TtsWrapper.shutdownTts(myTts);
                            Lt.d("in getEnginesAndLangs(), myTts = null");
                            myTts = null;
                            Lt.d("engines.size() = " + engines.size());
                            if (engines.size() > 0) {
                                for (TextToSpeech.EngineInfo engInfo : engines) {
                                    Lt.d("- " + engInfo.name + " : " + engInfo.label);
                                    allEngines.add(new EngLang(engInfo));
                                }
                                processNextTtsEngine();
                            } else 
                                finish();
                        } else {
                            // The instance was cleared or never assigned before init arrived, so
                            // the engine list cannot be read.
                            Lt.d("myTts is null in processNextTtsEngine()!");
                            finish();
                        }
                    }
                }, null);
        } 
    }
    
    /**
     * Posted 15 seconds after each engine instance is created and removed by ttsInit and onPause.
     * When it runs, the engine's name goes into engTimeout so it is not probed again, its instance
     * is dropped and the probe moves on; an index outside allEngines only skips the recording.
     */
    private  Runnable noTtsResponse = new Runnable(){
        @Override public void run(){
            try {
                Lt.d("TTS engine timeout: " + allEngines.get(myEngineIndex).label() + " (" + allEngines.get(myEngineIndex).name() + ")");
                engTimeout.add(allEngines.get(myEngineIndex).name());
            } catch (IndexOutOfBoundsException ex) {
            }
            TtsWrapper.shutdownTts(myTts);
            Lt.d("in noTtsResponse, setting myTts to null.");
            myTts = null;
            processNextTtsEngine();
        }
    };
                
    /**
     * Init callback for each probed engine. Calls that arrive with no instance or an index outside
     * allEngines are ignored. On success it reads the engine's voice set, drops network voices
     * unless they are allowed and stores them; with no voices, or when reading them throws, it
     * asks the engine's data-check activity instead. A failed init moves straight to the next
     * engine.
     */
    private  TextToSpeech.OnInitListener ttsInit = new TextToSpeech.OnInitListener() {

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onInit(int status) {
            // Cancelled first so the timeout cannot also advance the probe for this engine.
            myHandler.removeCallbacks(noTtsResponse);
            Lt.d("ttsInit.onInit, status = " + status);
            if (myTts != null && myEngineIndex >= 0 && myEngineIndex < allEngines.size()) {
                if (status == TextToSpeech.SUCCESS) {
                    EngLang engine = allEngines.get(myEngineIndex);
                    boolean hasVoices = false;
                    try {
                        // The voice set is read before the instance is shut down; filtering
                        // afterwards needs no instance.
                        Set<Voice> voices = myTts.getVoices();
                        TtsWrapper.shutdownTts(myTts);
                        myTts = null;
                        // hasVoices is set before filtering, so an engine whose voices all need
                        // the network counts as having voices: with three such voices and the
                        // setting off, setVoices gets an empty set and the engine adds no entries.
                        if (voices.size() > 0) {
                            hasVoices = true;
                        }

                        Lt.d("Listing voices for " + engine.name() + " (" + engine.label() + "):");
                        Lt.d("- voice count: " + voices.size());
                        for(Iterator<Voice> i = voices.iterator(); i.hasNext(); ) {
                            Voice voice = i.next();
                            Lt.d("- " + voice);
                            // Removal goes through the iterator, the only way to drop entries from
                            // the set while iterating it.
                            if (!myUseNetVoices && voice.isNetworkConnectionRequired()) {
                                i.remove();
                                Lt.d("- - removed");
                            }
                        }
                        if (hasVoices) {
                            engine.setVoices(voices);
                            processNextTtsEngine();
                        }
                    } catch (Error er) { // keep going on API errors
                        // An Error here, such as a missing getVoices on older platforms, leaves
                        // hasVoices false, so the data-check request below takes over.
                        er.printStackTrace();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // no voices listed, ask the engine for its available voices instead
                    if (!hasVoices) {
                        // The request is bound to this engine's package; its answer arrives as
                        // LANG_REQUEST in onActivityResult, which adds the locales and continues
                        // the probe.
                        Intent langRequest = new Intent(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA).setPackage(engine.ei.name);
                        try {
                            startActivityForResult(langRequest, LANG_REQUEST);
                            Lt.d("Sent LANG_REQUEST activity start, waiting for result...");
                        } catch (Exception ex) {
                            // No activity could answer for this engine, so it contributes no
                            // voices and the probe moves on.
                            Lt.d("OnInit(), startActivityForResult() exc. = " + ex);
                            TtsWrapper.shutdownTts(myTts);
                            Lt.d("in ttsInit.onInit() 1, myTts = null");
                            myTts = null;
                            processNextTtsEngine();
                        }
                    }
                } else {
                    // Any status other than SUCCESS skips the engine without listing its voices.
                    TtsWrapper.shutdownTts(myTts);
                    Lt.d("in ttsInit.onInit() 2, myTts = null");
                    myTts = null;
                    processNextTtsEngine();
                }
            }
        }
    };
    
    /**
     * Counts testVoice calls; onKeyDown asks about using the voice only after at least two.
     */
    private int mTestVoiceCnt = 0;
    
    /**
     * Advances myEngineIndex past engines that timed out before, handles the package matched by
     * name by reading voice package names and moving on, and for every other engine creates an
     * instance, arms the timeout and breaks out to wait for a callback. Only when the loop runs
     * past the last engine does it call completeSetup.
     */
    private void processNextTtsEngine() {
        while (++myEngineIndex < allEngines.size()) {
            final String engName = allEngines.get(myEngineIndex).name();
            // indexOf returns -1 for a name not in engTimeout, so only engines without a timeout
            // are probed.
            if (0 > engTimeout.indexOf(engName)) {

                // IVONA: take its voices from the voice packages sharing the engine's uid
                if (engName.equals("com.ivona.tts")) {
                    // No engine instance is created for this package: its voices come from package
                    // names, and the loop goes straight on to the next engine.
                    try {
                        PackageManager pm = this.getPackageManager();
                        ApplicationInfo ai = pm.getApplicationInfo(engName, 0);
                        // Packages sharing the engine's uid are matched; the last three
                        // dot-separated parts become "a-b-C" with the third part upper-cased, so a
                        // name ending in ".en.gb.xyz" adds the voice "en-gb-XYZ".
                        String[] pckgs = pm.getPackagesForUid(ai.uid);
                        Pattern p = Pattern.compile("^com\\.ivona\\.tts\\.voice.*\\.([^.]+)\\.([^.]+)\\.([^.]+)$");
                        for (String pn : pckgs) {
                            Matcher m = p.matcher(pn);
                            if (m.matches()) {
                                String s = m.group(3).toUpperCase();
                                String t = m.group(1)+"-"+m.group(2)+"-"+s;
                                allEngines.get(myEngineIndex).addVoice(t);
                                Lt.d("IVONA voice = " + pn);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                // end Ivona
                } else {
                    try {
                        if (myTts != null) {
                            TtsWrapper.shutdownTts(myTts);
                        }
                        // The application context is used for the instance, and the engine package
                        // name binds it to this engine.
                        myTts = TtsWrapper.createTts(AndyUtil.getAppContext(), ttsInit, engName);
                        if (myTts != null) {
                            // give up on the engine if it does not initialize in time
                            myHandler.postDelayed(noTtsResponse, 15000);
                            // Leaving the loop keeps myEngineIndex on this engine, which ttsInit,
                            // noTtsResponse and onActivityResult all read.
                            break;
                        }
                    } catch (Exception ex) {
                        // A failed creation falls through, and the loop moves on to the next
                        // engine.
                        Lt.d("Exception in TTS creation: " + allEngines.get(myEngineIndex).name());
                        ex.printStackTrace();
                    }
                }
            }
        }
        // True only after the loop ran to the end; after a break the probe is still waiting on a
        // callback.
        if (myEngineIndex >= allEngines.size())
            completeSetup();
    }

    /**
     * Turning network voices on needs confirmation: yes saves the setting and probes again, while
     * no or cancel unticks the box. Turning them off saves at once and probes again; with the
     * system manager selected, the new probe waits until the local manager is chosen.
     */
    public void onNetVoices(View view) {
        boolean isChecked = ((CheckBox) view).isChecked();
        if (isChecked) {
            AndyUtil.askWithOption(this, R.string.hts_warn, R.string.hts_net_warning, android.R.string.yes, android.R.string.no, 0, false,
                new AndyUtil.AskListener() {
                @Override public void onPositive(DialogInterface dialog, boolean isChecked) {
                    myUseNetVoices = true;
                    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                    prefs.edit().putBoolean(USE_NET_VOICES, myUseNetVoices).apply();
                    resetSelector();
                    restartSearch();
                }
                @Override public void onNegative(DialogInterface dialog, boolean isChecked) {
                    ((CheckBox)view).setChecked(false);
                }
                @Override public void onCancel(DialogInterface dialog) {
                    ((CheckBox)view).setChecked(false);
                    dialog.dismiss();
                }
            });
        } else {
            myUseNetVoices = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            prefs.edit().putBoolean(USE_NET_VOICES, myUseNetVoices).apply();
            resetSelector();
            restartSearch();
        }
    }

    /**
     * Static engine state is gone when allEngines is null, so the screen is rebuilt and the probe
     * starts over instead of reading the result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Lt.d("in onActivityResult()");
        
        if (allEngines == null) { 
            restartSearch();
            return;
        }
        if (requestCode == LANG_REQUEST) { 
            Lt.d("- LANG_REQUEST, data = " + data);
            if (data != null) {
                // The extra holds locale strings; each one becomes a voice through addVoice.
                ArrayList<String> voiceLocales = data.getStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES);
                if (myEngineIndex > -1 && myEngineIndex < allEngines.size() && voiceLocales != null) {
                    EngLang engine = allEngines.get(myEngineIndex);
                    Lt.d("Listing voiceLocales for " + engine.name() + " (" + engine.label() + "):");
                    for(String loc : voiceLocales) {
                        engine.addVoice(loc);
                        Lt.d("- " + loc);
                    }
                }
            }
            // Even with no data or no locales the engine counts as done, so the probe always
            // continues.
            TtsWrapper.shutdownTts(myTts);
            myTts = null;
            processNextTtsEngine();

        } else if (requestCode == SAMP_REQUEST) { // got sample text for a lang., play it...
            // Text from the engine's sample request, with a fixed English sentence when it sent
            // none.
            String sampleText = null;
            if (data != null)
                sampleText = data.getStringExtra(TextToSpeech.Engine.EXTRA_SAMPLE_TEXT);
            if (sampleText == null)
                sampleText = "This is sample text in English";

            // The sample is spoken on the instance testVoice created; without one nothing is
            // played.
            if (myTts != null) {
                try {
                    // Text longer than 256 characters is cut to its first 255, so a 300-character
                    // sample plays 255 while one of exactly 256 stays whole.
                    if (sampleText.length() > 256)
                        sampleText = sampleText.substring(0, 255);
                    TtsWrapper.speak(myTts, sampleText, TextToSpeech.QUEUE_FLUSH, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } else if (requestCode == ADDED_REQUEST) {
            // Returning from AddVoiceActivity ends the whole process, so all static state here is
            // lost.
            System.exit(0);
        }
    }

    /**
     * One language entry for the language spinner; completeSetup keeps each code only once.
     */
    class LangCodeName implements Comparable<LangCodeName> {   
        String code;
        String name;
        /**
         * code is the ISO3 code from LangSupport. name is in the default locale and is what the
         * list is sorted by, ignoring case; it is looked up by the 2-letter code where there is one,
         * since a 3-letter one such as "deu" may have no display name.
         */
        LangCodeName(String n) { Locale loc = new Locale(n); code = LangSupport.getIso3Lang(loc); String n2 = LangSupport.iso3LangTo2LetterCode(n); name = (n2 != null ? new Locale(n2) : loc).getDisplayLanguage();}
        /**
         * Sorting by display name, ignoring case, gives the spinner an alphabetical order in the
         * current language.
         */
        @Override public int compareTo(LangCodeName o) { return name.compareToIgnoreCase(o.name);};         
    }

    /**
     * Builds the language spinner from every voice of every engine, sorted by name, and preselects
     * the requested language or the device language, or failing that a related one. A null
     * langCodes means the probe state was cleared, so the search restarts instead.
     */
    private void completeSetup() {
        Lt.d("completeSetup()");
        if (langCodes == null) { 
            restartSearch();
            return;
        } 
        findViewById(R.id.wait).setVisibility(View.GONE);
        findViewById(R.id.main).setVisibility(View.VISIBLE);

        // Replacement mode shows only the language and voice parts with their own buttons.
        if (getIntent().getBooleanExtra(FOR_REPLACEMENTS, false)) {
            findViewById(R.id.sel_vmanager_prompt).setVisibility(View.GONE);
            findViewById(R.id.sel_vmanager).setVisibility(View.GONE);
            findViewById(R.id.installed_info).setVisibility(View.GONE);
            findViewById(R.id.not_found_info).setVisibility(View.GONE);
            findViewById(R.id.use_sel_info).setVisibility(View.GONE);
            findViewById(R.id.normal_buttons).setVisibility(View.GONE);
            findViewById(R.id.replace_buttons).setVisibility(View.VISIBLE);
        }
        
        final Spinner langSpin = (Spinner) findViewById(R.id.languages);
        List<String> spinnerList = new ArrayList<String>();

        String iso3Loc = null;
        // The requested language, when given, decides the initial language instead of the device
        // locale.
        String initLoc = getIntent().getStringExtra(INIT_LANG);
        if (initLoc != null) {
            Locale loc = new Locale(initLoc);
            iso3Loc = LangSupport.getIso3Lang(loc);
        } else {
            iso3Loc = LangSupport.getIso3Lang(Locale.getDefault());
        }
        for (EngLang eng : allEngines) {
            for (VoiceWrapper vWr : eng.voices) {
                String loc = vWr.getLocale().toString();
                // Anything from the first '_' (Locale.toString() puts it before the country) on is
                // dropped before conversion. Only codes of exactly 3 characters become entries,
                // and each code appears once.
                int sep = loc.indexOf('_');
                if (sep > 0) {
                    loc = loc.substring(0, sep);
                }
                Locale locale = new Locale(loc);
                loc = LangSupport.getIso3Lang(locale);
                if (loc.length() == 3) {
                    boolean notFound = true;
                    for (LangCodeName lcn : langCodes) {
                        if (lcn.code.equals(loc)) {
                            notFound = false;
                            break;
                        }
                    }
                    if (notFound) {
                        langCodes.add(new LangCodeName(loc));
                    }
                }
            }
        }
        // Sorting comes after collection so that initSel below indexes the sorted order.
        Collections.sort(langCodes);

        int initSel = -1;
        // spinnerList follows langCodes index for index, so a spinner position is also a langCodes
        // index.
        for (int i = 0; i < langCodes.size(); i++) {
            spinnerList.add(langCodes.get(i).name);
            if (langCodes.get(i).code.equals(iso3Loc))
                initSel = i;
        }
        
        // try alternative, closely related languages
        if (initSel == -1) {
            ArrayList<String> altLangs = LangSupport.getAltLangs(iso3Loc);
            if (altLangs != null) {
                // Alternatives are tried in list order, and the first one present in langCodes
                // wins.
                for (int i = 0; initSel == -1 && i < altLangs.size(); i++) {
                    String alt = altLangs.get(i);
                    for (int j = 0; j < langCodes.size(); j++) {
                        if (alt.equals(langCodes.get(j).code)) {
                            // Dropping INIT_LANG makes fillVoices use the spinner's language code
                            // rather than the original request, which has no voices.
                            getIntent().removeExtra(INIT_LANG);
                            initSel = j;
                            break;
                        }
                    }
                }
            }
        }
        
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        langSpin.setAdapter(spinnerAdapter);
        findViewById(R.id.edit_speech_btn).setOnClickListener(this);
        findViewById(R.id.add_lang_btn).setOnClickListener(this);
        findViewById(R.id.use_voice_btn).setOnClickListener(this);
        findViewById(R.id.ok_button).setOnClickListener(this);
        findViewById(R.id.cancel_button).setOnClickListener(this);
        // Each language choice rebuilds the voice list; the size check guards against a position
        // outside langCodes.
        langSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                if (langCodes != null && i < langCodes.size()) {
                    fillVoices(langCodes.get(i).code);
                }
            }

            public void onNothingSelected(AdapterView<?> p) {
                /*ignore*/
            }
        });
        // Without a match no selection is set here.
        if (initSel > - 1)
            langSpin.setSelection(initSel);
    }

    /**
     * Releases any engine instance still held.
     */
    @Override
    protected void onDestroy() {
        if (myTts != null) {
            TtsWrapper.shutdownTts(myTts);
            myTts = null;
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        int itemId = v.getId();

        if (itemId == R.id.ok_button || itemId == R.id.use_voice_btn) {
            useSelected();
        } else if (itemId == R.id.cancel_button) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (itemId == R.id.edit_speech_btn) {
            // Editing needs both an engine and a voice index; otherwise the button does nothing.
            if (mySelectedEngine != null && mySelectedVoice > -1) {
                Intent editIt = new Intent(this, EditSpeechActivity.class);
                String selEng = mySelectedEngine.name();
                // mySelectedVoice indexes the engine's own voice list.
                VoiceWrapper voiceWr = mySelectedEngine.voices.get(mySelectedVoice);
                editIt.putExtra(SELECTED_ENGINE, selEng);
                editIt.putExtra(SELECTED_VOICE_LOC, voiceWr.getLocale().toString());
                editIt.putExtra(SELECTED_VOICE_NAME, voiceWr.getName());
                if (getIntent().hasExtra(REPL_TEST_SENTENCE))
                    editIt.putExtra(REPL_TEST_SENTENCE, getIntent().getStringExtra(REPL_TEST_SENTENCE));
                String configDir = getIntent().getStringExtra(CONFIG_DIR);
                if (configDir != null)
                    editIt.putExtra(CONFIG_DIR, configDir);
                startActivityForResult(editIt, EDIT_SPEECH);
            }
        } else if (itemId == R.id.add_lang_btn) {
            Intent ai = new Intent(this, AddVoiceActivity.class);
            // Its result ends the process in onActivityResult.
            startActivityForResult(ai, ADDED_REQUEST);
            
        } 
    }

    /**
     * Writes the selected engine, locale and name into the activity's own launch intent, returns
     * it with RESULT_OK and stores the engine and a preferred voice for the language. The activity
     * always finishes afterwards except when the compatibility test fails; with no selection it
     * finishes with no result set, which the platform reports as RESULT_CANCELED. Clearing
     * langCodes makes the next launch probe again.
     */
    private void useSelected() {
        Intent rst = getIntent();
        if (rst != null && mySelectedEngine != null && mySelectedVoice > -1) {
            String selEng = mySelectedEngine.name();
            // A failed compatibility test returns before finishing, so the activity stays open.
            if (!TtsWrapper.testVoiceCompativility(this, mySelectedEngine.name(), false))
                return;
            VoiceWrapper voiceWr = mySelectedEngine.voices.get(mySelectedVoice);
            rst.putExtra(SELECTED_ENGINE, selEng);
            rst.putExtra(SELECTED_VOICE_LOC, voiceWr.getLocale().toString());
            rst.putExtra(SELECTED_VOICE_NAME, voiceWr.getName());

            LangSupport.setSelectedTtsEng(selEng);
            // Stored per ISO3 language as "locale|engine|name", for example "en_US|pkg|voice", the
            // form fillVoices splits again.
            LangSupport.setPrefferedVoice(mySelectedEngine.iso3ln.get(mySelectedVoice), voiceWr.getLocale() + "|" + selEng + "|" + voiceWr.getName());
            setResult(RESULT_OK, rst);
        }
        TtsWrapper.shutdownTts(myTts);
        myTts = null;
        finish();
        langCodes = null;
    }

    /**
     * Lists every voice of the given ISO3 language across all engines, labelled as engine, country
     * and voice name or variant. It preselects the requested or stored preferred voice, otherwise
     * the best-quality voice of a compatible engine, and may return at once when auto-selection is
     * requested. idList maps each spinner position to its engine and voice index.
     */
    private void fillVoices(String iso3ln) {
        final Spinner voiceSpin = (Spinner) findViewById(R.id.voices);
        List<String> spinnerList = new ArrayList<String>();
        final List<Pair<EngLang, Integer>> idList = new ArrayList<Pair<EngLang, Integer>>();

        // loc is the language used for the preferred-voice lookup and the auto-select check;
        // INIT_LANG overrides the spinner's code.
        String loc = iso3ln;
        String voiceLocFromIntent = getIntent().getStringExtra(INIT_LANG);
        if (voiceLocFromIntent != null) {
            voiceLocFromIntent = voiceLocFromIntent.toLowerCase();
            Locale myVoiceLoc = new Locale(voiceLocFromIntent);
            loc = LangSupport.getIso3Lang(myVoiceLoc);
        }
        String engName = getIntent().getStringExtra(INIT_ENGINE); // if set, select this engine's voice first
        String voiceName = "";
        // The stored value "en_US|pkg|v1" gives locale "en_US", engine "pkg" and name "v1"; with
        // only one '|', as in "en_US|pkg", the engine is the rest and the name stays empty.
        if (engName == null) {
            // preferred voice is stored as "locale|engine|name"
            String defVoice = LangSupport.getPrefferedVoice(loc);
            if (defVoice != null) {
                int i = defVoice.indexOf('|');
                voiceLocFromIntent = defVoice.substring(0, i);
                int j = defVoice.indexOf('|', i+1);
                if (j > 0) {
                    engName = defVoice.substring(i + 1, j);
                    voiceName = defVoice.substring(j + 1);
                } else {
                    engName = defVoice.substring(i + 1);
                }
            }
        }
        int prefSel = -1;
        String curCountry3 = "";
        // getISO3Country can throw for locales without a three-letter country, leaving the empty
        // string and no country tie-break.
        try { curCountry3 = Locale.getDefault().getISO3Country().toLowerCase(); } catch (Exception e) {}
        int v = 0;
        boolean pickVoice = false;
        // Starts below the platform quality constants, so the first compatible voice is always
        // taken.
        int bestQ = -100;
        int bestDefIdx = -1;
        for (EngLang eng: allEngines) {
            String engLabel = eng.label();
            // A label containing the fixed word becomes just that word; others keep the text
            // before the first space, so "Foo Speech Engine" becomes "Foo".
            int spIdx = engLabel.indexOf(' ');
            if (engLabel.contains("Google"))
                engLabel = "Google";
            else if (spIdx > 0)
                engLabel = engLabel.substring(0, spIdx);

            // Only the engine named by INIT_ENGINE or the stored preference is searched, and only
            // while voiceLocFromIntent is set; clearing it on a match keeps the first match.
            if (voiceLocFromIntent != null && engName != null && engName.equals(eng.name()))
                pickVoice = true;
            else
                pickVoice = false;
            for (int i = 0; i < eng.voices.size(); i++) {
                // iso3ln runs parallel to voices, so the same index gives this voice's language.
                if (!iso3ln.equals(eng.iso3ln.get(i)))
                    continue;

                Locale locale = eng.voices.get(i).getLocale();
                if (pickVoice) {
                    // With no stored name the voice is matched by locale string, otherwise by
                    // name.
                    if ("".equals(voiceName) ? locale.toString().equals(voiceLocFromIntent) : voiceName.equals(eng.voices.get(i).getName())) {
                        // prefSel is the spinner position v, not the engine's voice index.
                        prefSel = v;
                        voiceLocFromIntent = null;
                        pickVoice = false;
                    }
                }

                // best quality voice among compatible engines, ties go to the current country
                if (TtsWrapper.testVoiceCompativility(this, eng.name(), true)) {
                    boolean matchCnt = false;
                    if (!"".equals(curCountry3)) {
                        try { matchCnt = curCountry3.equals(locale.getISO3Country().toLowerCase()); } catch (Exception e) { }
                    }

                    int q = eng.voices.get(i).getQuality();
                    // A higher quality always wins, and a country match only wins a tie: with
                    // qualities 300, 400 and 400 where only the third matches the country, the
                    // third is chosen; had only the second matched, the second would stay.
                    if (bestQ < q || (matchCnt && bestQ == q)) {
                        bestQ = q;
                        bestDefIdx = v;
                    }
                }

                // For a country "United Kingdom" the label is "Foo, United Kingdom", then ", bar"
                // for a voice named "bar", or ", Female" for the variant "female" when there is no
                // name; variants of one character are left out.
                String lbl = locale.getDisplayCountry();
                String v2 = locale.getVariant();
                if (!"".equals(lbl))
                    lbl = engLabel + ", " + lbl;
                else
                    lbl = engLabel;
                if (eng.voices.get(i).getName() != null && eng.voices.get(i).getName().length() > 0)
                    lbl += ", " + eng.voices.get(i).getName();
                else if (v2.length() > 1) {
                    v2 = v2.substring(0, 1).toUpperCase() + v2.substring(1);
                    lbl += ", " + v2; 
                } 
                spinnerList.add(lbl);
                // idList grows with spinnerList, so positions in both lists match.
                idList.add(new Pair<EngLang, Integer>(eng, i));
                v++;
            }
        }

        // The preferred voice wins over the best quality one.
        if (prefSel >= 0)
            bestDefIdx = prefSel;

        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, spinnerList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        voiceSpin.setAdapter(spinnerAdapter);
        // Only set when some voice was preferred or compatible; otherwise the spinner keeps its
        // own default.
        if (bestDefIdx > -1) {
            mySelectedEngine = idList.get(bestDefIdx).first;
            mySelectedVoice = idList.get(bestDefIdx).second;

            Intent intent = getIntent();
            boolean autoSelect = false;
            if (intent != null)
                autoSelect = intent.getBooleanExtra(INIT_AUTOSEL, false);
            // Auto-selection finishes the activity either way and returns before the voice
            // listener is set.
            if (autoSelect && mySelectedEngine != null && mySelectedVoice > -1) {
                // The chosen voice's language must equal loc; otherwise the result carries only
                // the language, such as "deu_n/a", with RESULT_OK.
                if (loc.equals(mySelectedEngine.iso3ln.get(mySelectedVoice))) {
                    useSelected();
                } else {
                    // No voice for the requested language, report its locale with "n/a".
                    intent.putExtra(SELECTED_VOICE_LOC, loc + "_n/a");
                    setResult(RESULT_OK, intent);
                    finish();
                }
                return;
            } else  {
                voiceSpin.setSelection(bestDefIdx);
            }
        }

        // Each choice updates the selection and plays a sample, but only for engines that pass the
        // compatibility test.
        voiceSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int i, long id) {
                Pair<EngLang, Integer> engVoice = idList.get(i);
                mySelectedEngine = engVoice.first;
                mySelectedVoice = engVoice.second;

                boolean isCompatible = TtsWrapper.testVoiceCompativility(VoiceSelectorActivity.this, mySelectedEngine.name(), false);
                if (isCompatible) {
                    testVoice(mySelectedEngine.name(), mySelectedEngine.voices.get(mySelectedVoice));
                }
            }

            public void onNothingSelected(AdapterView<?> p) {/*ignore*/}
        });
    }

    /**
     * Holds one engine and its voices. voices and iso3ln are parallel lists, so the same index
     * refers to the same voice. quality is a fixed per-package rank, higher ranks first in
     * fillVoices, and packages not listed get Voice.QUALITY_NORMAL.
     */
    static class EngLang {
        /**
         * voices and iso3ln are kept the same length by addVoice and setVoices.
         */
        private ArrayList<VoiceWrapper> voices = new ArrayList<>();
        private ArrayList<String> iso3ln = new ArrayList<>();
        private TextToSpeech.EngineInfo ei;
        private final int quality;

        /**
         * The rank depends only on the package name; any package not checked here gets
         * QUALITY_NORMAL.
         */
        EngLang(TextToSpeech.EngineInfo eInf) {
            ei = eInf;
            if ("com.googlecode.eyesfree.espeak".equals(ei.name))
                quality = Voice.QUALITY_VERY_LOW;
            else if ("com.reecedunn.espeak".equals(ei.name))
                quality = Voice.QUALITY_VERY_LOW;
            else if ("com.svox.pico".equals(ei.name))
                quality = Voice.QUALITY_LOW;
            else if ("com.acapelagroup.android.tts".equals(ei.name))
                quality = Voice.QUALITY_VERY_HIGH;
            else if ("com.ivona.tts".equals(ei.name))
                quality = Voice.QUALITY_VERY_HIGH;
            else if ("nuance.tts".equals(ei.name))
                quality = Voice.QUALITY_HIGH;
            else if ("com.svox.classic".equals(ei.name))
                quality = Voice.QUALITY_NORMAL;
            else if ("com.google.android.tts".equals(ei.name))
                quality = Voice.QUALITY_HIGH;
            else
                quality = Voice.QUALITY_NORMAL;
        }

        /**
         * The locale's variant becomes the voice name and the engine's rank its quality; the ISO3
         * language is appended in the same call, so both lists stay aligned.
         */
        void addVoice(String loc) {
            final Locale locale = LangSupport.localeFromString(loc);
            voices.add(new VoiceWrapper(locale.getVariant(), locale, quality, Voice.LATENCY_NORMAL, false, new HashSet<String>()));
            iso3ln.add(LangSupport.getIso3Lang(locale, false));
        }

        /**
         * Voices are wrapped and sorted first, and iso3ln is filled afterwards, so its order
         * follows the sorted voices.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        void setVoices(Set<Voice> vInf) {
            for (Voice v : vInf) {
                voices.add(new VoiceWrapper(v));
            }
            Collections.sort(voices);
            for (VoiceWrapper v : voices) {
                iso3ln.add(LangSupport.getIso3Lang(v.getLocale(), false));
            }
        }

        int getQuality() { return quality; }
        String name() { return ei.name; }
        String label() { return ei.label; }
    }

    /**
     * Null until the first probe starts.
     */
    public static ArrayList<EngLang> getAllEngines() { return allEngines; }

    /**
     * Replaces the current instance with one bound to pckName, then on init sets the exact voice
     * where there is one, otherwise the locale. A built-in sample for the language is spoken
     * directly; otherwise the engine is asked for sample text, which the SAMP_REQUEST branch
     * speaks on this instance.
     */
    private void testVoice(String pckName, final VoiceWrapper voiceToTest) {
        mTestVoiceCnt++;
        TtsWrapper.shutdownTts(myTts);
        myTts = TtsWrapper.createTts(VoiceSelectorActivity.this, new TextToSpeech.OnInitListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onInit(int i) {
                try {
                    Locale locale = LangSupport.localeFromString(voiceToTest.getLocale().toString());
                    int result = TextToSpeech.ERROR;
                    // Voices added through addVoice hold no platform voice, so they are always set
                    // by locale.
                    if (voiceToTest.getVoice() != null)
                        result = myTts.setVoice(voiceToTest.getVoice());
                    if (result != TextToSpeech.SUCCESS) {
                        result = myTts.setLanguage(locale);
                        Lt.d("in testVoice(), myTts.setLanguage(" + locale + ") returned: " + result);
                    }

                    String[] samples = getResources().getStringArray(R.array.tts_samples);
                    // Entries in tts_samples carry a tag such as "[deu]"; the text after the last
                    // ']' is spoken, so "[deu]Hallo" plays "Hallo".
                    String sampleText = "[" + LangSupport.getIso3Lang(locale) + "]";
                    for (String s : samples) {
                        if (s.contains(sampleText)) {
                            sampleText = s.substring(s.lastIndexOf(']') + 1);
                            break;
                        }
                    }
                    // no built-in sample for this language, ask the engine for one
                    if (sampleText.startsWith("[")) {
                        // The tag was not replaced, so there is no built-in sample and the engine
                        // is asked for one.
                        Intent intent = new Intent(TextToSpeech.Engine.ACTION_GET_SAMPLE_TEXT).setPackage(pckName);
                        intent.putExtra("language", locale.getLanguage());
                        intent.putExtra("country", locale.getCountry());
                        intent.putExtra("variant", locale.getVariant());
                        try {
                            // An engine without a sample activity plays nothing.
                            startActivityForResult(intent, SAMP_REQUEST);
                        } catch (ActivityNotFoundException ex) {
                        }
                    } else {
                        TtsWrapper.speak(myTts, sampleText, TextToSpeech.QUEUE_FLUSH, null);
                    }
                } catch (Exception ex) {  }
            }
        }, pckName);
    }

    /**
     * Only when finishing are the timeout, engine instance, language list and selected engine
     * cleared, so the next launch probes again; ordinary pauses keep everything.
     */
    @Override
    protected void onPause() {
        if (isFinishing()) {
            myHandler.removeCallbacks(noTtsResponse);
            TtsWrapper.shutdownTts(myTts);
            myTts = null;
            langCodes = null;
            mySelectedEngine = null;
        }
        super.onPause();
    }
    
    /**
     * Opens the system TTS settings; when that fails, an alert shows the string resource instead.
     */
    public void systemTtsSettings(View view) {
        try {
            String activityName = "com.android.settings.TTS_SETTINGS";
            Intent intent = new Intent(activityName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Lt.alert(this, R.string.hts_ivona_oem);
        }
    }

    public void onReturn(View v) { finish(); }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // After two or more test plays with a selection, back asks whether to use the voice: yes
        // goes through useSelected, no finishes if the activity is still running; otherwise back
        // works as usual.
        if (KeyEvent.KEYCODE_BACK == keyCode && mTestVoiceCnt >= 2) {
            final Intent rst = getIntent();
            if (rst != null && (mySelectedEngine != null || mySelectedVoice >= 0)) {
                AndyUtil.askYesNo(this, getString(R.string.hts_use_voice) +"?", new AndyUtil.AskListener() {
                    @Override public void onPositive(DialogInterface dialog, boolean isChecked) {useSelected();}
                    @Override public void onNegative(DialogInterface dialog, boolean isChecked) {
                        if (AndyUtil.isActivityOn(VoiceSelectorActivity.this)) {
                            finish();
                        }
                    }
                });
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);        
    }
}
