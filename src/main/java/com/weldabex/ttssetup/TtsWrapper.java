/*
 * Static helpers around the platform TextToSpeech for listing engines, creating an engine,
 * choosing a voice or language, checking one engine package's version, shutting down, and
 * formatting durations. A recording mode is shared through the static synthDir. initSoundRecord
 * creates that directory and starts native recording. From then on, speak and playSilence write
 * one .wav file per utterance id into it instead of playing audio. finishSoundRecording then
 * deletes the directory and clears the field, which isRecording reports.
 */
package com.weldabex.ttssetup;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class TtsWrapper {
    private static Handler myHandler;

    private TtsWrapper() { }
    
    /**
     * Holder filled by createTts; only tts is assigned there.
     */
    private static class TtsInfo {
        TextToSpeech tts = null;
        String pkgName = "";
        long msToInit = 0;
    }

    @SuppressWarnings("unchecked")
    public static List<TextToSpeech.EngineInfo> getEngines(Context ctx) {
        List<TextToSpeech.EngineInfo> engines = null;
        try {
            // The engine list comes from the framework class android.speech.tts.TtsEngines, which
            // is found by name through reflection and built with the given context. Any failure is
            // logged and returns null.
            Class<?> ttsEngines = Class.forName("android.speech.tts.TtsEngines");
            Constructor<?> cons = ttsEngines.getConstructor(Context.class);
            Object engInst = cons.newInstance(ctx);
            Method getEngines = ttsEngines.getMethod("getEngines");
            engines = (List)getEngines.invoke(engInst, (Object[]) null);
        } catch (Exception e) {
            Lt.d("Exception in TtsWrapper.getEngines(): " + e);
            return null;
        }
        return engines;
    }
    
    public static TextToSpeech createTts(Context act, final TextToSpeech.OnInitListener initListener, String engine) {        
        if (act == null) return null;
        // The engine is bound to the application context, so it does not hold the passed activity.
        Context ctx =  act.getApplicationContext();
        TtsInfo ti = new TtsInfo();

        // The wrapper lets callers pass a null listener and forwards status unchanged. A null
        // engine name below selects the default engine.
        final TextToSpeech.OnInitListener oil = new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (initListener != null)
                    initListener.onInit(status);
            }   
        };

        // create TTS with an OnInit object to signal them when init is done ('status' is either SUCCESS or ERROR)
        if (engine != null)
            ti.tts = new TextToSpeech(ctx, oil, engine);
        else
            ti.tts = new TextToSpeech(ctx, oil);
        return ti.tts;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static int setVoice(TextToSpeech tts, Locale locale, String voiceName) {
        // -999 is a sentinel below both TextToSpeech.SUCCESS (0) and ERROR (-1), meaning no voice
        // was set.
        int tryVoice = -999; // meaning we'll try locale as is
        try {
            if (voiceName != null && !"".equals(voiceName)) {
                try {
                    // Normal quality and latency; the voice is marked as not needing network and
                    // has no features.
                    Voice vc = new Voice(voiceName, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, new HashSet<String>());
                    // setVoice returns SUCCESS (0) or ERROR (-1). An Error thrown here, such as on
                    // a platform without the Voice class, is caught below and falls through to
                    // setLanguage.
                    tryVoice = tts.setVoice(vc);
                    if (tryVoice < 0) {
                        try {
                            Lt.e("tts.setVoice(vc) returned ERROR, vc = " + vc.toString());
                        } catch (Error e) {
                            // If logging the voice itself throws an Error, the result is reset to
                            // the sentinel. Either way, a negative value goes on to setLanguage.
                            tryVoice = -999;
                        }
                    }
                } catch (Error ignore) { } // fall back to setLanguage() below
            } // try setVoice
            if (tryVoice >= 0)
                return tryVoice;
            // setLanguage returns a non-negative LANG_ code when the language is available, and a
            // negative one such as LANG_MISSING_DATA or LANG_NOT_SUPPORTED otherwise. The locale
            // is rebuilt from its string form before use.
            tryVoice = tts.setLanguage(LangSupport.localeFromString(locale.toString()));
            if (tryVoice < 0)
                Lt.e("tts.setLanguage(" + locale + ") returned: " + tryVoice);
            return tryVoice;
        } catch (Exception e) {
            Lt.e("Exception in TtsWrapper.setVoice(): " + e);
            e.printStackTrace();
        }
        // Reached only when an Exception escaped, such as from a null tts.
        return -999;
    }

    /**
     * Formats as MM:SS, or HH:MM:SS once there is a full hour. For example, 3725 gives 01:02:05
     * and 125 gives 02:05.
     */
    public static String secToHrMinSec(int sec) {
        int hours = sec / 3600;
        int secondsLeft = sec - hours * 3600;
        int minutes = secondsLeft / 60;
        int seconds = secondsLeft - minutes * 60;
        if (hours > 0)
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        else
            return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * Under an hour the result is Nm Ns, so 95 gives 1m 35s. From one hour on, seconds are
     * dropped, and 30 or more round the minutes up with a carry into hours, so 7170 (1h 59m 30s)
     * gives 2h 0m.
     */
    public static String secToHMS2(int sec) {
        int hours = sec / 3600;
        int secondsLeft = sec - hours * 3600;
        int minutes = secondsLeft / 60;
        int seconds = secondsLeft - minutes * 60;
        if (hours > 0) {
            if (seconds >= 30) {
                if (++minutes > 59) {
                    ++hours;
                    minutes = 0;
                }
            }
            return String.format("%dh %dm", hours, minutes);
        }
        else
            return String.format("%dm %ds", minutes, seconds);
    }

    /**
     * Set only after native recording starts successfully, and cleared at the start of each
     * initSoundRecord.
     */
    private static String lastSoundFilePath = null;
    public static String getLastSoundFilePath() { return lastSoundFilePath; }

    /**
     * Non-null exactly while recording; speak, playSilence and isRecording all test it.
     */
    private static File synthDir = null;    

    // Prepares synthDir for recording; returns false if it can't be used.
    public static boolean initSoundRecord(String dir, String soundFilePath, float pitch) {
        lastSoundFilePath = null;
        synthDir = new File(dir);
        // A plain file at the directory path is removed so that the directory can be created.
        if (synthDir.exists() && !synthDir.isDirectory()) 
            synthDir.delete();
        if (!synthDir.exists())
            synthDir.mkdirs();
        if (!synthDir.exists() || !synthDir.isDirectory()) {
            synthDir = null;
            return false;
        }
        if (synthDir != null) {
            // Native recording starts on the prepared directory. On failure the directory is
            // deleted and recording stays off.
            if (CldWrapper.initSoundRecordingNative(synthDir.getAbsolutePath(), soundFilePath, pitch))
                lastSoundFilePath = soundFilePath;
            else {
                FileUtil.deleteFolder(synthDir);
                synthDir = null;
            }
        }
        return synthDir != null;
    }
    
    public static void finishSoundRecording() {
        // Native recording is finished before the per-utterance files are deleted along with the
        // directory.
        CldWrapper.finishSoundRecordingNative();
        if (synthDir != null)
            FileUtil.deleteFolder(synthDir);
        synthDir = null;
    }
    
    public static boolean isRecording() {
        return synthDir != null;
    }
    
    // Speaks, or synthesizes to a file while recording
    public static int speak(TextToSpeech tts, String text, int queueMode, HashMap<String, String> params) {
        int ret = -1;
        try {
            if (synthDir == null)
                ret = tts.speak(text, queueMode, params);
            else {
                // Each utterance is written to <dir>/<utteranceId>.wav. Without an utterance id
                // nothing is synthesized, but 0 is still returned. params must be non-null here;
                // otherwise the exception leaves -1.
                String uId = params.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
                if (uId != null)
                    ret = tts.synthesizeToFile(text, params, synthDir.getAbsolutePath() + "/" + uId + ".wav");
                else
                    ret = 0;
            }
        } catch (Exception e) {
        }
        return ret;
    }
    
    public static int playSilence(TextToSpeech tts, long durationMs, int queueMode, HashMap<String, String> params) {
        int ret = -1;
        try {
            if (synthDir == null)
                ret = tts.playSilence(durationMs, queueMode, params);
            else {
                String uId = params.get(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID);
                if (uId != null) {
                    DataOutputStream fp = null;
                    try {
                        // Silence is stored as a file holding the four ASCII bytes SLMS followed
                        // by the duration as a 4-byte big-endian int, so 1500 ms writes the int
                        // 1500.
                        fp = new DataOutputStream(new FileOutputStream(synthDir.getAbsolutePath() + "/" + uId + ".wav"));
                        fp.writeBytes("SLMS");
                        fp.writeInt((int) durationMs);
                        fp.close();
                    } catch (IOException e) {
                        // A failed write closes the stream and deletes the partial file, so no
                        // half-written file remains.
                        try { if (fp != null) fp.close(); } catch (Exception ee) { }
                        (new File(synthDir.getAbsolutePath() + "/" + uId + ".wav")).delete();
                    }
                    // A 10 ms silence is queued with the same params so listeners still get the
                    // callbacks for this utterance id.
                    tts.playSilence(10, queueMode, params); // put a dummy callback
                }
                // In recording mode 0 is returned even when the file could not be written or there
                // was no utterance id.
                ret = 0;
            }
        } catch (Exception e) {
        }        
        return ret;
    }
    
    public static void shutdownTts(TextToSpeech tts) {
        // A null engine is ignored, and shutdown exceptions are swallowed.
        if (tts == null) return;
        try {
            tts.shutdown();
        } catch (Exception e) {
        }
    }

    public static boolean testVoiceCompativility(final Activity act, final TextToSpeech tts, boolean silent) {
        // Checks the package of the engine this tts is currently using.
        final String pkg = AndyUtil.getTtsCurrentEngine(tts);
        return testVoiceCompativility(act, pkg, silent);
    }

    /**
     * Returns false only for the checked engine package at versionCode ≤ 467, on Android 5 or
     * later. Unless silent, an alert is posted on the UI thread. A
     * package that is not installed counts as compatible.
     */
    public static boolean testVoiceCompativility(final Activity act, String pkg, boolean silent) {
        // Only this one hard-coded package is checked; every other package passes.
        if (pkg.equals("com.ivona.tts")) {
            boolean isLollip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
            if (isLollip) {
                PackageManager pm = act.getPackageManager();
                try {
                    PackageInfo pi = pm.getPackageInfo(pkg, 0);
                    if (pi.versionCode <= 467) {
                        if (!silent) {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // isLollip is always true at this point, so the first message
                                    // resource is chosen.
                                    String msg = act.getString(isLollip ? R.string.hts_ivona_lollipop : R.string.hts_ivona_art);
                                    Lt.alert(act, msg);
                                }
                            });
                        }
                        // false is returned at once; the alert, if any, appears later on the UI
                        // thread.
                        return false;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // ignore
                }
            }
        }
        return true;
    }

    /**
     * Unlike shutdownTts there is no null check, but the NullPointerException from a null tts is
     * caught and ignored.
     */
    public static void forceShutdownTts(TextToSpeech tts) {
        try {
            tts.shutdown();
        } catch (Exception e) {
        }
    }
}
