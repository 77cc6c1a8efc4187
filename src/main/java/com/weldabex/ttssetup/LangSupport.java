/*
 * Looks up language codes and per-language text-to-speech settings. iso3LangTo2LetterCode and
 * getIso3Lang turn locales into ISO codes from maps built on first use, and getIso3Lang can swap
 * codes using LangSubst.txt. getAltLangs reads AltLangs.txt from the app assets and then from
 * configDir. localeFromString parses loose locale strings. The chosen engine and each language's
 * preferred voice are kept in the SharedPreferences file named by myPrefsName. EngSearch tests the
 * installed engines one at a time for a locale. setConfigDir must run before the first lookup,
 * because the alternate-language map is built only once.
 */
package com.weldabex.ttssetup;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.speech.tts.TextToSpeech;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LangSupport {

    /**
     * Name of the preferences file; getPrefs reads it on every call, so setPrefsName takes effect
     * on the next read or write.
     */
    private static String myPrefsName = "Weldabex.TtsSetup";
    // where the AltLangs.txt and LangSubst.txt files live...
    private static String configDir;
    private static final String ENG_PREF = "selectedTtsEng";
    /**
     * ISO3 to 2-letter code map, built on the first call to iso3LangTo2LetterCode and kept for the
     * life of the process.
     */
    private static Map<String, String> mLangCodesMap;
    private static Map<String, String> mLangSubstMap;
    /**
     * Cached engine package; null means either nothing is stored or the preference has not been
     * read yet.
     */
    private static String selectedTtsEng = null;
    private Context myCtx = null;
    private OnEngineSelected myOes = null;

    public interface OnEngineSelected {
        void engSelected(String engPkgName);
    }

    public LangSupport(Context ctx) {
        myCtx = ctx;
    }

    public static void setConfigDir(String dir) { configDir = dir; }

    /** altLangs is a HashMap, indexed by main lang (first word on each line), of lists of "alternate" languages */
    private static HashMap<String, ArrayList<String>> altLangs = null;
    /**
     * Each line is trimmed and lines starting with ';' are skipped. The rest is split on commas:
     * the first token is the key and the others are its alternates, so "nor, nob, dan" maps "nor"
     * to [nob, dan]. A line with one token adds nothing.
     */
    private static void addAltLangs(BufferedReader br) throws IOException {
        String line;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            if (line.startsWith(";"))
                continue;

            String[] toksCommas = line.split("\\s*,\\s*");
            if (toksCommas.length > 1) {
                ArrayList<String> alts = new ArrayList<String>();
                for (int ii = 1; ii < toksCommas.length; ++ii)
                    alts.add(toksCommas[ii]);

                // put replaces an existing key, so the configDir file, which is read second,
                // overrides asset lines for the same language.
                altLangs.put(toksCommas[0], alts);
            }
        }
        br.close();
    }

    /**
     * Builds the map once; it is assigned before reading, so after a read error it stays partly
     * filled and is never reloaded. Returns null for a language with no entry.
     */
    public static ArrayList<String> getAltLangs(String lang) {
        if (altLangs == null) {
            altLangs = new HashMap<String, ArrayList<String>>();
            InputStream is = null;
            try {
                is = AndyUtil.getApp().getAssets().open("AltLangs.txt");
                addAltLangs(new BufferedReader(new InputStreamReader(is, "UTF-8")));
                if (configDir != null)
                    addAltLangs(new BufferedReader(new FileReader(new File(configDir + "/AltLangs.txt"))));
            } catch (IOException ex) {
                // A missing configDir file lands here; the entries read from the asset are kept.
                ;
            } finally {
                if (is != null)
                    try { is.close(); } catch (IOException e1) { ; }
            }
        }
        return altLangs.get(lang);
    }

    /** Maps a 3-letter ISO language code to its 2-letter ISO code */
    public static String iso3LangTo2LetterCode(String iso3Lang) {
        // Returns null when the code is unknown, and isValidIso3Lang depends on that null.
        if (mLangCodesMap == null) {
            // Build the map from all ISO languages
            final String[] isoLang = Locale.getISOLanguages();
            final int langCount = isoLang.length;
            mLangCodesMap = new HashMap<String, String>(langCount);
            for (String language : isoLang) {
                final Locale loc = new Locale(language);
                // For example, "de" gives "deu". When several 2-letter codes share one ISO3 code,
                // the check below keeps the first.
                String iso3 = loc.getISO3Language();
                // several 2-letter codes may map to the same ISO3 code, keep the first one...
                if (mLangCodesMap.get(iso3) == null)
                    mLangCodesMap.put(iso3, language);
            }
        }
        return mLangCodesMap.get(iso3Lang);
    }

    public static boolean isValidIso3Lang(String iso3) {
        return iso3LangTo2LetterCode(iso3) != null;
    }

    public static String getIso3Lang(Locale locale) {
        return getIso3Lang(locale, true);
    }

    /**
     * The fallback order is the locale's own ISO3 code, then the default locale's, then "eng".
     * getISO3Language throws when no 3-letter code exists.
     */
    public static String getIso3Lang(Locale locale, boolean replaceWithSynonyms) {
        String ret;
        try {
            ret = locale.getISO3Language().toLowerCase();
        } catch (Exception ic) {
            try {
                ret = Locale.getDefault().getISO3Language().toLowerCase();
            } catch (Exception ic2) {
                ret = "eng";
            }
        }
        if (!replaceWithSynonyms)
            return ret;

        // The map is loaded only if the file exists. If it does not, the map stays null and the
        // check runs again on later calls. A read error also sets it back to null, so a half-read
        // map is never used.
        if (mLangSubstMap == null) {
            File subSrcFile = new File(configDir + "/LangSubst.txt");
            if (subSrcFile.exists()) {
                BufferedReader br = null;
                try {
                    br = configDir == null ? null : new BufferedReader(new FileReader(subSrcFile));
                    if (br != null) {
                        mLangSubstMap = new HashMap<>();
                        String nextLine;
                        while ((nextLine = br.readLine()) != null) {
                            nextLine = nextLine.trim();
                            if (nextLine.startsWith(";"))
                                continue;

                            // A line "nob -> nor" maps nob to nor. Lines with no arrow are
                            // ignored.
                            String[] toksDashes = nextLine.split("\\s*->\\s*");
                            if (toksDashes.length > 1)
                                mLangSubstMap.put(toksDashes[0], toksDashes[1]);
                        }
                        br.close();
                    }
                } catch (IOException e1) {
                    mLangSubstMap = null;
                } finally {
                    if (br != null)
                        try { br.close(); } catch (IOException eIgnore) {}
                }
            }
        }
        String subs = null;
        if (mLangSubstMap != null)
            subs = mLangSubstMap.get(ret);

        return subs == null ? ret : subs;
    }

    /**
     * Quite forgiving, tries really hard to convert to a valid Locale.
     * @param loc is a string representing a Locale, can be like "en-US-tts3 or zh_CN", etc.
     */
    public static Locale localeFromString(String loc) {
        if (loc == null)
            return Locale.getDefault();

        // Underscores become dashes, so "zh_CN" and "zh-CN" parse the same way.
        loc = loc.replace("_", "-");
        int ii = loc.indexOf("-");
        if (ii > 0) {
            String lang = loc.substring(0, ii).toLowerCase();
            String country = loc.substring(ii + 1);
            String variant = null;
            // A second dash splits off a variant, and anything after a '.' in the variant is
            // dropped. For example, "en-US-tts3.x" gives lang "en", country "US" and variant
            // "tts3".
            ii = country.indexOf("-");
            if (ii > 0) {
                variant = country.substring(ii + 1);
                country = country.substring(0, ii);
                ii = variant.indexOf('.');
                if (ii > 0)
                    variant = variant.substring(0, ii);
            }
            // Spelled-out language names get fixed codes with 3-letter countries. For example,
            // "English-American" gives en/USA, any other English gives en/GBR, and German or
            // Deutsch gives de/DEU.
            if (lang.contains("english")) {
                lang = "en";
                if (country.toLowerCase().contains("ameri"))
                    country = "USA";
                else
                    country = "GBR";
            } else if (lang.contains("german") || lang.contains("deutsch")) {
                lang = "de";
                country = "DEU";
            } else if (lang.contains("french") || lang.contains("fran\u00e7ais")) {
                lang = "fr";
                country = "FRA";
            }
            return variant != null ? new Locale(lang, country, variant) : new Locale(lang, country);
        }
        // With no dash, or a dash at position 0, the whole string is used as the language.
        return new Locale(loc);
    }

    public LangSupport setOnEngineSelected(OnEngineSelected oes) {
        myOes = oes;
        return this;
    }

    public static void setPrefsName(String prefsName) {
        myPrefsName = prefsName;
    }

    static SharedPreferences getPrefs() {
        return AndyUtil.getAppContext().getSharedPreferences(myPrefsName, Context.MODE_PRIVATE);
    }

    /**
     * Returns null, meaning the system default engine, when system-voice-only mode is on;
     * otherwise returns the cached package, loading it from preferences on first use.
     */
    public static String getSelectedTtsEng() {
        if (VoiceSelectorActivity.useSystemVoiceOnly()) {
            // use system default
            return null;
        }
        if (selectedTtsEng == null)
            selectedTtsEng = getPrefs().getString(ENG_PREF, null);

        return selectedTtsEng;
    }

    /**
     * Sets the cache and the preference together. Passing null clears both. apply writes in the
     * background.
     */
    public static void setSelectedTtsEng(String engPkgName) {
        SharedPreferences.Editor edt = getPrefs().edit();
        if (engPkgName == null) {
            selectedTtsEng = null;
            edt.remove(ENG_PREF);
        } else {
            selectedTtsEng = engPkgName;
            edt.putString(ENG_PREF, selectedTtsEng);
        }
        edt.apply();
    }

    /**
     * Stored under the key "prefv_" plus the language code; a null voice removes the key.
     */
    public static void setPrefferedVoice(String isoLang, String prefVoice) {
        SharedPreferences.Editor edt = getPrefs().edit();
        if (prefVoice == null)
            edt.remove("prefv_" + isoLang);
        else
            edt.putString("prefv_" + isoLang, prefVoice);

        edt.apply();
    }

    public static String getPrefferedVoice(String isoLang) {
        // When "nor" or "nob" has no value of its own, the other code's value is used.
        String ret = getPrefs().getString("prefv_" + isoLang, null);
        // "nor" and "nob" share the preferred voice
        if (ret == null) {
            if ("nor".equals(isoLang))
                ret = getPrefs().getString("prefv_nob", null);
            else if ("nob".equals(isoLang))
                ret = getPrefs().getString("prefv_nor", null);
        }
        // A stored value must contain '|'. One without it is removed under isoLang's key and
        // treated as missing.
        if (ret != null && ret.lastIndexOf('|') < 0) {
            // entry without '|' separator, discard it...
            setPrefferedVoice(isoLang, null);
            ret = null;
        }
        return ret;
    }

    /**
     * Returns false if the search could not start. Otherwise the result arrives later through osf.
     */
    public static boolean findEngineWithLang(String loc, OnSearchFinished osf) {
        return EngSearch.findEngWithLang(loc, osf);
    }

    public interface OnSearchFinished {
        void found(List<TextToSpeech.EngineInfo> engines, Locale defaultLocale);
    }

    /**
     * All search state is static, so only one search can run at a time; a new call overwrites the
     * fields of one still running.
     */
    private static class EngSearch {
        private static TextToSpeech myTts = null;
        private static List<TextToSpeech.EngineInfo> enginesFound;
        private static int myEngineIndex;
        private static Locale myLocale;
        private static List<TextToSpeech.EngineInfo> allEngines;
        private static OnSearchFinished myOsf;

        /**
         * Runs once per engine. It records the engine at myEngineIndex if isLanguageAvailable is
         * not negative (available with or without country or variant), shuts it down, and then
         * starts the next engine with this same listener. After the last engine it reports the
         * list.
         */
        private static TextToSpeech.OnInitListener ttsInit = new TextToSpeech.OnInitListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS && myTts != null) {
                    if (myTts.isLanguageAvailable(myLocale) >= 0)
                        enginesFound.add(allEngines.get(myEngineIndex));
                }
                TtsWrapper.shutdownTts(myTts);
                if (++myEngineIndex < allEngines.size()) {
                    myTts = new TextToSpeech(AndyUtil.getAppContext(), this, allEngines.get(myEngineIndex).name);
                } else {
                    if (myOsf != null)
                        myOsf.found(enginesFound, myLocale);
                }
            }
        };

        @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        static boolean findEngWithLang(String loc, OnSearchFinished osf) {
            // getEngines and engine selection by name need API 14, so older versions report that
            // no search ran.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                return false;

            enginesFound = new ArrayList<TextToSpeech.EngineInfo>();
            myOsf = osf;
            try {
                myLocale = localeFromString(loc);
                myTts = TtsWrapper.createTts(AndyUtil.getAppContext(), null, null);
                allEngines = myTts.getEngines();
                TtsWrapper.shutdownTts(myTts);
                myTts = null;
                myEngineIndex = 0;
                myTts = TtsWrapper.createTts(AndyUtil.getAppContext(), ttsInit, allEngines.get(myEngineIndex).name);
                return true;
            } catch (Exception e) {
                TtsWrapper.shutdownTts(myTts);
                myTts = null;
            }
            return false;
        }
    }
}
