/*
 * Keeps the app's color style and a night-mode flag in static fields backed by shared preferences,
 * and applies them to activities as themes. The style is one of twelve entries, chosen by index.
 * The first call to getCurrStyleIndex or applyAppStyle loads both values, with the style index
 * defaulting to 5. The color getters index the parallel arrays with that cached index, so one of
 * those loaders must run first. Style changes go through getAppStyle, which clamps the index and
 * saves it together with the night flag, while setNightTheme saves only the flag.
 */
package com.weldabex.ttssetup;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.TypedValue;

public class StyleManager {
    /**
     * -1 marks a value not yet loaded from preferences; after loading, it is an index into the
     * three parallel arrays below.
     */
    private static int mCurStyle = -1; // for 12 styles
    private static boolean mUseNightTheme = false;

    /**
     * The three arrays are parallel: position i in each belongs to the same color style.
     */
    private static final int[] mAppStyles = {
            R.style.ModTeal, R.style.ModBrown, R.style.ModDeepPurple,
            R.style.ModPurple, R.style.ModIndigo, R.style.ModDeepBlue,
            R.style.ModBlue, R.style.ModDeepGreen, R.style.ModGreen,
            R.style.ModPink, R.style.ModRed, R.style.ModOrange
    };

    private static final int[] mPrimaryColors = {
            R.color.primary_teal, R.color.primary_brown, R.color.primary_deep_purple,
            R.color.primary_purple, R.color.primary_indigo, R.color.primary_deep_blue,
            R.color.primary_blue, R.color.primary_deep_green, R.color.primary_green,
            R.color.primary_pink, R.color.primary_red, R.color.primary_orange
    };

    private static final int[] mPrimaryDark = {
            R.color.primary_dark_teal, R.color.primary_dark_brown, R.color.primary_dark_deep_purple,
            R.color.primary_dark_purple, R.color.primary_dark_indigo, R.color.primary_dark_deep_blue,
            R.color.primary_dark_blue, R.color.primary_dark_deep_green, R.color.primary_dark_green,
            R.color.primary_dark_pink, R.color.primary_dark_red, R.color.primary_dark_orange
    };

    /**
     * Persists the chosen index through getAppStyle and discards the style resource it returns.
     */
    public static void setAppStyle(final int style) { getAppStyle(style);  }

    public static int getCurrStyleIndex() {
        if (mCurStyle < 0) {
            final SharedPreferences sharedPref = AndyUtil.getAppContext().getSharedPreferences(AvarSupport.FP_SHARED_PREFS, Context.MODE_PRIVATE);
            mCurStyle = sharedPref.getInt("APP_STYLE_INDEX", 5);
            mUseNightTheme = sharedPref.getBoolean("APP_STYLE_NIGHT", false);
        }
        return mCurStyle;
    }

    public static int getPrimaryColorForStyleIdx(int idx) {
        return mPrimaryColors[idx];
    }

    public static int getPrimaryColor(boolean addAlpha) {
        // In night mode the fixed dark action-bar color replaces the style color. The mask keeps
        // RGB and caps alpha at 0xE0, so opaque 0xFF3F51B5 becomes 0xE03F51B5.
        int rawVal = AndyUtil.getAppContext().getResources().getColor(isNightTheme() ? R.color.action_bar_dark : mPrimaryColors[mCurStyle]);
        return addAlpha ? rawVal&0xe0ffffff : rawVal; // apply E0 alpha mask to the primary color
    }

    public static int getPrimaryDarkColor(boolean addAlpha, boolean ignoreDark) {
        // ignoreDark forces the style's dark color even in night mode. The mask works like the one
        // above, so an opaque alpha of FF becomes EF.
        int rawVal = AndyUtil.getAppContext().getResources().getColor(!ignoreDark && isNightTheme() ? R.color.status_bar_dark : mPrimaryDark[mCurStyle]);
        return addAlpha ? rawVal&0xefffffff : rawVal; // apply EF alpha mask to the primary dark color
    }

    public static int getCurrentThemeSimple() { // returns one of the "simple", one color themes
        // Night mode uses the plain AppCompat theme instead of a color style.
        return isNightTheme() ? R.style.Theme_AppCompat : mAppStyles[mCurStyle];
    }

    public static void setNightTheme(final boolean useNight) {
        mUseNightTheme = useNight;
        // save the theme setting
        AndyUtil.getAppContext()
                .getSharedPreferences(AvarSupport.FP_SHARED_PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean("APP_STYLE_NIGHT", mUseNightTheme).apply();
    }

    public static boolean isNightTheme() {
        return mUseNightTheme;
    }

    public static int getThemePrimaryColor(Context ctx) {
        TypedValue tv = new TypedValue();
        // Reads colorPrimary from the context's current theme, resolving references, so the result
        // reflects whatever applyAppStyle set.
        ctx.getTheme().resolveAttribute(R.attr.colorPrimary, tv, true);
        return tv.data;
    }

    public static void applyAppStyle(Context act, boolean noActionBar) {
        applyAppStyle(act, noActionBar, false);
    }

    public static void applyAppStyle(Context act, boolean noActionBar, boolean bottomSheet) {
        // This is the same lazy load as in getCurrStyleIndex.
        if (mCurStyle < 0) {
            final SharedPreferences sharedPref = AndyUtil.getAppContext().getSharedPreferences(AvarSupport.FP_SHARED_PREFS, Context.MODE_PRIVATE);
            mCurStyle = sharedPref.getInt("APP_STYLE_INDEX", 5);
            mUseNightTheme = sharedPref.getBoolean("APP_STYLE_NIGHT", false);
        }
        // Bottom sheets keep the colored theme even at night. Otherwise night mode gets the stock
        // AppCompat theme with no color overlay.
        if (!bottomSheet && isNightTheme()) {
            act.setTheme(noActionBar ? R.style.Theme_AppCompat_NoActionBar : R.style.Theme_AppCompat);
        }
        else {
            act.setTheme(noActionBar ? R.style.AvarThemeNoActBar : R.style.AvarTheme);
            // The base theme is set first, then the color style is layered on with force=true so
            // its attributes override the base ones.
            int style = getAppStyle(mCurStyle);
            act.getTheme().applyStyle(style, true);
        }
    }

    private static int getAppStyle(int style) {
        // Out-of-range indexes, such as 12 or -1, fall back to 0, the first style.
        if (style < 0 || style >= mAppStyles.length)
            style = 0;
        // Preferences are written only when the index actually changes, and the current night flag
        // is saved alongside it.
        if (style != mCurStyle) {
            mCurStyle = style;
            // save the theme setting
            AndyUtil.getAppContext()
                    .getSharedPreferences(AvarSupport.FP_SHARED_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putInt("APP_STYLE_INDEX", mCurStyle)
                    .putBoolean("APP_STYLE_NIGHT", mUseNightTheme)
                    .apply();
        }
        return mAppStyles[mCurStyle];
    }
}
