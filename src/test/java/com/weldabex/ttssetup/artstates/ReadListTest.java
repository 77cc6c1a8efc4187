/*
 * Runs Robolectric tests of ReadListBase, a named list of document files saved as a .rlst file in
 * the config folder. The first test fills a list, moves its read position, saves it and checks the
 * file text. It then reopens the list, steps through it, removes items and files, and merges a
 * second list file into it. The other tests check random order, then renaming, title sort, and
 * removal of finished, missing and deleted documents. Every document is a one-line file made by
 * doc() in the default folder.
 */
package com.weldabex.ttssetup.artstates;

import com.weldabex.ttssetup.AndyUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ReadListTest {
    /**
     * Writes a one-line file under the default documents folder and returns it, so that any
     * existence check on the list's items passes.
     */
    private File doc(String name) throws Exception {
        File f = new File(ArticleStates.getDefaultPath() + name);
        Files.write(f.toPath(), Arrays.asList("text of " + name));
        return f;
    }

    @Test
    public void listSavesAndReopensInOrderWithItsReadPosition() throws Exception {
        File a = doc("a.txt"), b = doc("b.txt"), c = doc("c.txt");
        // A file in the cache directory lies outside the documents folder; it is saved as the sync
        // prefix plus its absolute path instead of a relative name.
        File ext = new File(RuntimeEnvironment.getApplication().getCacheDir(), "outside.txt");
        Files.write(ext.toPath(), Arrays.asList("x"));
        ReadListBase rl = new ReadListBase(ReadListBase.ListKind.ARTICLES, "Mine");
        for (File f : new File[]{a, b, c, ext})
            rl.add(f, null);
        rl.add(a, null); // already on the list
        assertEquals(4, rl.getSize());
        // Position 1 is b; moving it down returns its new index 2, and b stays current because the
        // read position follows it.
        assertTrue(rl.setReadPos(1));
        assertEquals(2, rl.moveDown(1)); // the read position follows its item
        assertEquals(b, rl.getCurrent());
        assertTrue(rl.save());

        File listFile = new File(ArticleStates.getConfigPath(), "Mine.rlst");
        List<String> lines = Files.readAllLines(listFile.toPath());
        // The first saved line starts with the read position 2 and a tab; the rest of that line is
        // not checked.
        assertTrue(lines.get(0).startsWith("2\t"));
        assertEquals(Arrays.asList("a.txt", "c.txt", "b.txt", SyncSupport.DEV_EXT_SYNC_PATH + ext.getAbsolutePath()),
                lines.subList(1, 5));
        // Saving is also expected to record the list file itself in ArticleStates, flagged as a
        // control file.
        assertTrue(ArticleStates.getInstance().get(listFile.getAbsolutePath()).isAvarCtrlFile());

        ReadListBase back = new ReadListBase(ReadListBase.ListKind.ARTICLES, "Mine");
        assertTrue(back.open());
        assertEquals(Arrays.asList(a, c, b, ext), Arrays.asList(back.get(0), back.get(1), back.get(2), back.get(3)));
        assertEquals(b, back.getCurrent());
        // getNext advances from b to ext; at the end it returns null, and getPrevious then gives
        // b, so the null call did not move the position.
        assertEquals(ext, back.getNext());
        assertNull(back.getNext());
        assertEquals(b, back.getPrevious());
        back.remove(a, false); // an item before the current one
        assertEquals(b, back.getCurrent());
        a.delete();
        c.delete(); // both files before the current one are gone
        // Reopening rereads the list; the current item must still be b even though the two files
        // before it are gone.
        assertTrue(back.open());
        assertEquals(b, back.getCurrent());

        // another list file is merged into the open list
        File d = doc("d.txt"), extra = new File(ArticleStates.getConfigPath(), "Extra.rlst");
        // The extra list has a header line and two names; d is appended, b is already present and
        // not added twice, and the current item stays b.
        Files.write(extra.toPath(), Arrays.asList("0\t0", "d.txt", "b.txt"));
        assertTrue(back.open(extra));
        assertEquals(Arrays.asList(b, ext, d), Arrays.asList(back.get(0), back.get(1), back.get(2)));
        assertEquals(b, back.getCurrent());
    }

    @Test
    public void randomOrderVisitsEveryItemOncePerRound() throws Exception {
        ReadListBase rl = new ReadListBase(ReadListBase.ListKind.ARTICLES, "Mix");
        for (String n : new String[]{"1.txt", "2.txt", "3.txt", "4.txt"})
            rl.add(doc(n), null);
        // Over three rounds, each four draws from the four-item list must give four distinct
        // files, so no file repeats within a round.
        for (int round = 0; round < 3; round++) {
            Set<File> seen = new HashSet<>();
            for (int i = 0; i < 4; i++)
                seen.add(rl.getNextRandom());
            assertEquals(4, seen.size());
        }
    }

    @Test
    public void renameRemoveFinishedSortAndClean() throws Exception {
        File a = doc("zeta.txt"), b = doc("alpha.txt"), c = doc("mid.txt");
        ReadListBase rl = new ReadListBase(ReadListBase.ListKind.ARTICLES, "Work");
        rl.add(a, null);
        rl.add(b, null);
        rl.add(c, null);
        // Renaming keeps the .txt extension; index 9 is outside the three-item list, so that
        // rename fails.
        assertTrue(rl.rename(0, "omega"));
        assertEquals("omega.txt", rl.get(0).getName());
        assertFalse(rl.rename(9, "x"));

        // The test expects sortList to follow these two preference keys: by title, ascending.
        AndyUtil.getPrefs().edit().putString("sort_order", "SO_TITLE").putBoolean("sort_asc", true).apply();
        // The read position is put on omega.txt so the check after sorting shows it follows the
        // item to its new index 2.
        rl.setReadPos(0);
        rl.sortList();
        assertEquals(Arrays.asList("alpha.txt", "mid.txt", "omega.txt"),
                Arrays.asList(rl.get(0).getName(), rl.get(1).getName(), rl.get(2).getName()));
        assertEquals("omega.txt", rl.getCurrent().getName());

        // Gives mid.txt a saved state that removeFinished counts as finished, so exactly one item
        // is removed.
        ArticleStates.getInstance().put(c.getAbsolutePath(), 10, 0, 0, "en", 10, "", 0, 100, "", "");
        assertEquals(1, rl.removeFinished());
        assertEquals(2, rl.getSize());
        // With alpha.txt gone from disk, cleanList drops it and one item remains.
        b.delete();
        rl.cleanList();
        assertEquals(1, rl.getSize());
        // The final assertion shows that passing true also deletes the file from disk, not just
        // the list entry.
        rl.remove(0, true);
        assertEquals(0, rl.getSize());
        assertTrue(!new File(ArticleStates.getDefaultPath() + "omega.txt").exists());
    }
}
