/*
 * Checks LangSupport's language mapping, preference storage and engine search. The first test
 * writes substitution and alternate-language files into the config folder and expects them to work
 * alongside the built-in asset data. The second stores and reads back the preferred voice and the
 * chosen engine. The third records which engines report a language, idling the main looper before
 * each check.
 */
package com.weldabex.ttssetup;

import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.weldabex.stubs.StandInTts;
import com.weldabex.ttssetup.artstates.ArticleStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LangSupportTest {
    @Test
    public void codesSubstitutionsAndAlternateLanguagesComeFromTheConfigFolder() throws Exception {
        String cfg = ArticleStates.getConfigPath();
        // The line starting with ';' is a comment; 'nob -> nor' maps the left code to the right
        // one, which getIso3Lang applies unless its second argument is false.
        Files.write(new File(cfg, "LangSubst.txt").toPath(), Arrays.asList("; comment", "nob -> nor"));
        Files.write(new File(cfg, "AltLangs.txt").toPath(), Arrays.asList("nor, swe"));
        // the start (AvarApp) has handed the config folder to LangSupport
        assertEquals("nor", LangSupport.getIso3Lang(new Locale("nb")));
        assertEquals("nob", LangSupport.getIso3Lang(new Locale("nb"), false));
        assertEquals(Arrays.asList("swe"), LangSupport.getAltLangs("nor")); // the config folder wins
        assertEquals(Arrays.asList("slk"), LangSupport.getAltLangs("ces")); // from the asset
        assertEquals("de", LangSupport.iso3LangTo2LetterCode("deu"));
        assertFalse(LangSupport.isValidIso3Lang("xyz"));
        // Display names become codes, here the three-letter country USA, while underscore and
        // hyphen forms are split as written; in the last case the '.1' after the variant is
        // dropped, leaving tts3.
        assertEquals(new Locale("en", "USA"), LangSupport.localeFromString("English-American"));
        assertEquals(new Locale("zh", "CN"), LangSupport.localeFromString("zh_CN"));
        assertEquals(new Locale("en", "US", "tts3"), LangSupport.localeFromString("en-US-tts3.1"));
    }

    @Test
    public void preferredVoiceAndSelectedEngineArePreferences() {
        LangSupport.setPrefferedVoice("nob", "nb_NO|eng|voice");
        assertEquals("nb_NO|eng|voice", LangSupport.getPrefferedVoice("nor")); // shared by nor and nob
        // A value not in the locale|engine|name form reads back as null.
        LangSupport.setPrefferedVoice("fra", "broken");
        assertNull(LangSupport.getPrefferedVoice("fra"));
        LangSupport.setSelectedTtsEng(StandInTts.BETA);
        assertEquals(StandInTts.BETA, LangSupport.getSelectedTtsEng());
        LangSupport.getPrefs().edit().putInt("VoiceManager", 1).apply();
        assertNull(LangSupport.getSelectedTtsEng()); // system voices only
    }

    @Test
    public void engineSearchReportsTheEnginesThatHaveALanguage() {
        StandInTts.install(RuntimeEnvironment.getApplication());
        final List<String> found = new ArrayList<>();
        LangSupport.findEngineWithLang("en-GB", (engines, loc) -> {
            for (TextToSpeech.EngineInfo e : engines)
                found.add(e.name);
        });
        // The found list is read only after idling the main looper, so queued callback work has
        // run; a language no engine has still gets one call, with an empty list.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(StandInTts.ALPHA, StandInTts.BETA), found);
        found.clear();
        LangSupport.findEngineWithLang("fr", (engines, loc) -> found.add("done:" + engines.size()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("done:0"), found);
    }
}
