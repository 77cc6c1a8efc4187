/*
 * Robolectric tests of app start-up and of the folder chooser. The first test checks that the
 * application is AvarApp, that its paths are set, and that the launcher forwards to the voice
 * selector with the config folder. openFolder and pickFolder drive GenericFileDialog through its
 * list and buttons only, and other tests reuse them to answer chooser requests.
 */
package com.weldabex.avar;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.weldabex.ttssetup.CldWrapper;
import com.weldabex.ttssetup.GenericFileDialog;
import com.weldabex.ttssetup.R;
import com.weldabex.ttssetup.VoiceSelectorActivity;
import com.weldabex.ttssetup.artstates.ArticleStates;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsNativeLibraryOpensStatesAndLaunchesVoiceSelector() {
        // Robolectric creates the application named in the manifest, so AvarApp.onCreate has
        // already run here.
        assertTrue(app instanceof AvarApp);
        assertTrue(CldWrapper.initNativeLibSmall(app));
        String docs = new File(app.getFilesDir(), "Documents").getAbsolutePath();
        // The default path ends with "/", while the config path checked below has none.
        assertEquals(docs + "/", ArticleStates.getDefaultPath());

        Robolectric.buildActivity(StartActivity.class).setup();
        // StartActivity finishes right after it starts, so the recorded next started activity is
        // the only evidence of what it did.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(VoiceSelectorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(docs + "/.config", next.getStringExtra(VoiceSelectorActivity.CONFIG_DIR));
    }

    /** Clicks the folder's entry in the chooser's list, as a user moving into it would. */
    public static void openFolder(GenericFileDialog d, String name) {
        ListView lv = d.findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if ((name + "/").equals(lv.getAdapter().getItem(i))) {
                // A null view is enough because the click listener uses only the position.
                lv.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no folder " + name);
    }

    /** Walks the chooser from its start folder to dir (by Up, then into each folder) and picks it. */
    public static Intent pickFolder(Intent chooserIntent, File dir) {
        GenericFileDialog d = Robolectric.buildActivity(GenericFileDialog.class, chooserIntent).setup().get();
        // Sixty-four Up presses reach the root from any folder fewer than 64 levels deep; extra
        // presses do nothing at the root.
        for (int i = 0; i < 64; i++)
            d.findViewById(R.id.fd_up).performClick();
        // substring(1) drops the leading "/", so split gives no empty first part: "/data/x"
        // becomes "data" then "x".
        for (String part : dir.getAbsolutePath().substring(1).split("/"))
            openFolder(d, part);
        d.findViewById(R.id.fd_select).performClick();
        // Runs pending main-looper work before the finish state and result are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(d.isFinishing());
        assertEquals(GenericFileDialog.RESULT_OK, shadowOf(d).getResultCode());
        return shadowOf(d).getResultIntent();
    }

    @Test
    public void folderChooserMovesIntoFoldersAndReturnsThePickedOne() {
        File root = new File(app.getFilesDir(), "pick");
        new File(root, "a/b").mkdirs();
        new File(root, "c").mkdirs();
        Intent i = new Intent(app, GenericFileDialog.class)
                .putExtra("START_PATH", root.getAbsolutePath()).putExtra("MUST_SELECT_DIR", true);
        GenericFileDialog d = Robolectric.buildActivity(GenericFileDialog.class, i).setup().get();
        ListView lv = d.findViewById(android.R.id.list);
        // Only the folders "a" and "c" show, since no FORMAT_FILTER is given and so no files are
        // listed.
        assertEquals(2, lv.getAdapter().getCount());
        openFolder(d, "a");
        openFolder(d, "b");
        // Up from a/b lands in a, so Select must return a.
        d.findViewById(R.id.fd_up).performClick();
        d.findViewById(R.id.fd_select).performClick();
        assertEquals(new File(root, "a").getAbsolutePath(), shadowOf(d).getResultIntent().getStringExtra("RESULT_PATH"));
    }
}
