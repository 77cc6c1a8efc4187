/*
 * Robolectric tests of static helpers: file-extension and ebook-format checks in AvarSupport, time
 * formats in TtsWrapper, zip extraction in UnzipUtil, and the copy, move, list, delete and path
 * helpers in FileUtil. Test files are written under the "t" folder in the app's files folder.
 */
package com.weldabex.ttssetup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Document formats, file and zip helpers, time formats. */
@RunWith(RobolectricTestRunner.class)
public class FormatsAndFilesTest {
    private final File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "t");

    @Test
    public void formatsAreRecognisedByNameAndHeader() {
        // The extension comes back lower-cased, and ".fb2.zip" counts as one extension. Only the
        // last path segment counts, so a folder named "dir.fb2" still gives plain ".zip".
        assertEquals(".fb2.zip", AvarSupport.getFileExt("a/B.FB2.ZIP"));
        assertEquals(".zip", AvarSupport.getFileExt("dir.fb2/x.zip"));
        assertEquals(".epub", AvarSupport.getKnownEBookFileExt("x.Epub"));
        assertTrue(AvarSupport.FORMATS_REGEX.matcher("Book.EPUB").matches());
        // FORMATS_REGEX accepts EPUB in any case, while RL_FORMATS_REGEX rejects it.
        assertFalse(AvarSupport.RL_FORMATS_REGEX.matcher("Book.epub").matches());
        byte[] mobi = new byte[80];
        // Puts "BOOKMOBI" at byte offset 60, where the MOBI check looks for it; an empty 79-byte
        // buffer is refused.
        System.arraycopy("BOOKMOBI".getBytes(), 0, mobi, 60, 8);
        assertTrue(AvarSupport.isBufMOBI(mobi));
        assertFalse(AvarSupport.isBufMOBI(new byte[79]));
        // 3725 s is 1 h 2 min 5 s, giving "01:02:05"; under an hour the hours part is dropped, so
        // 125 gives "02:05".
        assertEquals("01:02:05", TtsWrapper.secToHrMinSec(3725));
        assertEquals("02:05", TtsWrapper.secToHrMinSec(125));
        // Shows two units: 7199 s is 1 h 59 min 59 s yet gives "2h 0m", so the minutes are
        // rounded; 125 gives "2m 5s".
        assertEquals("2h 0m", TtsWrapper.secToHMS2(7199));
        assertEquals("2m 5s", TtsWrapper.secToHMS2(125));
    }

    @Test
    public void unzipMakesFoldersAndSkipsAnEntryThatClimbsOut() throws Exception {
        root.mkdirs();
        File zip = new File(root, "a.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("ok/"));
            z.putNextEntry(new ZipEntry("ok/a.txt"));
            z.write("inside".getBytes());
            // No folder entries come before this one, so unzip has to create no/folder itself.
            z.putNextEntry(new ZipEntry("no/folder/entry.txt")); // as java.util.zip and many EPUBs write
            z.write("deep".getBytes());
            // "../evil.txt" would resolve outside dest; the test checks below that it is not
            // written.
            z.putNextEntry(new ZipEntry("../evil.txt"));
            z.write("outside".getBytes());
        }
        File dest = new File(root, "out");
        UnzipUtil.unzip(zip.getPath(), dest.getPath());
        assertEquals("inside", FileUtil.readFileFirstLine(new File(dest, "ok/a.txt")));
        assertEquals("deep", FileUtil.readFileFirstLine(new File(dest, "no/folder/entry.txt")));
        assertFalse(new File(root, "evil.txt").exists());
        assertTrue(UnzipUtil.containsFile(zip.getPath(), "ok/a.txt"));
        assertFalse(UnzipUtil.containsFile(zip.getPath(), "ok/b.txt"));
        // extractFile writes the entry under its bare name in the target folder, without its "ok/"
        // path.
        UnzipUtil.extractFile(zip.getPath(), "ok/a.txt", root.getPath());
        assertEquals("inside", FileUtil.readFileFirstLine(new File(root, "a.txt").getPath()));
    }

    @Test
    public void fileHelpersCopyMoveListAndDelete() throws Exception {
        File src = new File(root, "src/sub");
        src.mkdirs();
        Files.write(new File(src, "one.txt").toPath(), Arrays.asList("first", "second"));
        Files.write(new File(root, "src/two.md").toPath(), Arrays.asList("x"));
        assertTrue(FileUtil.copyFile(new File(src, "one.txt"), new File(root, "copy.txt")));
        assertEquals("first", FileUtil.readFileFirstLine(new File(root, "copy.txt")));
        // The flag turns recursion on or off: with true, sub/one.txt is found; with false nothing
        // is, since src itself holds only two.md.
        assertEquals(1, FileUtil.listFilesRegex(new File(root, "src"), Pattern.compile(".*\\.txt"), true).size());
        assertEquals(0, FileUtil.listFilesRegex(new File(root, "src"), Pattern.compile(".*\\.txt"), false).size());
        assertTrue(FileUtil.moveContents(new File(root, "src"), new File(root, "dst")));
        assertTrue(new File(root, "dst/sub/one.txt").exists());
        // After the move, dst holds sub/one.txt and two.md, and the count of 2 shows that folders
        // are not counted.
        assertEquals(2, FileUtil.listFilesRecursive(new File(root, "dst")).size());
        // deleteFiles matches file names in the folder against a regex, so "copy\..*" removes
        // copy.txt.
        assertTrue(FileUtil.deleteFiles(root.getPath(), "copy\\..*"));
        assertFalse(new File(root, "copy.txt").exists());
        assertTrue(FileUtil.deleteFolder(new File(root, "dst")));
        assertFalse(new File(root, "dst").exists());
        // Resolves a relative path against a base: "../c" from "a/b" gives "a/c", and "./z" from
        // "/x/y" gives "/x/y/z".
        assertEquals("a/c", FileUtil.absolutePath("../c", "a/b"));
        assertEquals("/x/y/z", FileUtil.absolutePath("./z", "/x/y"));
    }
}
