/*
 * Keeps bookmark lists for documents: each Bookmark marks a segment/sentence position with a color
 * index, a creation time and a text snippet, and BmList holds the bookmarks plus the document
 * paths they apply to. BmList reads and writes a line-based file made of a header with the sort
 * order, direction and default color, then "FN:" path lines, a "*" comment line, and one
 * pipe-separated line per bookmark. Every change to a list is made under one ReentrantLock, and
 * mBookmarksSaved records whether there are unsaved changes. The sort settings and the default
 * color are static and shared by all lists; compareTo reads them, so sortBookmarks sets them
 * before sorting. cleanupBookmarks separately sweeps the config directory for .bmk files whose
 * documents are gone.
 */
package com.weldabex.ttssetup.artstates;

import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.weldabex.ttssetup.AndyUtil;
import com.weldabex.ttssetup.CldWrapper;
import com.weldabex.ttssetup.Lt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

public class Bookmark implements Comparable<Bookmark> {
    public static final int BM_SORT_TIME = 0;
    public static final int BM_SORT_POS = 1;
    public static final int BM_SORT_ALPHA = 2;
    /**
     * A bit in flags, separate from the sort constants even though BM_SORT_ALPHA has the same
     * value; BM_SELECTED is bit 1.
     */
    public static final int BM_DELETED = 2;
    public static final int BM_SELECTED = 1;
    public static final int BMK_TEXT_MAX_LEN = 80;
    /**
     * Static, so one sort setting applies to every BmList; it starts at 0, which is BM_SORT_TIME.
     */
    public static int mBmSortOrder;
    public static boolean mBmSortAscending = true;
    /**
     * Color index given to new bookmarks, also used by read when a stored index is out of range.
     */
    public static int mBmColorIndex = 1;
    /**
     * The light and dark palettes both have six entries, and colorIndex is checked against the
     * light array's length.
     */
    public static int[] mBmkColorsLight = {0xffd0d0d0, 0xffff8080, 0xff80ff80, 0xffffb040, 0xffa0d0ff, 0xffff80ff};
    public static int[] mBmkColorsDark = {0xff404040, 0xff601010, 0xff005000, 0xff503000, 0xff203080, 0xff500050};

    /**
     * Segment and sentence together locate a bookmark; addBookmark and addList keep at most one
     * bookmark per pair.
     */
    public int segment = 0;
    public int sentence = 0;
    /**
     * Picks up the shared default color at construction time, so a later change to mBmColorIndex
     * doesn't recolor existing bookmarks.
     */
    public int colorIndex = mBmColorIndex;
    public long timeAdded = 0;
    public String text = "";
    public int flags = 0;

    @Override
    public int compareTo(Bookmark o) {
        // An unknown sort order leaves rv at 0, so all bookmarks compare equal and the stable
        // Collections.sort keeps their current order.
        int rv = 0;
        switch(mBmSortOrder) {
            case BM_SORT_TIME:
                if (timeAdded < o.timeAdded)
                    rv = -1;
                else if (timeAdded > o.timeAdded)
                    rv = 1;
                break;
            case BM_SORT_ALPHA:
                // String.compareTo orders by UTF-16 code unit, so upper-case text sorts before
                // lower-case.
                rv = text.compareTo(o.text);
                break;
            case BM_SORT_POS:
                // Orders by segment first and sentence second: (3,5) against (3,7) gives -1, and
                // with descending order that becomes 1.
                if (segment < o.segment)
                    rv = -1;
                else if (segment > o.segment)
                    rv = 1;
                else if (sentence < o.sentence)
                    rv = -1;
                else if (sentence > o.sentence)
                    rv = 1;
                break;
        }
        return (mBmSortAscending ? rv : -rv);
    }

    public static class BmList {
        /**
         * Paths of the documents this bookmark set belongs to; they are written as "FN:" lines.
         */
        public ArrayList<String> mBmFileNames = new ArrayList<>();
        public ArrayList<Bookmark> mBookmarks = new ArrayList<>();
        /**
         * Dirty flag: each change sets it to false, and a successful save or read sets it back to
         * true.
         */
        public boolean mBookmarksSaved = true;
        public long mBmReadTime = 0;

