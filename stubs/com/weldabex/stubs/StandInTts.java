/*
 * STAND-IN, not project code: the device's installed text-to-speech engines. Two engine packages
 * with a few voices in English and German are registered in Robolectric's package manager;
 * ShadowStandInTts answers for them where Robolectric's TextToSpeech shadow does not.
 */
package com.weldabex.stubs;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

public final class StandInTts {
    public static final String ALPHA = "com.weldabex.stubs.tts.alpha";
    public static final String BETA = "com.weldabex.stubs.tts.beta";

    static final Map<String, String> LABELS = new LinkedHashMap<>();
    static {
        LABELS.put(ALPHA, "Alpha Speech");
        LABELS.put(BETA, "Beta Voices");
    }

    private StandInTts() { }

    /** The voices each engine reports; "en-us-cloud" needs the network. */
    static Set<Voice> voicesOf(String engine) {
        List<Voice> all;
        if (ALPHA.equals(engine))
            all = Arrays.asList(
                    voice("en-us-alpha", Locale.US, Voice.QUALITY_HIGH, false),
                    voice("de-de-alpha", Locale.GERMANY, Voice.QUALITY_NORMAL, false),
                    voice("en-us-cloud", Locale.US, Voice.QUALITY_VERY_HIGH, true));
        else if (BETA.equals(engine))
            all = Arrays.asList(
                    voice("en-gb-beta", Locale.UK, Voice.QUALITY_NORMAL, false),
                    voice("de-de-beta", Locale.GERMANY, Voice.QUALITY_HIGH, false));
        else
            all = Arrays.asList();
        return new HashSet<>(all);
    }

    private static Voice voice(String name, Locale loc, int quality, boolean network) {
        // Every voice gets an empty feature set, so none carries feature flags such as
        // not-installed that a real engine may report.
        return new Voice(name, loc, quality, Voice.LATENCY_NORMAL, network, new HashSet<String>());
    }

    /** Registers both engines as TTS services, as an installed engine package would. */
    public static void install(Context ctx) {
        for (Map.Entry<String, String> e : LABELS.entrySet()) {
            String pkg = e.getKey();
            ApplicationInfo ai = new ApplicationInfo();
            ai.packageName = pkg;
            ai.nonLocalizedLabel = e.getValue();
            PackageInfo pi = new PackageInfo();
            pi.packageName = pkg;
            pi.applicationInfo = ai;
            shadowOf(ctx.getPackageManager()).installPackage(pi);
            ComponentName cn = new ComponentName(pkg, pkg + ".TtsService");
            ServiceInfo si = shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(cn);
            si.nonLocalizedLabel = e.getValue();
            IntentFilter f = new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE);
            f.addCategory("android.intent.category.DEFAULT");
            shadowOf(ctx.getPackageManager()).addIntentFilterForService(cn, f);
        }
    }
}
