/*
 * Shows a message screen with optional title, positive and negative buttons, and a "don't show
 * again" checkbox, all set by Intent extras. Listeners can't travel in an Intent, so Builder keeps
 * them in a static SparseArray under a numeric index and sends only the index. onCreate looks the
 * listeners up by index and onDestroy removes them. The checkbox state is saved under the given
 * option name in the "MsgActivity" preferences, and Builder.show skips the screen when that option
 * is already true. The activity finishes whenever it is paused.
 */
package com.weldabex.ttssetup;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * MsgActivity allows quick popups (questions, warnings, messages).
 */
public class MsgActivity extends AppCompatActivity {
    private SharedPreferences mPrefs;
    private static String DONT_SHOW_OPT_NAME = "DontShowOptName";
    private String mDontShowOptName = null;
    private OnClickListener mPosListener = null;
    private OnClickListener mNegListener = null;
    /**
     * Index of this screen's listeners. It is 0 when none were stored; Builder indexes start at 2,
     * so 0 matches no entry.
     */
    private int mParamIdx;

    public interface OnClickListener {
        void onClick(MsgActivity activity);
    }

    public MsgActivity() {
        super();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message);
        mPrefs = getSharedPreferences("MsgActivity", Context.MODE_PRIVATE);
        String titleStr = null;
        // A title resource id comes before the "title" string. If the resource lookup fails, the
        // string extra is used.
        int titleId = getIntent().getIntExtra("titleResId", 0);
        if (titleId != 0) {
            try {
                titleStr = getString(titleId);
            } catch (Resources.NotFoundException nfe) {
                nfe.printStackTrace();
            }
        }
        if (titleStr == null)
            titleStr = getIntent().getStringExtra("title");

        if (titleStr != null)
            setTitle(titleStr);


        String msgStr = null;
        int msgId = getIntent().getIntExtra("msgResId", 0);
        if (msgId != 0) {
            try {
                msgStr = getString(msgId);
            } catch (Resources.NotFoundException nfe) {
                nfe.printStackTrace();
            }
        }
        if (msgStr == null)
            msgStr = getIntent().getStringExtra("msg");

        if (msgStr != null)
            ((TextView) findViewById(R.id.msg_text)).setText(msgStr);



        // The checkbox is shown only when an option name was passed, and it starts with that
        // option's saved value.
        mDontShowOptName = getIntent().getStringExtra(DONT_SHOW_OPT_NAME);
        CheckBox cb = (CheckBox)findViewById(R.id.msg_dont_show);
        if (mDontShowOptName != null)
            cb.setChecked(mPrefs.getBoolean(mDontShowOptName, false));
        else
            cb.setVisibility(View.GONE);


        mParamIdx = getIntent().getIntExtra("MsgParamxIdx", 0);
        // Null when the Builder stored no listeners, in which case both buttons only close the
        // screen.
        MsgParams params = Builder.getParams(mParamIdx);
        if (params != null) {
            mPosListener = params.mPosListener;
            mNegListener = params.mNegListener;
            if (mNegListener != null) {
                View b = findViewById(R.id.btn_negative);
                b.setVisibility(View.VISIBLE);
            }
        }