        public final ReentrantLock mBookmarkLock = new ReentrantLock();

        public boolean save(File cpf, String readerFileName) {
            mBookmarkLock.lock();
            // Writes to a ".new" sibling first, so a failed write leaves the existing file
            // untouched; the temporary file is deleted on error.
            File newBmFile = new File(cpf.getAbsolutePath() + ".new");
            BufferedWriter writer = null;
            try {
                // Paths under the config directory are never recorded as documents; any other path
                // is added once.
                if (readerFileName != null && ! readerFileName.startsWith(ArticleStates.getConfigPath()) && mBmFileNames.indexOf(readerFileName) < 0)
                    mBmFileNames.add(readerFileName);
                writer = new BufferedWriter(new FileWriter(newBmFile));
                // Header line beginning with "|"; read and cleanupBookmarks use that leading "|"
                // to recognise this format.
                writer.write("|" + mBmSortOrder + "|" + mBmSortAscending + "|" + mBmColorIndex + "\n");
                for(int i = 0; i < mBmFileNames.size(); i++) {
                    String fileName = mBmFileNames.get(i);
                    File f = new File(fileName);
                    if (f.exists()) {
                        writer.write("FN:" + fileName + "\n");
                    } else {
                        // Paths of documents that no longer exist are dropped from the list; i--
                        // re-checks the element that shifted into slot i.
                        mBmFileNames.remove(i);
                        i--;
                    }
                }
                writer.write("* Bookmark structure: segment|sentence|color|time_added|text...\n");
                for(Bookmark bm : mBookmarks) {
                    writer.write(bm.segment + "|" + bm.sentence + "|" + bm.colorIndex + "|" + bm.timeAdded + "|" + bm.text + "\n");
                }
                writer.flush(); writer.close(); writer = null;
                // The old file is deleted before the rename, and neither return value is checked,
                // so mBookmarksSaved becomes true even if the rename fails.
                cpf.delete();
                newBmFile.renameTo(cpf);
                mBookmarksSaved = true;
            } catch (IOException e) {
                if (writer != null)
                    try { writer.close(); } catch (Exception ignore) {}
                newBmFile.delete();
                Lt.e("Exception saving bookmarks: " + e);
                e.printStackTrace();
                return false;
            } finally {
                mBookmarkLock.unlock();
            }
            return true;
        }

