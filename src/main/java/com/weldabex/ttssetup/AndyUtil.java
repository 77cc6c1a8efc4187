/*
 * Static helpers shared across the app. The stored Application supplies the context and the
 * default preferences. Both question dialogs go through showAsk, which wires the buttons and
 * cancel to an AskListener. Background work runs on a new named thread, with an optional progress
 * dialog, and a completion step is posted back to the main looper. init must run before getApp,
 * getAppContext or getPrefs are used, since they all read the stored application.
 */
package com.weldabex.ttssetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.widget.CheckBox;

import java.lang.reflect.Field;

/**
 * Application-wide helpers: the application context, preferences, dialogs and background tasks.
 * The application hands itself in with init() when it starts.
 */
public class AndyUtil {
    /**
     * Set only by init; until then getAppContext and getPrefs throw NullPointerException.
     */
    private static Application myApp;

    /**
     * Only static members are used, so no instance is ever made.
     */
    private AndyUtil() { }

    public static void init(Application app) {
        myApp = app;
    }

    public static Application getApp() {
        return myApp;
    }

    public static Context getAppContext() {
        return myApp.getApplicationContext();
    }

    public static SharedPreferences getPrefs() {
        return PreferenceManager.getDefaultSharedPreferences(getAppContext());
    }

    /** True while the activity can still show a dialog. */
    public static boolean isActivityOn(Activity act) {
        // showAsk and BgTask check this so that no dialog is shown or dismissed for an activity
        // that is finishing or destroyed; a null activity counts as off.
        return act != null && !act.isFinishing() && !act.isDestroyed();
    }

    public static boolean installedFromGoogle() {
        try {
            Context ctx = getAppContext();
            // Compares the installer package name with a fixed package string; a null installer
            // gives false, and any exception from the package manager also gives false.
            return "com.android.vending".equals(ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }

    /** The package of the engine a TextToSpeech is bound to, else the default engine, else "". */
    public static String getTtsCurrentEngine(TextToSpeech tts) {
        if (tts == null)
            return "";
        String eng = null;
        try {
            // Reads a private field of TextToSpeech by reflection. If the field is missing or
            // unreadable, the exception is swallowed and eng stays null, so the engine's default
            // engine is used next.
            Field f = TextToSpeech.class.getDeclaredField("mCurrentEngine");
            f.setAccessible(true);
            eng = (String) f.get(tts);
        } catch (Exception e) {
        }
        if (eng == null)
            eng = tts.getDefaultEngine();
        // Never returns null, so callers can compare the result with equals directly.
        return eng == null ? "" : eng;
    }

    public static int parseInt(String s) {
        try {
            // trim lets " 42 " parse to 42. Null, empty, non-numeric or out-of-range text all
            // return 0, so a result of 0 can't tell a real zero from a failure.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static long parseLong(String s) {
        try {
            // Same rules as parseInt, but with a wider range: "9999999999" gives 9999999999L,
            // where parseInt would return 0.
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Answers of askYesNo and askWithOption; isChecked is the state of the option's checkbox. */
    public abstract static class AskListener {
        /**
         * Only onPositive must be implemented; onNegative and onCancel do nothing unless
         * overridden.
         */
        public abstract void onPositive(DialogInterface dialog, boolean isChecked);
        public void onNegative(DialogInterface dialog, boolean isChecked) { }
        public void onCancel(DialogInterface dialog) { }
    }

    public static void askYesNo(Activity act, String msg, AskListener listener) {
        AlertDialog.Builder bld = new AlertDialog.Builder(act);
        bld.setMessage(msg);
        // Uses the platform Yes/No labels and passes no checkbox, so the listener gets isChecked
        // false for both buttons.
        showAsk(act, bld, android.R.string.yes, android.R.string.no, null, listener);
    }

    /**
     * A question with an optional checkbox: a titleId or optionTextId of 0 leaves out the title or
     * the checkbox.
     */
    public static void askWithOption(Activity act, int titleId, int msgId, int posTextId, int negTextId,
                                     int optionTextId, boolean optionChecked, AskListener listener) {
        AlertDialog.Builder bld = new AlertDialog.Builder(act);
        if (titleId != 0)
            bld.setTitle(titleId);
        bld.setMessage(msgId);
        CheckBox cb = null;
        if (optionTextId != 0) {
            // The checkbox becomes the dialog's whole custom view; showAsk reads its state only
            // when a button is clicked.
            cb = new CheckBox(act);
            cb.setText(optionTextId);
            cb.setChecked(optionChecked);
            bld.setView(cb);
        }
        showAsk(act, bld, posTextId, negTextId, cb, listener);
    }

    private static void showAsk(Activity act, AlertDialog.Builder bld, int posTextId, int negTextId,
                                final CheckBox cb, final AskListener listener) {
        bld.setPositiveButton(posTextId, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                // A null cb means the dialog had no option, so false is reported.
                listener.onPositive(dialog, cb != null && cb.isChecked());
            }
        });
        bld.setNegativeButton(negTextId, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                listener.onNegative(dialog, cb != null && cb.isChecked());
            }
        });
        // Cancelling reports only through onCancel, without the checkbox state, and neither button
        // callback runs.
        bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                listener.onCancel(dialog);
            }
        });
        // If the activity is gone, the dialog is not shown and the listener is never called.
        if (isActivityOn(act))
            bld.create().show();
    }

    /** Work for bgTask: runInBg runs off the UI thread. */
    public interface OpCallback<T> {
        T runInBg();
    }

    public static class BgTask<T> {
        /**
         * Used as the worker thread's name.
         */
        private final String mName;
        private final Activity mAct;
        private final boolean mShowProgress;
        private final String mProgressMsg;
        private final Runnable mOnDone;
        private final OpCallback<T> mOp;

        BgTask(String name, Activity act, boolean showProgress, String progressMsg, Runnable onDone, OpCallback<T> op) {
            mName = name;
            mAct = act;
            mShowProgress = showProgress;
            mProgressMsg = progressMsg;
            mOnDone = onDone;
            mOp = op;
        }

        /** Runs the work on a thread of its own; onDone, if any, follows on the UI thread. */
        public void execute() {
            // The progress dialog is shown only when it was asked for and the activity is live;
            // the true and false arguments make it indeterminate and not cancelable.
            final ProgressDialog pd = (mShowProgress && isActivityOn(mAct))
                    ? ProgressDialog.show(mAct, null, mProgressMsg, true, false) : null;
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        // The value runInBg returns is discarded; only its side effects matter.
                        mOp.runInBg();
                    } finally {
                        // Because this is in finally, the dismiss and onDone are posted even when
                        // runInBg throws; the exception then still ends the worker thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override public void run() {
                                // The activity is checked again because it may have finished while
                                // the work ran.
                                if (pd != null && isActivityOn(mAct))
                                    pd.dismiss();
                                if (mOnDone != null)
                                    mOnDone.run();
                            }
                        });
                    }
                }
            }, mName);
            // Each call to execute starts a fresh thread, so calling it twice runs the work twice.
            t.start();
        }
    }

    /**
     * act may be null when no progress dialog is wanted.
     */
    public static <T> BgTask<T> bgTask(String name, Activity act, boolean showProgress, String progressMsg,
                                       Runnable onDone, OpCallback<T> op) {
        // Only builds the task; nothing runs until execute(). The constructor is package-private,
        // so code in other packages creates tasks through this method.
        return new BgTask<T>(name, act, showProgress, progressMsg, onDone, op);
    }
}
