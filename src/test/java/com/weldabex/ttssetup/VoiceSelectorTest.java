/*
 * Tests the voice selector and add-voice screens with engines ALPHA and BETA set up by
 * StandInTts.install. Each test opens VoiceSelectorActivity with the config folder and lets queued
 * work run through idle. It then reads the language and voice spinners, clicks buttons or answers
 * dialogs, and checks the result intent, the stored preferences and any activity it started. setUp
 * reinstalls the engines and resets the selector before each test, so an earlier test's choices do
 * not carry over.
 */
package com.weldabex.ttssetup;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldabex.stubs.ShadowStandInTts;
import com.weldabex.stubs.StandInTts;
import com.weldabex.ttssetup.artstates.ArticleStates;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VoiceSelectorTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        StandInTts.install(app);
        VoiceSelectorActivity.resetSelector();
    }

    static void idle() {
        // Moves the main looper's clock 500 ms ahead, so posts delayed up to that long run as well
        // as those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private ActivityController<VoiceSelectorActivity> open(Intent extras) {
        Intent i = new Intent(app, VoiceSelectorActivity.class)
                .putExtra(VoiceSelectorActivity.CONFIG_DIR, ArticleStates.getConfigPath());
        if (extras != null)
            i.putExtras(extras);
        // setup takes the activity through create, start and resume; extras are merged after
        // CONFIG_DIR, so a caller can add INIT_LANG, INIT_AUTOSEL or FOR_REPLACEMENTS.
        ActivityController<VoiceSelectorActivity> c = Robolectric.buildActivity(VoiceSelectorActivity.class, i).setup();
        idle();
        return c;
    }

    private static String selected(VoiceSelectorActivity a, int spinnerId) {
        // String.valueOf turns a missing selection into the text null rather than throwing.
        return String.valueOf(((Spinner) a.findViewById(spinnerId)).getSelectedItem());
    }

    @Test
    public void searchListsLanguagesOkReturnsTheVoiceAndTheNextSearchPreselectsIt() {
        ActivityController<VoiceSelectorActivity> c = open(null);
        VoiceSelectorActivity a = c.get();
        Spinner langs = a.findViewById(R.id.languages);
        assertEquals("English", langs.getAdapter().getItem(0));
        assertEquals("German", langs.getAdapter().getItem(1));
        assertEquals(2, langs.getAdapter().getCount());
        assertEquals("English", selected(a, R.id.languages));
        // best quality wins; the network-only voice is left out
        Spinner voices = a.findViewById(R.id.voices);
        assertEquals(2, voices.getAdapter().getCount());
        assertEquals("Alpha, United States, en-us-alpha", selected(a, R.id.voices));

        // Choosing another voice plays the sample sentence on the newest TextToSpeech instance.
        voices.setSelection(1);
        idle();
        ShadowTextToSpeech tts = Shadow.extract(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("This is how this voice sounds.", tts.getLastSpokenText());
        a.findViewById(R.id.ok_button).performClick();
        assertTrue(a.isFinishing());
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(VoiceSelectorActivity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(StandInTts.BETA, r.getStringExtra(VoiceSelectorActivity.SELECTED_ENGINE));
        assertEquals("en_GB", r.getStringExtra(VoiceSelectorActivity.SELECTED_VOICE_LOC));
        assertEquals("en-gb-beta", r.getStringExtra(VoiceSelectorActivity.SELECTED_VOICE_NAME));
        // The preference is stored under the ISO3 code as locale|engine|name, and that engine
        // becomes the selected one.
        assertEquals("en_GB|" + StandInTts.BETA + "|en-gb-beta", LangSupport.getPrefferedVoice("eng"));
        assertEquals(StandInTts.BETA, LangSupport.getSelectedTtsEng());
        // The first activity is torn down before reopening, and the new search preselects the
        // voice just stored rather than the best-quality one.
        c.pause().stop().destroy();

        assertEquals("Beta, United Kingdom, en-gb-beta", selected(open(null).get(), R.id.voices));
    }

    @Test
    public void autoSelectReturnsTheBestVoiceOrNotAvailable() {
        VoiceSelectorActivity a = open(new Intent().putExtra(VoiceSelectorActivity.INIT_LANG, "de")
                .putExtra(VoiceSelectorActivity.INIT_AUTOSEL, true)).get();
        // With auto-select, the activity finishes by itself after the search and returns the best
        // German voice.
        assertTrue(a.isFinishing());
        assertEquals("de-de-beta", shadowOf(a).getResultIntent().getStringExtra(VoiceSelectorActivity.SELECTED_VOICE_NAME));

        // Resets the selector between the two auto-selects inside one test, as setUp does between
        // tests.
        VoiceSelectorActivity.resetSelector();
        a = open(new Intent().putExtra(VoiceSelectorActivity.INIT_LANG, "fr")
                .putExtra(VoiceSelectorActivity.INIT_AUTOSEL, true)).get();
        assertTrue(a.isFinishing());
        assertEquals(VoiceSelectorActivity.RESULT_OK, shadowOf(a).getResultCode());
        // When no engine has French, the result is still RESULT_OK, with the locale set to the
        // ISO3 code followed by _n/a.
        assertEquals("fra_n/a", shadowOf(a).getResultIntent().getStringExtra(VoiceSelectorActivity.SELECTED_VOICE_LOC));
    }

    @Test
    public void netVoicesWarningNoUnticksYesSearchesAgainWithNetworkVoices() {
        VoiceSelectorActivity a = open(null).get();
        a.findViewById(R.id.net_voices).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking the box first asks in a dialog. No unticks it, and the list keeps its 2 voices.
        // Yes keeps it ticked and searches again with the network-only voice, which then heads a
        // list of 3.
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(((CheckBox) a.findViewById(R.id.net_voices)).isChecked());
        assertEquals(2, ((Spinner) a.findViewById(R.id.voices)).getAdapter().getCount());

        a.findViewById(R.id.net_voices).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(((CheckBox) a.findViewById(R.id.net_voices)).isChecked());
        Spinner voices = a.findViewById(R.id.voices);
        assertEquals(3, voices.getAdapter().getCount());
        assertEquals("Alpha, United States, en-us-cloud", selected(a, R.id.voices));
    }

    @Test
    public void addVoiceShowsQualityAndSendsInstallRequestToTheEngine() {
        // On the add-voice screen, engine index 1 is BETA; its quality shows as normal, and the
        // install-data request is addressed to its package.
        open(null);
        AddVoiceActivity av = Robolectric.buildActivity(AddVoiceActivity.class).setup().get();
        ((Spinner) av.findViewById(R.id.tts_engines)).setSelection(1);
        idle();
        assertEquals("Quality: normal", ((TextView) av.findViewById(R.id.eng_quality)).getText().toString());
        av.findViewById(R.id.add_voice).performClick();
        Intent sent = shadowOf(av).getNextStartedActivity();
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, sent.getAction());
        assertEquals(StandInTts.BETA, sent.getPackage());
    }
    @Test
    public void buttonsAndModes() {
        ActivityController<VoiceSelectorActivity> c = open(null);
        VoiceSelectorActivity a = c.get();
        a.findViewById(R.id.edit_speech_btn).performClick();
        // The edit button starts EditSpeechActivity for a result, passing the current voice name
        // and the config folder.
        Intent ed = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(EditSpeechActivity.class.getName(), ed.getComponent().getClassName());
        assertEquals("en-us-alpha", ed.getStringExtra(VoiceSelectorActivity.SELECTED_VOICE_NAME));
        assertEquals(ArticleStates.getConfigPath(), ed.getStringExtra(VoiceSelectorActivity.CONFIG_DIR));

        // Back after two samples asks whether to keep the voice
        ((Spinner) a.findViewById(R.id.voices)).setSelection(1);
        idle();
        ((Spinner) a.findViewById(R.id.voices)).setSelection(0);
        idle();
        a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        // Yes returns the voice selected last, index 0, en-us-alpha.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("en-us-alpha", shadowOf(a).getResultIntent().getStringExtra(VoiceSelectorActivity.SELECTED_VOICE_NAME));
        c.pause().stop().destroy();

        // In replacement mode the normal buttons are hidden and the replace buttons shown. Voice
        // manager index 1 opens the TTS settings panel and turns on system-voices-only, and
        // onReturn(null) cancels.
        a = open(new Intent().putExtra(VoiceSelectorActivity.FOR_REPLACEMENTS, true)).get();
        assertEquals(android.view.View.GONE, a.findViewById(R.id.normal_buttons).getVisibility());
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.replace_buttons).getVisibility());
        ((Spinner) a.findViewById(R.id.sel_vmanager)).setSelection(1);
        idle();
        assertEquals(android.view.View.VISIBLE, a.findViewById(R.id.tts_setting_panel).getVisibility());
        assertTrue(VoiceSelectorActivity.useSystemVoiceOnly());
        a.onReturn(null);
        assertTrue(a.isFinishing());
        assertEquals(VoiceSelectorActivity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
