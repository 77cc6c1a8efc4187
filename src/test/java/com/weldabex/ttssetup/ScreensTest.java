/*
 * Drives three screens: the message activity with its don't-show-again key, the simple browser's
 * URL handling and cookie clearing, and an alert over a file dialog activity. Each test starts the
 * activity from an intent, then works its views or web client directly. It then checks whether the
 * activity is finishing and what result or started intent it left.
 */
package com.weldabex.ttssetup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Message screen, simple browser and Lt's alerts. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void messageWithDontShowTickedIsNotShownAgain() {
        final List<String> clicks = new ArrayList<>();
        MsgActivity.Builder b = new MsgActivity.Builder().setTitle("Note").setMessage(R.string.hts_continue)
                .setDontAsk("tipShown").setPositiveButton("Yes", a -> clicks.add("yes"));
        // show only requests an activity start; the test takes that intent from the application
        // and builds the activity from it.
        b.show();
        Intent shown = shadowOf(app).getNextStartedActivity();
        MsgActivity m = Robolectric.buildActivity(MsgActivity.class, shown).setup().get();
        assertEquals("Note", m.getTitle().toString());
        assertEquals("Continue?", ((TextView) m.findViewById(R.id.msg_text)).getText().toString());
        assertEquals("Yes", ((Button) m.findViewById(R.id.btn_positive)).getText().toString());
        ((CheckBox) m.findViewById(R.id.msg_dont_show)).setChecked(true);
        m.findViewById(R.id.btn_positive).performClick();
        assertEquals(1, clicks.size());
        assertTrue(m.isFinishing());
        // Ticking the box and pressing the positive button stores the key, after which show starts
        // nothing until resetDontShow clears it. getNextStartedActivity removes the intent it
        // returns, so the null check sees only starts made after the earlier one.
        assertTrue(MsgActivity.dontShow("tipShown"));

        b.show();
        assertNull(shadowOf(app).getNextStartedActivity());
        MsgActivity.resetDontShow("tipShown");
        b.show();
        assertTrue(shadowOf(app).getNextStartedActivity() != null);

        // Started from the application rather than an activity, so the intent carries
        // FLAG_ACTIVITY_NEW_TASK, which Android requires for starts from a non-activity context.
        MsgActivity.showMsg(app, "plain");
        Intent plain = shadowOf(app).getNextStartedActivity();
        assertEquals("plain", plain.getStringExtra("msg"));
        assertTrue((plain.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void browserLoadsItsUrlAndFinishesOnTheFinishUrl() {
        Intent i = new Intent(app, SimpleBrowserActivity.class)
                .putExtra("url", "http://localhost/start").putExtra("finishUrl", "http://localhost/done");
        SimpleBrowserActivity a = Robolectric.buildActivity(SimpleBrowserActivity.class, i).setup().get();
        WebView wv = a.findViewById(R.id.webkit);
        assertEquals("http://localhost/start", shadowOf(wv).getLastLoadedUrl());
        WebViewClient client = shadowOf(wv).getWebViewClient();
        // A link other than finishUrl loads in the same WebView and leaves the activity open; a
        // URL that begins with finishUrl, even with a query added, finishes it with RESULT_OK.
        client.shouldOverrideUrlLoading(wv, "http://localhost/next");
        assertEquals("http://localhost/next", shadowOf(wv).getLastLoadedUrl());
        assertFalse(a.isFinishing());
        client.shouldOverrideUrlLoading(wv, "http://localhost/done?code=1");
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void browserClearsTheNamedCookieAndCloses() {
        String url = "http://localhost/login";
        CookieManager.getInstance().setCookie(url, "sid=123");
        Intent i = new Intent(app, SimpleBrowserActivity.class).putExtra("url", url).putExtra("clearCookie", "sid");
        SimpleBrowserActivity a = Robolectric.buildActivity(SimpleBrowserActivity.class, i).setup().get();
        WebView wv = a.findViewById(R.id.webkit);
        // Clearing happens when the page finishes; getCookie gives null when no cookie is left, so
        // either null or a value without sid=123 passes.
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        String left = CookieManager.getInstance().getCookie(url);
        assertTrue(left == null || !left.contains("sid=123"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void alertFinishesTheActivityWhenAsked() {
        Activity a = Robolectric.buildActivity(GenericFileDialog.class).setup().get();
        Lt.alert(a, "Done", 1);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Done", shadowOf(d).getMessage().toString());
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling runs any work the button click posted before the finishing check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }
}
