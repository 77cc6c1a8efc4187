/*
 * Runs Robolectric tests of the bookmark list. One test builds a list in memory and checks that
 * adding allows one bookmark per position, that lookup works by text, and that sorting goes by
 * position and then alphabetically in both directions. It then deletes a bookmark, saves the list
 * to a .bmk file in the config folder, checks the saved lines, reads the file into a fresh list,
 * and merges a second list into it. The other test writes .bmk files by hand, runs
 * cleanupBookmarks, and checks which files remain.
 */
package com.weldabex.ttssetup.artstates;

import com.weldabex.ttssetup.CldWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BookmarkTest {
    /**
     * Collects the bookmark texts in list order, so a whole ordering can be checked with one list
     * comparison.
     */
    private static List<String> texts(Bookmark.BmList l) {
        List<String> r = new ArrayList<>();
        for (Bookmark b : l.mBookmarks)
            r.add(b.text);
        return r;
    }

    @Test
    public void bookmarksAreAddedSortedSavedReadAndMerged() throws Exception {
        // A real document file is written first, so that its absolute path is saved in the FN line
        // and can be read back.
        File doc = new File(ArticleStates.getDefaultPath() + "book.txt");
        Files.write(doc.toPath(), Arrays.asList("text"));
        Bookmark.BmList l = new Bookmark.BmList();
        l.addBookmark(0, 5, "beta");
        l.addBookmark(1, 2, "alpha");
        l.addBookmark(0, 1, "gamma");
        assertNull(l.addBookmark(0, 5, "again")); // one per position
        // alpha was added second, so index 1 shows that findBookmarkByText returns the insertion
        // index while the list is still unsorted.
        assertEquals(1, l.findBookmarkByText("alpha"));
        // Ascending by position compares the first number and then the second: gamma (0,1), beta
        // (0,5), alpha (1,2).
        l.sortBookmarks(Bookmark.BM_SORT_POS, true);
        assertEquals(Arrays.asList("gamma", "beta", "alpha"), texts(l));
        // Descending alphabetical order happens to equal the position order, so the ascending sort
        // that follows is what shows the direction flips.
        l.sortBookmarks(Bookmark.BM_SORT_ALPHA, false);
        assertEquals(Arrays.asList("gamma", "beta", "alpha"), texts(l));
        l.sortBookmarks(Bookmark.BM_SORT_ALPHA, true);
        assertEquals(Arrays.asList("alpha", "beta", "gamma"), texts(l));
        // Leaves alpha and gamma, the two bookmarks written by save and expected back after
        // reading.
        l.deleteBookmark(l.findBookmarkByText("beta"));

        File bmk = new File(ArticleStates.getConfigPath(), "book.bmk");
        l.save(bmk, doc.getAbsolutePath());
        List<String> lines = Files.readAllLines(bmk.toPath());
        // The header is compared as a literal string; reading it back below restores the
        // alphabetical sort order.
        assertEquals("|2|true|1", lines.get(0));
        assertEquals("FN:" + doc.getAbsolutePath(), lines.get(1));
        // Only the fourth line is checked, and only partly: it must start with alpha's position
        // 1|2 followed by 1, and end with its text.
        assertTrue(lines.get(3).startsWith("1|2|1|") && lines.get(3).endsWith("|alpha"));

        Bookmark.BmList r = new Bookmark.BmList();
        // Setting a different order first is what lets the next assertions prove that read takes
        // the sort order from the file.
        Bookmark.mBmSortOrder = Bookmark.BM_SORT_TIME;
        assertTrue(r.read(bmk, null));
        assertEquals(Bookmark.BM_SORT_ALPHA, Bookmark.mBmSortOrder);
        assertEquals(Arrays.asList("alpha", "gamma"), texts(r));
        assertEquals(Arrays.asList(doc.getAbsolutePath()), r.mBmFileNames);

        Bookmark.BmList other = new Bookmark.BmList();
        other.addBookmark(1, 2, "same place");
        other.addBookmark(3, 3, "new");
        // The bookmark at (1,2) shares alpha's position and is expected to be skipped, while "new"
        // at (3,3) is appended after the existing two.
        r.addList(other);
        assertEquals(Arrays.asList("alpha", "gamma", "new"), texts(r));
        // Setting the flag only marks the bookmark; removeDeletedBookmarks is what takes it out of
        // the list.
        r.mBookmarks.get(0).flags |= Bookmark.BM_DELETED;
        r.removeDeletedBookmarks();
        assertEquals(Arrays.asList("gamma", "new"), texts(r));
    }

    @Test
    public void cleanupDropsWeekOldBookmarkFilesOfMissingDocuments() throws Exception {
        File cfg = new File(ArticleStates.getConfigPath());
        File doc = new File(ArticleStates.getDefaultPath() + "kept.txt");
        Files.write(doc.toPath(), Arrays.asList("text"));
        File kept = new File(cfg, "kept.bmk"), old = new File(cfg, "old.bmk"), recent = new File(cfg, "recent.bmk");
        // Each hand-written file holds a header line, an FN line naming its document and one
        // bookmark line.
        Files.write(kept.toPath(), Arrays.asList("|1|true|1", "FN:" + doc.getAbsolutePath(), "0|1|1|0|x"));
        Files.write(old.toPath(), Arrays.asList("|1|true|1", "FN:/no/such/doc.txt", "0|1|1|0|x"));
        Files.write(recent.toPath(), Arrays.asList("|1|true|1", "FN:/no/such/doc.txt", "0|1|1|0|x"));
        // 8 days is 691,200,000 ms, older than the week in the test name; recent.bmk names the
        // same missing document but keeps its current time, so it survives.
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        File md5Named = new File(cfg, "0123456789abcdef0123456789abcdef.bmk"); // old format
        // The old-format file has no header: its one line is the document path followed by the
        // bookmark fields.
        Files.write(md5Named.toPath(), Arrays.asList(doc.getAbsolutePath() + "|0|1|1|0|x"));
        Bookmark.BmList.cleanupBookmarks();
        // Cleanup is expected to rewrite the old-format file under the xxHash of its document
        // path.
        assertTrue(new File(cfg, CldWrapper.getFileXxHash(doc.getAbsolutePath()) + ".bmk").exists());
        assertTrue(kept.exists());
        assertFalse(old.exists());
        assertTrue(recent.exists());
    }
}
