/*
 * Logging and alert helpers that use a shared tag set by init. df and e join their arguments into
 * one string and log it at info and error level, while d, i and w ignore their arguments. alert
 * moves to the main thread if needed and shows a dialog that can't be cancelled, whose OK button
 * can finish the activity and also exit the process.
 */
package com.weldabex.ttssetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Utility wrapper for Log, etc...
 */
public class Lt {

    private static String myTag = "Weldabex";

    private Lt() {
    }

    public static void init(String tag) {
        myTag = tag;
    }

    /**
     * Accepts and ignores its arguments; only df and e write to the log.
     */
    public static void d(Object... o) {
    }

    /**
     * The arguments are appended with no separators, so df("n=", 3) logs "n=3".
     */
    public static void df(Object... o) {
        StringBuilder sb = new StringBuilder();
        for (Object oo : o)
            sb.append(oo);

        Log.i(myTag, sb.toString());
    }

    public static void i(Object... o) {
    }

    public static void e(Object... o) {
        StringBuilder sb = new StringBuilder();
        for (Object oo : o)
            sb.append(oo);

        Log.e(myTag, sb.toString());
    }

    public static void w(Object... o) {
    }

    /**
     * Meaning of doFinish: 0 or less means OK only closes the dialog, 1 finishes the activity, and
     * more than 1 also calls System.exit one second later.
     */
    private static void alertOnUiThread(Activity activity, String msg, int doFinish) {
        AlertDialog.Builder bld = new AlertDialog.Builder(activity);
        bld.setMessage(msg);
        bld.setCancelable(false);
        if (activity instanceof Activity) {
            // A null listener gives a button that only dismisses the dialog.
            bld.setNeutralButton("OK", doFinish <= 0 ? null : new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {
                        activity.finish();
                    } catch (Exception e) {
                    }
                    if (doFinish > 1) {
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                System.exit(0);
                            }
                        },1000);
                    }
                }
            });
            try {
                // The dialog is built and shown on the UI thread, and errors while showing it are
                // ignored.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bld.create().show();
                        } catch (Exception e) {
                        }
                    }
                });
            } catch (Exception ex) {;}
        } else {
            try {
                bld.setNeutralButton("OK", null);
                bld.create().show();
            } catch (Exception ex) {
                Lt.e("Lt.alert() called on non-activity and non-UI thread!");
                ex.printStackTrace();
            }
        }
    }

    /**
     * A null activity shows nothing. When called off the main thread, the call is posted to the
     * main looper.
     */
    public static void alert(final Activity app, final String msg, final int doFinish) {
        if (app == null)
            return;

        if (Looper.getMainLooper().equals(Looper.myLooper()))
            alertOnUiThread(app, msg, doFinish);
        else
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    alertOnUiThread(app, msg, doFinish);
                }
            });
    }
    public static void alert(final Activity app, final String msg) {
        alert(app, msg, 0);
    }
    /**
     * Resolves the string resource before showing the alert, and never finishes the activity.
     */
    public static void alert(final Activity app, final int stringId) {
        if (app == null)
            return;

        alert(app, app.getResources().getString(stringId), 0);
    }
}
