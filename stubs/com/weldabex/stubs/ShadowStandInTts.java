/*
 * STAND-IN, not project code: a TextToSpeech bound to one of StandInTts's engines. It reports
 * onInit(SUCCESS) for a registered engine (ERROR otherwise), lists that engine's voices and
 * languages, and synthesizes to a real WAV file with Debian's espeak-ng.
 */
package com.weldabex.stubs;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@Implements(TextToSpeech.class)
public class ShadowStandInTts extends ShadowTextToSpeech {
    private String engine;
    private Locale language = Locale.US;

    @Implementation
    @Override
    protected void __constructor__(Context context, final TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        this.engine = engine == null ? StandInTts.ALPHA : engine;
        final int status = StandInTts.LABELS.containsKey(this.engine) ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(status));
    }

    @Implementation
    @Override
    protected Set<Voice> getVoices() {
        return StandInTts.voicesOf(engine);
    }

    @Implementation
    @Override
    protected int isLanguageAvailable(Locale loc) {
        for (Voice v : StandInTts.voicesOf(engine))
            if (v.getLocale().getLanguage().equals(loc.getLanguage()))
                return v.getLocale().getCountry().equals(loc.getCountry())
                        ? TextToSpeech.LANG_COUNTRY_AVAILABLE : TextToSpeech.LANG_AVAILABLE;
        return TextToSpeech.LANG_NOT_SUPPORTED;
    }

    @Implementation
    @Override
    protected int setLanguage(Locale loc) {
        super.setLanguage(loc);
        int rc = isLanguageAvailable(loc);
        if (rc >= 0)
            language = loc;
        return rc;
    }

    @Implementation
    @Override
    protected int setVoice(Voice voice) {
        super.setVoice(voice);
        language = voice.getLocale();
        return TextToSpeech.SUCCESS;
    }

    /**
     * Always names the alpha engine, where the real TextToSpeech returns the default engine chosen
     * in the device settings.
     */
    @Implementation
    protected String getDefaultEngine() {
        return StandInTts.ALPHA;
    }

    @Implementation
    protected List<TextToSpeech.EngineInfo> getEngines() {
        List<TextToSpeech.EngineInfo> list = new ArrayList<>();
        for (String pkg : StandInTts.LABELS.keySet()) {
            TextToSpeech.EngineInfo ei = new TextToSpeech.EngineInfo();
            ei.name = pkg;
            ei.label = StandInTts.LABELS.get(pkg);
            list.add(ei);
        }
        return list;
    }

    /** Speaks the text into a WAV file in the current language. */
    @Implementation
    @Override
    protected int synthesizeToFile(CharSequence text, Bundle params, File file, String utteranceId) {
        // Runs espeak-ng synchronously and ignores params and utteranceId, so no
        // UtteranceProgressListener callbacks fire; the real method only queues the request and
        // reports progress through the listener.
        try {
            Process p = new ProcessBuilder("espeak-ng", "-v", language.getLanguage(), "-w", file.getPath(), text.toString())
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            return p.waitFor() == 0 ? TextToSpeech.SUCCESS : TextToSpeech.ERROR;
        } catch (Exception e) {
            return TextToSpeech.ERROR;
        }
    }
}
