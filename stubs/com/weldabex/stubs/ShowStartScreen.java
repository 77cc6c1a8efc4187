/*
 * The start under Robolectric, the app's host here: registers the stand-in TTS engines, launches
 * the app's launcher activity, follows it into the screen it opens and prints that screen's
 * visible texts. Run by the README's start command; not one of the tests.
 */
package com.weldabex.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldabex.avar.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowStartScreen {
    @Test
    public void show() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInTts.install(app);
        Robolectric.buildActivity(StartActivity.class).setup();
        Intent next = shadowOf(app).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        print(screen.getWindow().getDecorView(), "");
    }

    static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof Spinner) {
            Spinner s = (Spinner) v;
            StringBuilder sb = new StringBuilder(indent + "[spinner]");
            for (int i = 0; s.getAdapter() != null && i < s.getAdapter().getCount(); i++)
                sb.append(i == s.getSelectedItemPosition() ? " *" : "  ").append(s.getAdapter().getItem(i)).append(" |");
            System.out.println(sb);
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + "[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + " ");
    }
}
