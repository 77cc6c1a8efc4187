/*
 * Tests ArticleStates, its database helper and its content provider with real files under the
 * default documents folder. setUp empties the state table and fetches the shared instance. doc
 * writes a small file whose text names it, creating parent folders as needed. The tests cover
 * lookups, provider access by item URI, export and import of the states file including the
 * background import at start, and the scan of list and filter files.
 */
package com.weldabex.ttssetup.artstates;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ArticleStatesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ArticleStates as;
    private String docs;

    @Before
    public void setUp() {
        // Emptied first so each test's row counts and lookups start from nothing.
        DBHelper.getInstance().deleteAllStates();
        as = ArticleStates.getInstance();
        docs = ArticleStates.getDefaultPath();
    }

    private String doc(String name) throws Exception {
        // Plain concatenation expects the default path to end with a separator.
        File f = new File(docs + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("text of " + name).getBytes(StandardCharsets.UTF_8));
        return f.getAbsolutePath();
    }

    @Test
    public void statesArePutAndFoundByNameLatestIdOriginAndHash() throws Exception {
        String a = doc("a.txt"), b = doc("b.txt");
        // The second argument becomes currSent and the fifth lang; the last two are an origin of
        // the form prefix:id and an id string.
        as.put(a, 131, 1, 2, "en", 220, "UTF-8", 0, -1, "Pocket:42", "id42");
        as.put(b, 9, 0, 0, "de", 9, "", 0, 100, "Pocket:43", "id43");
        assertEquals(131, as.get(a).currSent);
        assertEquals(60, as.get(a).getProgress()); // 59.5 rounds up
        assertEquals("en", as.get(a).lang);
        assertNotNull(DBHelper.getInstance().getState("a.txt")); // stored relative to the documents folder

        // A modification time a minute in the future makes a the latest.
        as.updateModTime(a, System.currentTimeMillis() + 60_000);
        assertEquals(a, as.findLatest());
        new File(a).delete();
        assertEquals(b, as.findLatest()); // a missing file is marked and skipped
        assertTrue(as.get(a).isDeleted());

        assertEquals(b, as.findByIdStr("id43"));
        // Keys are the part of the origin after the prefix; with the flag false only b is
        // returned, and with true both entries are, a included.
        HashMap<String, String> byOrigin = as.getArticlesByOrigin("Pocket", false);
        assertEquals(1, byOrigin.size());
        assertEquals(b, byOrigin.get("43"));
        assertEquals(2, as.getArticlesByOrigin("Pocket", true).size());
        assertEquals(Arrays.asList("43"), as.getFinishedPocketArticleIds());
        assertEquals(b, as.getStateByHash(as.get(b).hash, false).fileName);

        as.deleteState(b);
        assertNull(as.get(b));
    }

    @Test
    public void providerQueriesInsertsUpdatesAndDeletes() throws Exception {
        ContentResolver cr = app.getContentResolver();
        ArticleStates.StateItem si = new ArticleStates.StateItem();
        si.currSent = 7;
        // Rows go in through the provider, with values built by contentValuesFromState, using
        // names that hold a space and a folder.
        cr.insert(StatesContentProvider.CONTENT_URI, DBHelper.contentValuesFromState("moon phases.txt", si));
        cr.insert(StatesContentProvider.CONTENT_URI, DBHelper.contentValuesFromState("y.txt", si));
        cr.insert(StatesContentProvider.CONTENT_URI, DBHelper.contentValuesFromState("Pad/tide-table.txt", si));
        String[] cols = {"fileName", "currSent"};
        try (Cursor c = cr.query(StatesContentProvider.CONTENT_URI, cols, null, null, null)) {
            assertEquals(3, c.getCount());
        }
        Uri xUri = StatesContentProvider.getItemUri("moon phases.txt");
        // An item URI built from the already percent-encoded name reaches the same row as the
        // plain name, as the update and delete through it show.
        Uri encodedUri = StatesContentProvider.getItemUri("moon%20phases.txt");
        Uri padUri = StatesContentProvider.getItemUri("Pad/tide-table.txt");
        try (Cursor c = cr.query(xUri, cols, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getCount());
            assertEquals(7, c.getInt(1));
        }
        try {
            cr.query(StatesContentProvider.CONTENT_URI, new String[]{"nope"}, null, null, null);
            throw new AssertionError("unknown column accepted");
        } catch (IllegalArgumentException expected) {
        }

        final List<String> changed = new ArrayList<>();
        // The callback receives the decoded file name of each updated row, in update order.
        StatesContentProvider.setRemStateChangeCB(new StatesContentProvider.RemStateChangeCallBack() {
            @Override public void call(String fn) { changed.add(fn); }
        });
        ContentValues cv = new ContentValues();
        cv.put("currSent", 8);
        assertEquals(1, cr.update(StatesContentProvider.CONTENT_URI, cv, "fileName=?", new String[]{"y.txt"}));
        assertEquals(1, cr.update(encodedUri, cv, null, null));
        // The selection is applied on top of the item URI and still matches, since this row's
        // currSent is 7.
        assertEquals(1, cr.update(padUri, cv, "currSent=?", new String[]{"7"}));
        assertEquals(Arrays.asList("y.txt", "moon phases.txt", "Pad/tide-table.txt"), changed);
        assertEquals(8, DBHelper.getInstance().getState("moon phases.txt").currSent);
        try (Cursor c = cr.query(padUri, cols, null, null, null)) {
            assertEquals(1, c.getCount());
        }

        assertEquals(1, cr.delete(encodedUri, null, null));
        assertEquals(1, cr.delete(padUri, null, null));
        assertNull(DBHelper.getInstance().getState("moon phases.txt"));
        assertEquals(1, cr.update(StatesContentProvider.CONTENT_URI, cv, null, null)); // the one row left
        // The callback is static, so it is cleared to keep later tests from writing into this
        // list.
        StatesContentProvider.setRemStateChangeCB(null);
    }

    @Test
    public void exportAndImportRoundTripIncludingTheImportAtStart() throws Exception {
        String a = doc("a.txt"), b = doc("sub/b.txt");
        as.put(a, 5, 1, 2, "en", 100, "UTF-8", 0, -1, "", "");
        as.put(b, 6, 0, 3, "de", 50, "", 1, -1, "", "");
        // Export writes the states file, whose second line records the documents folder. After the
        // table is emptied, import reads back both rows, with the fourth and eighth put arguments
        // as topSentence and currentSegment, and removes the file.
        assertTrue(as.exportStatesFromDb());
        File cfgFile = new File(as.getStatesFileName());
        assertTrue(Files.readAllLines(cfgFile.toPath()).get(1).equals("* DefPath: " + docs));
        DBHelper.getInstance().deleteAllStates();
        assertEquals(2, as.importStatesToDb());
        assertEquals(3, as.get(b).topSentence);
        assertEquals(1, as.get(b).currentSegment);
        assertFalse(cfgFile.exists());

        // at start: an empty database takes in an existing states file, in the background
        assertTrue(as.exportStatesFromDb());
        DBHelper.getInstance().deleteAllStates();
        // getInstance with a context, the config folder and another default folder, on an empty
        // table, imports in the background, so the row count is polled every 50 ms for up to 5 s.
        ArticleStates.getInstance(app, ArticleStates.getConfigPath(), app.getFilesDir() + "/Other");
        for (int i = 0; i < 100 && DBHelper.getInstance().numberOfRows() < 2; i++)
            Thread.sleep(50);
        assertEquals(2, DBHelper.getInstance().numberOfRows());
    }

    @Test
    public void helperFileScanMarksListEntriesAndPurgesDeletedOnFullScan() throws Exception {
        String cfg = ArticleStates.getConfigPath();
        doc("a.txt");
        doc("Filters/news.json");
        // The list file has a tab-separated header line, then paths relative to the documents
        // folder, one of which does not exist.
        Files.write(new File(cfg, "Default.rlst").toPath(), Arrays.asList("0\t0", "a.txt", "gone.txt"));
        // With both flags false, the scan marks the list as a control file with a DevId: origin,
        // gives the JSON filter file a 16-character hash, and keeps the missing listed file as
        // deleted.
        as.updateStatesDb(false, false);
        ArticleStates.StateItem list = as.get(cfg + "/Default.rlst");
        assertTrue(list.isAvarCtrlFile());
        assertTrue(list.artOrigin.startsWith("DevId:"));
        assertEquals(16, as.get(docs + "Filters/news.json").hash.length());
        assertNotNull(as.get(docs + "a.txt"));
        assertTrue(as.get(docs + "gone.txt").isDeleted());

        // With both flags true, the deleted entry is purged while the existing file stays.
        as.updateStatesDb(true, true);
        assertNull(as.get(docs + "gone.txt"));
        assertNotNull(as.get(docs + "a.txt"));
    }
}
