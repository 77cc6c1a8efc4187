/*
 * Checks StyleManager's saved-style handling. An out-of-range stored index falls back to style 0
 * and is written back. setAppStyle stores its index, and later activities take its colours. The
 * night flag is stored and switches the colours and the base theme.
 */
package com.weldabex.ttssetup;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Alone in its class, so that StyleManager first reads the saved style here. */
@RunWith(RobolectricTestRunner.class)
public class StyleTest {
    @Test
    public void savedStyleIsAppliedABadOneFallsBackToTheFirstAndNightIsRemembered() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = app.getSharedPreferences("avarDocPicker", Context.MODE_PRIVATE);
        // 99 is past the last style, so index 0, teal, is used and saved in its place.
        sp.edit().putInt("APP_STYLE_INDEX", 99).apply();
        GenericFileDialog a = Robolectric.buildActivity(GenericFileDialog.class).setup().get();
        assertEquals(0, StyleManager.getCurrStyleIndex());
        assertEquals(0, sp.getInt("APP_STYLE_INDEX", -1));
        assertEquals(app.getColor(R.color.primary_teal), StyleManager.getThemePrimaryColor(a));

        StyleManager.setAppStyle(3);
        assertEquals(3, sp.getInt("APP_STYLE_INDEX", -1));
        a = Robolectric.buildActivity(GenericFileDialog.class).setup().get();
        assertEquals(app.getColor(R.color.primary_purple), StyleManager.getThemePrimaryColor(a));
        // The mask keeps red, green and blue and only the top three alpha bits, so an opaque alpha
        // of 0xFF becomes 0xE0, 224 of 255.
        assertEquals(app.getColor(R.color.primary_purple) & 0xe0ffffff, StyleManager.getPrimaryColor(true));

        StyleManager.setNightTheme(true);
        assertTrue(sp.getBoolean("APP_STYLE_NIGHT", false));
        assertEquals(app.getColor(R.color.action_bar_dark), StyleManager.getPrimaryColor(false));
        assertEquals(app.getColor(R.color.primary_dark_purple), StyleManager.getPrimaryDarkColor(false, true));
        assertEquals(R.style.Theme_AppCompat, StyleManager.getCurrentThemeSimple());
    }
}