        public boolean read(File cpf, String readerFileName) {
            mBookmarkLock.lock();
            try {
                // The list is cleared before the existence check, so a missing file yields an
                // empty, saved list and false.
                mBookmarks.clear();
                mBmFileNames.clear();
                mBookmarksSaved = true;
                if (!cpf.exists())
                    return false;
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(cpf));
                    String line;
                    try {
                        line = reader.readLine();
                        String[] fields = ArticleStates.splitLine.split(line);
                        // Fields 1 to 3 match the order save writes them; an out-of-range sort
                        // order falls back to BM_SORT_POS and an out-of-range color to 1.
                        mBmSortOrder = AndyUtil.parseInt(fields[1]);
                        if (mBmSortOrder < 0 || mBmSortOrder > BM_SORT_ALPHA)
                            mBmSortOrder = BM_SORT_POS;
                        mBmSortAscending = Boolean.parseBoolean(fields[2]);
                        mBmColorIndex = AndyUtil.parseInt(fields[3]);
                        if (mBmColorIndex < 0 || mBmColorIndex >= mBmkColorsLight.length)
                            mBmColorIndex = 1;
                    } catch (Exception ignore) {}

                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("FN:")) {
                            String fn = line.substring(3);
                            File f = new File(fn);
                            if (f.exists()) {
                                mBmFileNames.add(fn);
                            } else {
                                // A path whose document is gone is skipped and the list is marked
                                // unsaved, so the next save rewrites the file without it.
                                mBookmarksSaved = false;
                            }
                            continue;
                        }
                        if (line.startsWith("*"))
                            continue;
                        // Expects segment|sentence|color|time|text; a short line throws, and the
                        // catch returns false with the bookmarks read so far kept.
                        String[] fields = ArticleStates.splitLine.split(line);
                        Bookmark bm = new Bookmark();
                        bm.segment = AndyUtil.parseInt(fields[0]);
                        bm.sentence = AndyUtil.parseInt(fields[1]);
                        bm.colorIndex = AndyUtil.parseInt(fields[2]);
                        if (bm.colorIndex < 0 || bm.colorIndex >= mBmkColorsLight.length)
                            bm.colorIndex = mBmColorIndex;
                        bm.timeAdded = AndyUtil.parseLong(fields[3]);
                        bm.text = fields[4];
                        mBookmarks.add(bm);
                    }
                    // The current reader's document is added like in save, and it marks the list
                    // unsaved so the path is written out later.
                    if (readerFileName != null && ! readerFileName.startsWith(ArticleStates.getConfigPath()) && mBmFileNames.indexOf(readerFileName) < 0) {
                        mBmFileNames.add(readerFileName);
                        mBookmarksSaved = false;
                    }
                    mBmReadTime = System.currentTimeMillis();
                    return true;
                } catch (Exception e) {
                    Lt.e("Error in readBookmarks(): " + e);
                    e.printStackTrace();
                    return false;
                } finally {
                    if (reader != null) {
                        try {reader.close();} catch (Exception ignore) {}
                    }
                }
            } finally {
                mBookmarkLock.unlock();
            }
        }

        /**
         * Merges another list into this one, skipping paths already present and bookmarks whose
         * segment/sentence is already taken. The Bookmark objects themselves are shared between
         * both lists, not copied.
         */
        public void addList(BmList bmList) {
            mBookmarkLock.lock();
            try {
                for(String fn : bmList.mBmFileNames) {
                    if (mBmFileNames.indexOf(fn) < 0) {
                        mBmFileNames.add(fn);
                        mBookmarksSaved = false;
                    }
                }
                for(Bookmark bb : bmList.mBookmarks) {
                    // getBookmark locks again; ReentrantLock lets the owning thread re-enter, so
                    // this does not block.
                    if (getBookmark(bb.segment, bb.sentence) == null) {
                        mBookmarks.add(bb);
                        mBookmarksSaved = false;
                    }
                }
            } finally {
                mBookmarkLock.unlock();
            }
        }

        /**
         * Returns null without changing anything when a bookmark already exists at this position;
         * otherwise it creates one with the current default color and time and returns it.
         */
        public Bookmark addBookmark(int segment, int sentence, String txt) {
            mBookmarkLock.lock();
            try {
                for (Bookmark bm : mBookmarks)
                    if (bm.segment == segment && bm.sentence == sentence)
                        return null;
                Bookmark bookmark = new Bookmark();
                bookmark.segment = segment;
                bookmark.sentence = sentence;
                bookmark.colorIndex = mBmColorIndex;
                bookmark.timeAdded = System.currentTimeMillis();
                bookmark.text = txt;
                mBookmarks.add(bookmark);
                mBookmarksSaved = false;
                return bookmark;
            } finally {
                mBookmarkLock.unlock();
            }
        }

        @Nullable
        public Bookmark getBookmark(int segment, int sentence) {
            mBookmarkLock.lock();
            try {
                for (Bookmark bookmark : mBookmarks) {
                    if (bookmark.segment == segment && bookmark.sentence == sentence)
                        return bookmark;
                }
                return null;
            } finally {
                mBookmarkLock.unlock();
            }
        }

        /**
         * Linear scan without taking the lock; it returns the first matching index, which
         * deleteBookmark accepts, or -1 if there is none.
         */
        public int getBookmarkIndex(int segment, int sentence) {
            for (int i = 0; i < mBookmarks.size(); i++) {
                Bookmark bookmark = mBookmarks.get(i);
                if (bookmark.segment == segment && bookmark.sentence == sentence)
                    return i;
            }
            return -1;
        }

        /**
         * Exact, case-sensitive match on the bookmark text; a null text returns -1.
         */
        public int findBookmarkByText(String text) {
            if (text != null) {
                for (int i = 0; i < mBookmarks.size(); i++) {
                    Bookmark bookmark = mBookmarks.get(i);
                    if (text.equals(bookmark.text))
                        return i;
                }
            }
            return -1;
        }

        public void deleteBookmark(int bookmarkIndex) {
            mBookmarkLock.lock();
            try {
                // An out-of-range index, including -1 from the lookup methods, is ignored and
                // leaves the list unchanged.
                if (bookmarkIndex >= 0 && bookmarkIndex < mBookmarks.size()) {
                    mBookmarks.remove(bookmarkIndex);
                    mBookmarksSaved = false;
                }
            } finally {
                mBookmarkLock.unlock();
            }
        }

        public void sortBookmarks(int sortOrder, boolean ascending) {
            mBookmarkLock.lock();
            try {
                // The static settings must be set before sorting because compareTo reads them;
                // this also changes the order used by every other list.
                mBmSortOrder = sortOrder;
                mBmSortAscending = ascending;
                Collections.sort(mBookmarks);
                mBookmarksSaved = false;
            } finally {
                mBookmarkLock.unlock();
            }
        }

        public void removeDeletedBookmarks() {
            mBookmarkLock.lock();
            try {
                // Removes each bookmark whose BM_DELETED bit is set, and i-- re-examines the
                // element that moved into the freed slot.
                for (int i = 0; i < mBookmarks.size(); i++) {
                    Bookmark bm = mBookmarks.get(i);
                    if ((bm.flags & Bookmark.BM_DELETED) != 0) {
                        mBookmarks.remove(i);
                        i--;
                    }
                }
            } finally {
                mBookmarkLock.unlock();
            }
        }

        @WorkerThread
        public static void cleanupBookmarks() {
            File cfd = new File(ArticleStates.getConfigPath());
            // listFiles returns null if the config directory is missing or can't be read, which
            // ends the sweep.
            File[] bmfs = cfd.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return (name.endsWith(".bmk"));
                }
            });
            if (bmfs == null)
                return;
            for(File f : bmfs) {
                // Check whether the bookmark file refers to an existing document
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new FileReader(f));
                    String line = reader.readLine();
                    boolean hasValidMarker = false;
                    File docF = null;
                    // New-format file: scans "FN:" lines until one names an existing document; the
                    // first line that is neither "FN:" nor "*" ends the scan, since bookmark lines
                    // follow the paths.
                    if (line.startsWith("|")) {
                        while ((line = reader.readLine()) != null) {
                            if (line.startsWith("*"))
                                continue;
                            if (line.startsWith("FN:")) {
                                String fn = line.substring(3);

                                docF = new File(fn);
                                // Note it doesn't check for time stamps (or xxHash), making it a "best effort"
                                if (docF.exists()) {
                                    hasValidMarker = true;
                                    break;
                                }
                                continue;
                            }
                            break;
                        }
                    } else {
                        // Old format: the first field of the first line is the document path.
                        String[] fields = ArticleStates.splitLine.split(line);
                        docF = new File(fields[0]);
                        hasValidMarker = docF.exists();
                    }
                    reader.close();
                    reader = null;

                    if (! hasValidMarker) {
                        // If older than a week, and file doesn't exist, delete it
                        if (System.currentTimeMillis() - f.lastModified() > 1000L*60L*60*24*7) {
                            f.delete();
                        }
                        continue;
                    }

                    // Rename for old format bookmarks, after the document's xxHash as the reader expects
                    if (f.getName().length() > 20) {
                        String hash = CldWrapper.getFileXxHash(docF.getAbsolutePath());
                        if (hash.length() > 0) {
                            f.renameTo(new File(f.getParent() + "/" + hash + ".bmk"));
                        }
                    }
                } catch (Exception e) {
                    Lt.e("Error in readBookmarks(): " + e);
                    e.printStackTrace();
                } finally {
                    if (reader != null)
                        try{reader.close();} catch (Exception ignore) {}
                }
            }
        }
    }
} // Bookmark
