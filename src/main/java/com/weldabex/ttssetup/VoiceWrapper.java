package com.weldabex.ttssetup;

import android.speech.tts.Voice;

import java.util.Locale;
import java.util.Set;

/**
 * A TTS voice, either a platform Voice or one described by an engine's locale list (then
 * getVoice() is null). Sorted by locale, then by name.
 */
public class VoiceWrapper implements Comparable<VoiceWrapper> {
    private final Voice mVoice;
    private final String mName;
    private final Locale mLocale;
    private final int mQuality;

    public VoiceWrapper(Voice v) {
        mVoice = v;
        mName = v.getName();
        mLocale = v.getLocale();
        mQuality = v.getQuality();
    }

    public VoiceWrapper(String name, Locale locale, int quality, int latency, boolean requiresNetwork, Set<String> features) {
        mVoice = null;
        mName = name;
        mLocale = locale;
        mQuality = quality;
    }

    public Voice getVoice() { return mVoice; }
    public Locale getLocale() { return mLocale; }
    public String getName() { return mName; }
    public int getQuality() { return mQuality; }

    @Override
    public int compareTo(VoiceWrapper o) {
        int rv = mLocale.toString().compareTo(o.mLocale.toString());
        if (rv == 0)
            rv = String.valueOf(mName).compareTo(String.valueOf(o.mName));
        return rv;
    }
}