        // Button text comes from separate extras. Setting a negative text shows that button even
        // when it has no listener.
        String posBtnText = getIntent().getStringExtra("posBtnText");
        if (posBtnText != null) {
            Button b = (Button)findViewById(R.id.btn_positive);
            b.setText(posBtnText);
        }
        String negBtnText = getIntent().getStringExtra("negBtnText");
        if (negBtnText != null) {
            Button b = (Button)findViewById(R.id.btn_negative);
            b.setVisibility(View.VISIBLE);
            b.setText(negBtnText);
        }
    }

    public boolean isOptionChecked() {
        CheckBox cb = (CheckBox)findViewById(R.id.msg_dont_show);
        return cb.isChecked();
    }

    /**
     * Saved on either button, so the ticked state persists whatever the answer.
     */
    private void saveDontShowOpt() {
        if (mDontShowOptName != null) {
            CheckBox cb = (CheckBox)findViewById(R.id.msg_dont_show);
            mPrefs.edit().putBoolean(mDontShowOptName, cb.isChecked()).apply();
        }
    }

    /**
     * Saves the option first and then runs the listener, which can call isOptionChecked on the
     * passed activity, before finishing.
     */
    public void onClickPositive(View v) {
        saveDontShowOpt();
        if (mPosListener != null)
            mPosListener.onClick(this);

        finish();
    }

    public void onClickNegative(View v) {
        saveDontShowOpt();
        if (mNegListener != null)
            mNegListener.onClick(this);

        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen closes it, so it never comes back from the background.
        if (!isFinishing())
            finish();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Frees this screen's listener entry so the static array doesn't keep it; index 0 removes
        // nothing.
        Builder.deleteParams(mParamIdx);

        // With the boolean extra "exitApp" true, the process is ended 500 ms after destroy.
        if (getIntent().getBooleanExtra("exitApp", false)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    System.exit(1);
                }
            }, 500);
        }
    }

    /**
     * NEW_TASK lets a context that is not an activity start this screen. The screen has no title,
     * no listeners and no checkbox.
     */
    public static void showMsg(Context ctx, String msg) {
        Intent intent = new Intent(ctx, MsgActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.putExtra("msg", msg);
        ctx.startActivity(intent);
    }

    public static void showMsg(Context ctx, int msgResId) {
        showMsg(ctx, ctx.getString(msgResId));
    }

    /**
     * True once the user has closed a screen with this option ticked.
     */
    public static boolean dontShow(String optName) {
        SharedPreferences sp = AndyUtil.getApp().getSharedPreferences("MsgActivity", Context.MODE_PRIVATE);
        return sp.getBoolean(optName, false);
    }

    public static void resetDontShow(String optName) {
        SharedPreferences sp = AndyUtil.getApp().getSharedPreferences("MsgActivity", Context.MODE_PRIVATE);
        sp.edit().remove(optName).apply();
    }

    public static SharedPreferences getPrefs() {
        return AndyUtil.getApp().getSharedPreferences("MsgActivity", Context.MODE_PRIVATE);
    }

    public static class Builder {
        /**
         * The counter starts at 1 and show pre-increments it, so the first stored index is 2.
         */
        private static final AtomicInteger mParamIdx = new AtomicInteger(1);
        private static final SparseArray<MsgParams> mParams = new SparseArray<MsgParams>();
        OnClickListener mPosListener = null;
        OnClickListener mNegListener = null;
        Intent myIntent;
        /**
         * Uses the application context, which is why the Intent needs NEW_TASK.
         */
        Context mContext = AndyUtil.getAppContext();
        public Builder() {
            myIntent = new Intent(mContext, MsgActivity.class);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        public Builder setTitle(String title) {
            myIntent.putExtra("title", title);
            return this;
        }
        public Builder setTitle(int titleId) {
            myIntent.putExtra("titleResId", titleId);
            return this;
        }
        public Builder setMessage(String message) {
            myIntent.putExtra("msg", message);
            return this;
        }
        public Builder setMessage(int resId) {
            myIntent.putExtra("msgResId", resId);
            return this;
        }
        /**
         * The text resource is resolved right away with the application context.
         */
        public Builder setPositiveButton(int btnTextId, OnClickListener onClickListener) {
            String positiveBtnText = mContext.getString(btnTextId);
            return setPositiveButton(positiveBtnText, onClickListener);
        }
        public Builder setPositiveButton(String btnText, OnClickListener onClickListener) {
            if (btnText != null)
                myIntent.putExtra("posBtnText", btnText);

            mPosListener = onClickListener;
            return this;
        }
        public Builder setNegativeButton(int btnTextId, OnClickListener onClickListener) {
            String negBtnText = mContext.getString(btnTextId);
            return setNegativeButton(negBtnText, onClickListener);
        }
        public Builder setNegativeButton(String btnText, OnClickListener onClickListener) {
            if (btnText != null)
                myIntent.putExtra("negBtnText", btnText);

            mNegListener = onClickListener;
            return this;
        }
        public Builder setDontAsk(String optionName) {
            myIntent.putExtra(DONT_SHOW_OPT_NAME, optionName);
            return this;
        }
        /**
         * Shows nothing when the option is saved as true. Listeners are stored, and their index
         * added, only when at least one was set.
         */
        public void show() {
            String optionName = myIntent.getStringExtra(DONT_SHOW_OPT_NAME);
            if (optionName != null) {
                if (AndyUtil.getApp().getSharedPreferences("MsgActivity", Context.MODE_PRIVATE).getBoolean(optionName, false))
                    return;
            }
            if (mPosListener != null || mNegListener != null) {
                int index = mParamIdx.incrementAndGet();
                MsgParams param = new MsgParams();
                param.mPosListener = mPosListener;
                param.mNegListener = mNegListener;
                mParams.put(index, param);
                myIntent.putExtra("MsgParamxIdx", index);
            }
            mContext.startActivity(myIntent);
        }
        static MsgParams getParams(int idx) {
            return mParams.get(idx);
        }
        static void deleteParams(int idx) {
            mParams.delete(idx);
        }
    }

    private static class MsgParams {
        MsgActivity.OnClickListener mPosListener = null;
        MsgActivity.OnClickListener mNegListener = null;
    }
}
