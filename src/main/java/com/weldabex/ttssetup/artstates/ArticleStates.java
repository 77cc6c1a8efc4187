/*
 * Records per-file reading state (sentence position, progress, language, encoding, origin, content
 * hash), keyed by the path relative to a default directory. It stores that state through the
 * direct database helper when one exists in this process, and through a content provider
 * otherwise. A single instance, built by getInstance from the config and default paths, holds a
 * lock that serializes the get, put and query methods. updateStatesDb reconciles the store with
 * the file system: it registers helper files from the Filters and config folders, adds or marks an
 * entry for each path named in .rlst/.elst list files, and then deletes stale, duplicate or
 * empty-file entries. Reads through get also refresh stored hashes, and they reset a state when
 * the file's content has changed, while a pipe-separated text states file can be imported into the
 * store on first start or exported from it.
 */
package com.weldabex.ttssetup.artstates;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.weldabex.ttssetup.AndyUtil;
import com.weldabex.ttssetup.CldWrapper;
import com.weldabex.ttssetup.Lt;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

// Keeps track of the states of articles and of the app's helper files (filters, lists, config files).
// The states are kept in a database; the old states file is only imported or exported.
public class ArticleStates  {
  /**
   * Progress values at or below this mark mean the file is gone. isDeleted uses <=, so any lower
   * progress also counts as deleted.
   */
  final static int FILE_DELETED_MARK = -999;
  /**
   * Stored in progress rather than as a flag bit; updateStatesDb forces each helper file it
   * registers to this value.
   */
  final static int FILE_AVAR_CTRL = -900; // used to mark files saved by avar app itself (filters, config, etc)
  /**
   * Progress value that getFilesOnAllLists gives to a listed path which is missing here but named
   * on a list tagged with another device's id.
   */
  private final static int WAIT_SYNC_MARK = -1100; // used to retrieve synced file
  /**
   * Worked: 86400 * 1000 * 7 = 604,800,000 ms, which still fits in an int before it is widened to
   * long.
   */
  public final static long TIME_KEEP_DELETED = 86400 * 1000 * 7; // keep "deleted" entries for 7 days
  public final static int FLAG_RTL_READING = 0x10000;

  /**
   * Pairs a state with the absolute file name it was found under, as returned by getStateByHash.
   */
  public static class StateItemFn {
    public String fileName;
    public StateItem si;

    public StateItemFn(String fn, StateItem si) {
      this.fileName = fn;
      this.si = si;
    }
  }

  /**
   * A one-method function type; here it is used to plug in the hash routine.
   */
  public abstract static class CallBack<TRet, TArg> {
    abstract public TRet call(TArg obj);
  }

  /**
   * Hash routine used wherever this class computes a hash to store; the four-argument getInstance
   * replaces it on the singleton.
   */
  private CallBack<String, String> mXxHash = new CallBack<String,String>() {
    public String call(String fileName) {
      return CldWrapper.getFileXxHash(fileName);
    }
  };

  /**
   * Mutable record of one file's state. The strings default to empty, and copyValues turns
   * incoming nulls into empty strings, so equals and put can call equals on them.
   */
  public static class StateItem {
    public int currSent = 0;
    public int fullCont = 0;
    public long stateModTime = 0;
    public int topSentence = -1;
    public String lang = "";
    public int totalSentences = 0;
    public long externalModTime = 0;
    public String encoding = "";
    public int currentSegment = 0;
    public int progress = -1;
    public String artOrigin = "";
    public String hash = ""; // hash of the file of the article this item refers to
    public String idStr = ""; // ID of the article converted to a string
    public Object tmpExtra = null; // placeholder for the apps to pass their own info associated with the running progress

    /**
     * An explicit progress of 0 or more wins; negative marks such as the deleted mark fall through
     * to a value derived from the sentence position and rounded half up. Example: currSent 37 of
     * totalSentences 120 gives 30.83 + 0.5 = 31.33, which truncates to 31. totalSentences 0 gives
     * 0.
     */
    public int getProgress() {
      if (progress > -1) return progress;
      return totalSentences == 0 ? 0 : (int) ((currSent * 100.0) / totalSentences + 0.5);
    }

    /**
     * Copies field by field; null strings in the source become empty strings.
     */
    public void copyValues(StateItem si) {
      currSent = si.currSent;
      fullCont = si.fullCont;
      stateModTime = si.stateModTime;
      topSentence = si.topSentence;
      lang = (si.lang == null) ? "" : si.lang;
      totalSentences = si.totalSentences;
      externalModTime = si.externalModTime;
      encoding = (si.encoding == null) ? "" : si.encoding;
      currentSegment = si.currentSegment;
      progress = si.progress;
      artOrigin = (si.artOrigin == null) ? "" : si.artOrigin;
      hash = (si.hash == null) ? "" : si.hash;
      idStr = (si.idStr == null) ? "" : si.idStr;
    }

    public boolean isDeleted() {
      return progress <= FILE_DELETED_MARK;
    }

    public boolean isAvarCtrlFile() {
      return progress == FILE_AVAR_CTRL;
    }

    public boolean isWaitingSync() {
      return progress == WAIT_SYNC_MARK;
    }

    public void markDeleted() {
      progress = FILE_DELETED_MARK;
    }

    /**
     * Returns true only for a deleted entry whose stateModTime lies more than TIME_KEEP_DELETED in
     * the past; entries that are not deleted return false at once. The default-path prefix is
     * stripped from fileName through the static getInstance, so the singleton must already exist.
     */
    public boolean isOld(String fileName) {
      if(!isDeleted())
        return false; // delete only files marked for deletion
      String prefix = ArticleStates.getInstance().getDefaultPath();
      if (fileName.startsWith(prefix))
        fileName = fileName.substring(prefix.length());
      if (!isDeleted() && (fileName.startsWith("Filters/") || fileName.startsWith(".config/")))
        return false;
      // Example: an entry marked deleted 8 days ago gives about 691,200,000 ms, which exceeds
      // 604,800,000, so it counts as old.
      long now = System.currentTimeMillis();
      return (((now -stateModTime) > TIME_KEEP_DELETED));
    }

    /**
     * Backdates stateModTime by twice the keep period, 14 days, so isOld returns true once the
     * entry is also marked deleted. A zero time is first set to now so that the result is a real
     * timestamp.
     */
    public void makeOld() {
      if (stateModTime == 0)
        stateModTime = System.currentTimeMillis();
      stateModTime -= (TIME_KEEP_DELETED * 2);
    }

    // Compares global progress of two states.
    public static int compGlobalProgress(StateItem si1, StateItem si2) {
        // Orders by segment first, then by current sentence, then by top sentence; for example,
        // segment 2 sentence 5 ranks above segment 1 sentence 900. It returns 0 only when all
        // three match.
        if (si1.currentSegment < si2.currentSegment)
          return -1;
        if (si1.currentSegment > si2.currentSegment)
          return 1;
        if (si1.currSent < si2.currSent)
          return -1;
        if (si1.currSent > si2.currSent)
          return 1;
        if (si1.topSentence < si2.topSentence)
          return -1;
        if (si1.topSentence > si2.topSentence)
          return 1;
      return 0;
    }

    /**
     * Overloads Object.equals instead of overriding it, so collections and equals(Object) calls do
     * not reach it. It calls equals on this object's strings, so those must be non-null, while si
     * may be null.
     */
    public boolean equals(StateItem si) {
      return si != null &&
        this.currSent == si.currSent &&
        this.fullCont == si.fullCont &&
        this.stateModTime == si.stateModTime &&
        this.topSentence == si.topSentence &&
        this.lang.equals(si.lang) &&
        this.totalSentences == si.totalSentences &&
        this.externalModTime == si.externalModTime &&
        this.encoding.equals(si.encoding) &&
        this.currentSegment == si.currentSegment &&
        this.progress == si.progress &&
        this.artOrigin.equals(si.artOrigin) &&
        this.hash.equals(si.hash) &&
        this.idStr.equals(si.idStr);
    }
  }

  /**
   * The constructor itself assigns this field, so the newest instance replaces the earlier one for
   * every static accessor.
   */
  private static ArticleStates aSingleton;
  private Context mContext;
  /**
   * Fixed at construction as configPath + "/ArtStates.cfg". Import renames this file to .bak after
   * reading it; export writes a .new file and then renames it over this one.
   */
  private final String mStatesFileName;
  private String mConfigPath;
  /**
   * Always ends with '/'. It is stripped from absolute paths to form the relative keys stored in
   * the database.
   */
  private String mDefaultPath;
  /**
   * Reentrant, because the many-argument put calls get and put(String, StateItem) while it already
   * holds the lock.
   */
  private final ReentrantLock mLock = new ReentrantLock();
  public final static String PREV_DEFAULT_PATH = "PrevDefaultPath";

  /**
   * Normalizes the default path, then publishes itself as the singleton before the import check,
   * because importStatesToDb reaches stringToItem, which calls getInstance().
   */
  private ArticleStates(Context context, String configPath, String path) {
    mContext = context.getApplicationContext();
    mStatesFileName = configPath + "/ArtStates.cfg";
    mConfigPath = configPath;
    mDefaultPath = path;
    if(!mDefaultPath.endsWith("/"))
      mDefaultPath += "/";
    aSingleton = this;
    // Import runs only under the package name checked here, and only when the old states file
    // still exists and the table is empty. This check calls the direct helper; any exception is
    // logged and swallowed.
    if ("com.weldabex.avar".equals(mContext.getPackageName())) {
      try {
        // On the main thread the import is moved to a background task so that file and database
        // work stay off the UI thread; on other threads it runs inline.
        boolean onUiThread = (Looper.getMainLooper().getThread() == Thread.currentThread());
        File f = new File(getStatesFileName());
        if (f.exists() && DBHelper.getInstance().numberOfRows() == 0) {
          if (onUiThread) {
            AndyUtil.bgTask("ArticleStates.saveInBg", null,
                    false, null, null, new AndyUtil.OpCallback<Boolean>() {

                      @Override
                      public Boolean runInBg() {
                        importStatesToDb();
                        return false;
                      }
                    }).execute();
          } else
            importStatesToDb();
        }
      } catch (Exception e) {
        Lt.d("Exception in onCreate(): " + e.getMessage());
        e.printStackTrace();
      }
    }
  }

  // Get a singleton instance of ArticleStates. If the singleton was created with the same PATH,
  // it just returns it. If the PATH is different, it creates a new instance and returns it.
  public static ArticleStates getInstance(Context context, String configPath, String path) {
    // startsWith tolerates a missing trailing '/': a path of /data/Art matches a stored
    // /data/Art/. Any shorter prefix of the stored path also matches and reuses the current
    // instance.
    if(aSingleton == null || (!aSingleton.mDefaultPath.startsWith(path))) // Make it "startsWith" so we handle the issue of trailing "/" here
      new ArticleStates(context, configPath, path);
    return aSingleton;
  }

  /**
   * Applies the same reuse rule as above, then installs the given hash routine on the singleton in
   * place of any earlier one.
   */
  public static ArticleStates getInstance(Context context, String configPath, String path, CallBack<String, String> xxHashCallBack) {
    if(aSingleton == null || (!aSingleton.mDefaultPath.startsWith(path)))
      new ArticleStates(context, configPath, path);
    aSingleton.mXxHash = xxHashCallBack;
    return aSingleton;
  }

  /**
   * Returns null until one of the other overloads has run; the static path getters and
   * StateItem.isOld depend on it.
   */
  public static ArticleStates getInstance() {
    return aSingleton;
  }

  public static String getDefaultPath() {
    return getInstance().mDefaultPath;
  }

  public static String getConfigPath() {
    return getInstance().mConfigPath;
  }

  /**
   * Splits state lines on '|'. It is used with limit -1 so that trailing empty fields are kept.
   */
  public static final Pattern splitLine = Pattern.compile("\\|", 0);

  public StateItem getNewItem() {
    return new StateItem();
  }

  /**
   * Three passes run in order: register helper files (skipped when noScan), make sure each listed
   * path has an entry, then sweep the table for entries to drop. Deletions are gathered in toDel
   * and applied only after the cursor is closed.
   */
  public synchronized void updateStatesDb(boolean noScan, boolean fullFileScan) {
    // has full paths: filters and internal support files
    if (!noScan) {
      final ArrayList<String> helperFiles = new ArrayList<>();
      File f = new File(aSingleton.mDefaultPath + "Filters");
      // listFiles is used only for its callback: accept stores matching absolute paths and returns
      // false, so the returned array stays empty. A missing folder produces no callbacks.
      f.listFiles(new FileFilter() {
        final Pattern filtPattern = Pattern.compile(".*\\.json$", Pattern.CASE_INSENSITIVE);

        @Override
        public boolean accept(File file) {
          String p = file.getAbsolutePath();
          if (filtPattern.matcher(p).matches())
            helperFiles.add(p);
          return false;
        }
      });

      f = new File(aSingleton.mConfigPath);
      f.listFiles(new FileFilter() {
        // Matches list, bookmark and sound files, plus abbrev- and replace- text files with
        // exactly three characters after the dash.
        final Pattern hlpFiles = Pattern.compile(".+/(.+\\.(rlst|elst|bmk)|abbrev-...\\.txt|replace-...\\.txt|ArticleEnd.wav)$", Pattern.CASE_INSENSITIVE);

        @Override
        public boolean accept(File file) {
          String p = file.getAbsolutePath();
          if (hlpFiles.matcher(p).matches())
            helperFiles.add(p);
          return false;
        }
      });

      // Rehashes an existing helper entry when it is not yet marked as a helper, when it has no
      // hash, or when its stored time is not newer than the file. Because the test uses <=, an
      // unchanged file with equal times is rehashed on every scan.
      for (String path : helperFiles) {
        ArticleStates.StateItem si = get(path);
        File fh = new File(path);
        if (si == null) {
          si = new ArticleStates.StateItem();
          si.stateModTime = fh.lastModified(); // initial modified time of the file
          si.externalModTime = si.stateModTime;
          si.hash = mXxHash.call(path);
        } else if (si.stateModTime <= fh.lastModified() || "".equals(si.hash) || (si.progress != ArticleStates.FILE_AVAR_CTRL)) {
          String hh = mXxHash.call(path);
          si.stateModTime = fh.lastModified(); // initial modified time of the file
          si.externalModTime = si.stateModTime;
          si.hash = hh;
        }
        // Each helper file ends up with the helper mark, whatever its previous progress was.
        si.progress = ArticleStates.FILE_AVAR_CTRL;
        // List files are tagged with this device's id unless they already carry some device id;
        // getFilesOnAllLists reads that tag to recognize lists from other devices.
        if ((path.endsWith(".rlst") || path.endsWith(".elst")) && !si.artOrigin.startsWith("DevId:"))
          si.artOrigin = "DevId:" + SyncSupport.getDeviceId();

        // Cuts the prefix by length only, so path must start with mDefaultPath for the key to come
        // out relative.
        String relPath = path.substring(mDefaultPath.length()); // relative PATH for cursor maintenance
        put(relPath, si);
      }
    }
    // all entries in all lists, including internal support files, and sync extras
    ArrayList<String> fNames = getFilesOnAllLists(true);
    // For each listed path: a missing file with no entry gets a fresh deleted entry, and a missing
    // file with a live entry is marked deleted with a fresh time. An existing file with no entry
    // gets a blank entry. Existing files that already have an entry are left for get and put to
    // refresh.
    for (String f1 : fNames) {
      File fil = new File(f1);
      StateItem si = getSimple(f1);
      if (!fil.exists()) {
        if (si == null) {
          si = new ArticleStates.StateItem();
          si.stateModTime = System.currentTimeMillis();
          si.markDeleted();
          put(f1, si);
        } else if (si.progress > ArticleStates.FILE_DELETED_MARK) {
          si.markDeleted();
          si.stateModTime = System.currentTimeMillis();  // keep the modTime fresh until the state expires in DB.
          put(f1, si);
        }
      } else if (si == null) {
        si = new ArticleStates.StateItem();
        si.stateModTime = System.currentTimeMillis();
        put(f1, si);
      }
    }

    // remove old entries and duplicates
    String prevPath = AndyUtil.getPrefs().getString(PREV_DEFAULT_PATH, null);
    // A changed default path turns each missing file below into an immediate delete instead of a
    // deleted mark. The first run ever has no stored path and counts as unchanged.
    boolean pathChanged = (prevPath != null && !mDefaultPath.equals(prevPath));
    // The new path is saved before the sweep, so only this one scan sees pathChanged as true.
    AndyUtil.getPrefs().edit().putString(PREV_DEFAULT_PATH, mDefaultPath).apply();

    Cursor c = null;
    ArrayList<String> toDel = new ArrayList<>();
    try {
      // Only columns 0, 2 and 3 are read: fileName, progress and stateModTime.
      c = getCursorForColumns("fileName", "md5", "progress", "stateModTime", "md5");
      if (c != null && c.moveToFirst()) {
        long now = System.currentTimeMillis();
        do {
          String k = c.getString(0);
          // Keys that still carry the absolute default path, or the device sync marker, are
          // dropped as duplicates of relative keys.
          if (k.startsWith(mDefaultPath) || k.startsWith(SyncSupport.DEV_EXT_SYNC_PATH)) {
            toDel.add(k);
          } else {
            int progress = c.getInt(2);
            // A full scan drops each deleted entry at once, without waiting for the keep period.
            if (fullFileScan && progress <= FILE_DELETED_MARK) {
              toDel.add(k);
            } else {
              long t = c.getLong(3);
              // Relative keys resolve against the default path; absolute keys are used as they
              // are.
              File f = new File(k.startsWith("/") ? k : mDefaultPath + k);
              if (!f.exists()) {
                // For a missing file, the entry is dropped right after a path change. Otherwise a
                // live entry is marked deleted in place, and an already deleted entry is dropped
                // only when noScan is set and it is older than TIME_KEEP_DELETED.
                if (pathChanged) { // first scan after path change
                  toDel.add(k);
                } else if (progress > ArticleStates.FILE_DELETED_MARK) {
                  ContentValues cv = new ContentValues();
                  cv.put("progress", ArticleStates.FILE_DELETED_MARK);
                  cv.put("stateModTime", System.currentTimeMillis());

                  if (DBHelper.getInstance() != null) { // If the app is running DB instance is available
                    DBHelper.getInstance().update(cv, "fileName=? ", new String[]{k});
                  } else {
                    mContext.getContentResolver().update(StatesContentProvider.CONTENT_URI, cv, "fileName=? ", new String[]{k});
                  }
                } else if (noScan && (now - t) > TIME_KEEP_DELETED) {
                  toDel.add(k);
                }
              } else if (progress <= ArticleStates.FILE_DELETED_MARK || f.length() == 0) {
                // For an existing file whose entry is marked deleted, or for a zero-length file,
                // the entry goes; a zero-length file is also deleted from disk.
                toDel.add(k);
                if (f.length() == 0)  // empty files are removed too
                  f.delete();
              }
            }
          }
        } while (c.moveToNext());
      }
    } finally {
      if (c != null)
        c.close();
    }
    // Uses the direct helper when present, otherwise the content provider; both delete by exact
    // fileName.
    if (DBHelper.getInstance() != null) { // If the app is running DB instance is available
      for (String k : toDel) {
        DBHelper.getInstance().deleteState(k);
      }
    } else {
      ContentResolver cResolver = mContext.getContentResolver();
      for (String k : toDel) {
        cResolver.delete(StatesContentProvider.CONTENT_URI, "fileName=? ", new String[]{k});
      }
    }
  }

  /**
   * Accepts absolute or relative names, but deletes only the relative key, so an entry stored
   * under the absolute path stays.
   */
  public void deleteState(String filename) {
    if (filename.startsWith(mDefaultPath))
      filename = filename.substring(mDefaultPath.length());
    if (DBHelper.getInstance() != null) { // If the app is running DB instance is available
      DBHelper.getInstance().deleteState(filename);
    } else {
      ContentResolver cResolver = mContext.getContentResolver();
      cResolver.delete(StatesContentProvider.CONTENT_URI, "fileName=? ", new String[]{filename});
    }
  }

  /**
   * A single lookup by relative key, with no fallback to the full name and no hash refresh, unlike
   * get. updateStatesDb uses it, so the listed-path pass computes no hashes.
   */
  private StateItem getSimple(String filename) {
    // The lock is taken before the try, so the finally releases it on every path, including the
    // early return through the helper.
    mLock.lock();
    if (filename.startsWith(mDefaultPath))
      filename = filename.substring(mDefaultPath.length());
    Cursor c = null;
    try {
      if (DBHelper.getInstance() != null) { // If the app is running DB instance is available
        return DBHelper.getInstance().getState(filename);
      }

      ContentResolver cResolver = mContext.getContentResolver();
      String[] selectionArgs = {filename};
      c = cResolver.query(StatesContentProvider.CONTENT_URI, DBHelper.mColumnsAvailable,
              "fileName=?", selectionArgs, null);
      if (c == null)
        return null;
      if (!c.moveToFirst())
        return null;
      return DBHelper.getStateFromCursor(c);
    } finally {
      if (c != null)
        c.close();
      mLock.unlock();
    }
  }

  /**
   * Looks the entry up by relative key, then by the name as given, then brings its hash up to date
   * for existing files outside the config folder that are not .json. A hash that is empty or
   * longer than 16 characters is replaced. A file newer than externalModTime is rehashed, and if
   * its content differs its state is reset to a blank item that carries only the new hash.
   */
  public StateItem get(String fileName) {
    if (fileName == null)
      return null;
    mLock.lock();
    Cursor c = null;
    try {
      String relPath = fileName.startsWith(mDefaultPath) ? fileName.substring(mDefaultPath.length()) : fileName;
      StateItem si = null;
      if (DBHelper.getInstance() != null) { // If the app is running DB instance is available
        if ((si = DBHelper.getInstance().getState(relPath)) == null)
          si = DBHelper.getInstance().getState(fileName);
      } else {
        ContentResolver cResolver = mContext.getContentResolver();
        String[] selectionArgs = {relPath};
        c = cResolver.query(StatesContentProvider.CONTENT_URI, DBHelper.mColumnsAvailable, "fileName=?", selectionArgs, null);
        if (c == null) {
            return null;
        }
        if (!c.moveToFirst()) {
          c.close();
          selectionArgs[0] = fileName; // required for compatibility with the older versions where the fileName included full PATH
            c = cResolver.query(StatesContentProvider.CONTENT_URI, DBHelper.mColumnsAvailable, "fileName=?", selectionArgs, null);
            if (c == null || !c.moveToFirst())
                return null;
        }
        si = DBHelper.getStateFromCursor(c);
        c.close();
        c = null;
      }

      // Treat all different situations of empty working fileHash and make sure that the data are in DB
      // as it was calculated now.
      if (si != null) {
        File fh = new File(fileName);
        // Config files and .json filters are skipped here; updateStatesDb hashes those itself.
        if (fh.exists() && !fileName.startsWith(mConfigPath) && !fileName.endsWith(".json")) {
          String oldHash = null;
          boolean upd = false;
          int n = si.hash.length();
          // Example: a 32-character hex hash gives n = 32 > 16, so it is swapped for the routine's
          // result, and the bookmark file named after the old hash is renamed to the new one. An
          // empty hash (n = 0) is simply filled in.
          if (n > 16 || n == 0) { // empty or long (MD5) hash: replace it with the xxHash
            oldHash = si.hash;
            si.hash = mXxHash.call(fileName);
            if (n > 16) {
              File hf = new File(mConfigPath + "/" + oldHash + ".bmk");
              File nhf = new File(mConfigPath + "/" + si.hash + ".bmk");
              hf.renameTo(nhf);
              hf = new File(mConfigPath + "/tmpEpub/" + oldHash + ".epub"); // remove dirty temp epub file
              hf.delete();
            }
            put(relPath, si);
          }
          if ((si.externalModTime < fh.lastModified())) {
            // After a long hash has been swapped, the old value is compared with an MD5 of the
            // file; a mismatch means the content changed, so the state is reset. upd stays false
            // either way.
            if (oldHash != null) {
              String h = CldWrapper.getFileMd5Hex(fileName);
              if (!h.equals(oldHash)) {
                si = getNewItem();
                si.hash = mXxHash.call(fileName);
                put(relPath, si);
              }
              upd = false; // will not update modTime
            } else if (n > 0) { // file changed on disk: check its hash
              // An equal hash means only the timestamp moved, so upd just refreshes
              // externalModTime. A different hash resets the state and records the new file time.
              String fileHash = mXxHash.call(fileName);
              if (fileHash.equals(si.hash))
                upd = true;
              else {
                si = getNewItem();
                si.hash = fileHash;
                si.externalModTime = fh.lastModified();
                put(relPath, si);
              }
            }
          }
          // Also fills in a zero externalModTime. The new time is written back here only through
          // the direct helper.
          if (upd || si.externalModTime == 0) {
            si.externalModTime = fh.lastModified();
            if (DBHelper.getInstance() != null) { // If the app is running DB instance is available
              ContentValues cv = new ContentValues();
              cv.put("externalModTime", si.externalModTime);
              DBHelper.getInstance().update(cv, "fileName=? ", new String[]{relPath});
            }
          }
        }
      }
      return si;
    } finally {
      if (c != null)
        c.close();
      mLock.unlock();
    }
  }

  /**
   * Returns the first row whose md5 column equals hash, as an absolute file name plus its state,
   * or null when nothing matches. With skipConfig, rows under the config folder are passed over.
   */
  public StateItemFn getStateByHash(String hash, boolean skipConfig) {
    mLock.lock();
    Cursor c = null;
    try {
      String[] selArgs = {hash};
      if (DBHelper.getInstance() == null) {
        ContentResolver cResolver = mContext.getContentResolver();
        c = cResolver.query(StatesContentProvider.CONTENT_URI, DBHelper.mColumnsAvailable, "md5=?", selArgs, null);
      } else {
        c = DBHelper.getInstance().query(DBHelper.mColumnsAvailable, "md5=?", selArgs, null);
      }
      if (c == null)
        return null;
      if (c.moveToFirst()) { // get what's available...
        do {
          String fn = c.getString(c.getColumnIndex("fileName"));
          if (!fn.startsWith("/"))
            fn = mDefaultPath + fn;
          if (skipConfig && fn.startsWith(mConfigPath))
            continue;
          return new StateItemFn(fn, DBHelper.getStateFromCursor(c));
        } while (c.moveToNext());
      }
      return null;
    } finally {
      if (c != null)
        c.close();
      mLock.unlock();
    }
  }

  /**
   * Writes an entry by its relative key. Through the provider it tries an update first and inserts
   * a row only when no row matched; otherwise it calls the helper's putState.
   */
  public void put(String fileName, StateItem si) {
    mLock.lock();
    String relPath = fileName.startsWith(mDefaultPath) ? fileName.substring(mDefaultPath.length()) : fileName;
    try {
      if (DBHelper.getInstance() == null) {
        ContentValues cv = DBHelper.contentValuesFromState(relPath, si);
        ContentResolver cResolver = mContext.getContentResolver();
        long rows = cResolver.update(StatesContentProvider.CONTENT_URI, cv, "fileName = ? ", new String[]{relPath});
        if (rows < 1) {
          cResolver.insert(StatesContentProvider.CONTENT_URI, cv);
        }
      } else {
        DBHelper.getInstance().putState(relPath, si);
      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Stores a reading position, but only for a file that exists. A missing or deleted entry is
   * replaced by a blank one, and a missing hash or a file modified since externalModTime is
   * rehashed. When nothing differs from the stored values only stateModTime is bumped; otherwise
   * every field is overwritten and saved.
   */
  public void put(String fileName, int currSent, int fullCont, int topSentence, String lang, int totalSentences, String encoding,
                  int currentSegment, int progress, String artOrigin, String idStr) {
    if (fileName == null)
      return;
    mLock.lock();
    try {
      String relPath = fileName;
      File f = new File(fileName);
      if (!f.exists())
        return;
      if (fileName.startsWith(mDefaultPath)) {
        relPath = fileName.substring(mDefaultPath.length());
      }
      // get runs its own hash refresh here; the lock is reentrant, so the nested call does not
      // block.
      ArticleStates.StateItem si = get(relPath);
      boolean changed = false;
      if (si == null || si.progress <= ArticleStates.FILE_DELETED_MARK) {
        si = new ArticleStates.StateItem();
        changed = true;
      }
      if (lang == null)
        lang = "";
      if (encoding == null)
        encoding = "";
      if (si.lang == null)
        si.lang = "";
      if (si.encoding == null)
        si.encoding = "";
      if (artOrigin == null)
        artOrigin = "";
      if (idStr == null)
        idStr = "";
      // The externalModTime > 0 test keeps a brand-new entry from counting as modified; such an
      // entry is rehashed anyway because its hash is empty.
      if (si.hash == null || "".equals(si.hash) || ((si.externalModTime > 0 && si.externalModTime < f.lastModified()))) {
        si.hash = mXxHash.call(fileName);
        changed = true;
      }

      // Compares each argument and the file time with the stored item; any single difference
      // writes the whole record.
      if (!changed) {
        changed = (si.externalModTime != f.lastModified() || si.currSent != currSent ||
                si.fullCont != fullCont || si.topSentence != topSentence ||
                !si.lang.equals(lang) || si.totalSentences != totalSentences ||
                !si.encoding.equals(encoding) || si.currentSegment != currentSegment ||
                si.progress != progress || !si.artOrigin.equals(artOrigin) || !si.idStr.equals(idStr));
      }
      if (changed) {
        si.externalModTime = f.lastModified();
        si.currSent = currSent;
        si.fullCont = fullCont;
        // stateModTime records when the state was last written, not the file's time.
        si.stateModTime = System.currentTimeMillis();
        si.topSentence = topSentence;
        si.lang = lang;
        si.totalSentences = totalSentences;
        si.encoding = encoding;
        si.currentSegment = currentSegment;
        si.progress = progress;
        si.artOrigin = artOrigin;
        si.idStr = idStr;
        put(relPath, si);
      } else
        updateModTime(f.getAbsolutePath(), System.currentTimeMillis());
    } finally {
      mLock.unlock();
    }
  }

  public void closeDb() {
    if (DBHelper.getInstance() != null) // If the app is running DB instance is available
      DBHelper.getInstance().close();
  }

  /**
   * Sets only stateModTime on an existing file's entry. A missing file changes nothing, and
   * neither does a key with no row.
   */
  public void updateModTime(String fileName, long modTime) {
    if (fileName == null || !(new File(fileName)).exists()) {
      return;
    }
    mLock.lock();
    if (fileName.startsWith(mDefaultPath)) {
      fileName = fileName.substring(mDefaultPath.length());
    }
    String relPath = fileName;
    try {
      ContentValues cv = new ContentValues();
      cv.put("stateModTime", modTime);
      if (DBHelper.getInstance() == null) {
        mContext.getContentResolver().update(StatesContentProvider.CONTENT_URI, cv, "fileName=? ", new String[]{relPath});
      } else {
        DBHelper.getInstance().update(cv, "fileName=? ", new String[]{relPath});
      }
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Works only where the direct database helper is present and throws otherwise. A relative result
   * is made absolute.
   */
  public String findLatest() {
    if (DBHelper.getInstance() == null) {
      Lt.e("Error: Function only available in database hosting app.");
      throw new RuntimeException("Function only available in database hosting app.");
    }
    mLock.lock();
    try {
      String f = DBHelper.getInstance().findLatest();
      if (f != null && !f.startsWith("/"))
        f = mDefaultPath + f;
      return f;
    } finally {
      mLock.unlock();
    }
  }

  /**
   * Same contract as findLatest, but looks the entry up by idStr.
   */
  public String findByIdStr(String idStr) {
    if (DBHelper.getInstance() == null) {
      throw new RuntimeException("Function only available in database hosting app.");
    }
    mLock.lock();
    try {
      String f = DBHelper.getInstance().findByIdStr(idStr);
      if (f != null && !f.startsWith("/"))
        f = mDefaultPath + f;
      return f;
    } finally {
      mLock.unlock();
    }
  }

  public String getStatesFileName() {
    return mStatesFileName;
  }

  Context getContext() {
    return mContext;
  }

  /**
   * Maps the part of artOrigin after the prefix to the absolute file name, for entries whose
   * origin starts with origin plus ':'. Example: origin "Feed" becomes the pattern "Feed:%", and
   * artOrigin "Feed:123" yields key "123". Missing files are left out unless includeDeleted is
   * set, and for duplicate ids the last row read wins.
   */
  public HashMap<String, String> getArticlesByOrigin(String origin, boolean includeDeleted) {
    Cursor c = null;
    mLock.lock();
    try {
      if (!origin.endsWith(":"))
        origin += ":";
      String query = "artOrigin LIKE ?";
      String[] queryArgs = {origin + "%"};
      HashMap<String, String> result = new HashMap<>();
      if (DBHelper.getInstance() != null) {
        c = DBHelper.getInstance().query(new String[]{"fileName", "artOrigin"},
                query, queryArgs, null);
      } else {
        c = mContext.getContentResolver().query(StatesContentProvider.CONTENT_URI,
                new String[]{"fileName", "artOrigin"}, query, queryArgs, null);
      }

      if (c == null)
        return result;
      if (!c.moveToFirst())
        return result;
      do {
        String fn = c.getString(0);
        if (!fn.startsWith("/"))
          fn = mDefaultPath + fn;
        String art = c.getString(1);
        if (includeDeleted || (new File(fn)).exists())
          result.put(art.substring(origin.length()), fn);
      } while (c.moveToNext());
      return result;
    } finally {
      if (c != null)
        c.close();
      mLock.unlock();
    }
  }

  @NonNull
  public static ArrayList<String> getFilesOnAllLists() {
    return getFilesOnAllLists(false);
  }

  @NonNull
  public static ArrayList<String> getFilesOnAllLists(boolean withEbooks) {
    ArrayList<String> allFiles = new ArrayList<>();
    final Pattern tabPat = Pattern.compile("\\t", 0);
    File dir = new File(getInstance().mConfigPath);
    File[] files = dir.listFiles(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String name) {
        return (name.matches(".*\\.rlst$") || (withEbooks && name.matches(".*\\.elst$")));
      }
    });
    if (files == null)
      return allFiles;
    BufferedReader lr = null;
    long now = System.currentTimeMillis();
    for (File f : files) {
      // Prepare old support files for synchronization.
      try {
        if(!f.exists())
          continue;
        boolean recent = ((now - f.lastModified()) < TIME_KEEP_DELETED);
        StateItem si = getInstance().get(f.getAbsolutePath());
        String devId = null;
        // A list tagged with another device's id came from sync; its missing paths get a wait-sync
        // entry instead of being returned.
        if (si != null && si.artOrigin.startsWith("DevId:")) {
          devId = si.artOrigin.substring("DevId:".length());
          if (devId.equals(SyncSupport.getDeviceId()))
            devId = null; // a revived old file for the same device id - no WfS
        }
        FileInputStream fis = new FileInputStream(f);
        lr = new BufferedReader(new InputStreamReader(fis));
        String s = lr.readLine(); // Ignore the first line
        while ((s = lr.readLine()) != null) {
            String p = s.trim();
          if("".equals(p))
            continue;
          p = tabPat.split(p, -1)[0];
          if (p.startsWith(SyncSupport.DEV_EXT_SYNC_PATH)) { // This is not a real file name but a device ext path mark
            p = p.substring(SyncSupport.DEV_EXT_SYNC_PATH.length());
          } else if (!p.startsWith("/")) { // relative to the default path
            p = getInstance().mDefaultPath + p;
          }

          File fil = new File(p);
          // Example: for a list file modified 2 days ago, missing entries still pass; at 8 days
          // only existing files pass.
          if (recent || fil.exists()) {
            // Only a path with no entry at all gets the wait-sync item; a missing path that
            // already has an entry falls through and is returned.
            if (!fil.exists() && devId != null && getInstance().get(p) == null) {
              StateItem wfsItem = new StateItem();
              wfsItem.stateModTime = f.lastModified();
              wfsItem.progress = ArticleStates.WAIT_SYNC_MARK;
              wfsItem.artOrigin = "DevId:" + devId;
              getInstance().put(p, wfsItem);
              Lt.d("Add WfS state: ", p);
              continue;
            }
            allFiles.add(p);
          }
        }
        // After this pass the list is retagged with this device's id, so its missing paths are not
        // turned into wait-sync items again.
        if (devId != null) {
          si.artOrigin = "DevId:" + SyncSupport.getDeviceId();
          getInstance().put(f.getAbsolutePath(), si);
        }
      } catch (Exception e) {
        allFiles.clear();
        Lt.df("Error reading list file: " + e);
        e.printStackTrace();
      } finally {
        if (lr != null)
          try {
            lr.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
      }
    }
    return allFiles;
  }

  /**
   * Returns the ids of entries with progress exactly 100 whose artOrigin starts with the prefix
   * below, with that prefix cut off.
   */
  public ArrayList<String> getFinishedPocketArticleIds() {
    Cursor c = null;
    mLock.lock();
    try {
      ArrayList<String> ids = new ArrayList<>();
      String query = "artOrigin LIKE ? AND progress=100";
      String pocStr = "Pocket:";
      String[] queryArgs = {pocStr + "%"};

      if (DBHelper.getInstance() != null) {
        c = DBHelper.getInstance().query(new String[]{"artOrigin"}, query, queryArgs, null);
      } else {
        c = mContext.getContentResolver().query(StatesContentProvider.CONTENT_URI, new String[]{"artOrigin"}, query, queryArgs, null);
      }

      if (c == null)
        return ids;
      if (!c.moveToFirst())
        return ids;
      do {
        String art = c.getString(0);
        String id = art.substring(pocStr.length());
        ids.add(id);
      } while (c.moveToNext());
      return ids;
    } finally {
      if (c != null)
        c.close();
      mLock.unlock();
    }
  }

  /**
   * Returns a whole-table cursor over the given columns, which the caller must close. Through the
   * provider, the columns are first passed to checkColumns.
   */
  public Cursor getCursorForColumns(String... columns) {
    if (DBHelper.getInstance() != null) {
      return DBHelper.getInstance().getCursorForColumns(columns);
    }
    // If it's another app hosts the DB, access is only allowed via the content provider
    StatesContentProvider.checkColumns(columns);
    return mContext.getContentResolver().query(StatesContentProvider.CONTENT_URI, columns, null, null, null);
  }

  /**
   * Writes each stored state to the text states file. The rows go to a .new file, which replaces
   * the old file only after a complete write; on an exception the partial file is removed and the
   * previous file stays. Returns false for an empty table or on error.
   */
  @SuppressWarnings("unused")
  public boolean exportStatesFromDb() {
    Cursor c = null;
    mLock.lock();
    File f = null;
    BufferedWriter writer = null;
    try {
      f = new File(mStatesFileName + ".new");

      if (DBHelper.getInstance() != null) {
        c = DBHelper.getInstance().getAllStatesCursor();
      } else {
        c = mContext.getContentResolver().query(StatesContentProvider.CONTENT_URI, DBHelper.mColumnsAvailable, null, null, null);
      }
      if (c == null || !c.moveToFirst())
        return false;
      writer = new BufferedWriter(new FileWriter(f));
      // Header lines start with '*', which the readers skip. The field order matches itemToString
      // and stringToItem.
      writer.write("* Structure: fileName|currSent|fullCont|modTime|topSentence|lang|totalSentences|fileModTime|encoding|currentSegment|progress|artOrigin|hash|idStr\n");
      writer.write("* DefPath: " + mDefaultPath + "\n");
      while (!c.isAfterLast()) {
        String fn = c.getString(c.getColumnIndex("fileName"));
        StateItem si = DBHelper.getStateFromCursor(c);
        writer.write(itemToString(fn, si));
        c.moveToNext();
      }
      writer.flush();
      writer.close();
      writer = null;

      File fState = new File(mStatesFileName);
      // The old file is deleted before the rename, since File.renameTo can fail when the target
      // exists.
      fState.delete();
      f.renameTo(fState);
      return true;
    } catch (Exception e) {
      if (f != null)
        f.delete();
    } finally {
      if (writer != null)
        try {
          writer.close();
        } catch (Exception e) {/* eat it */}
      if (c != null)
        c.close();
      mLock.unlock();
    }
    return false;
  }

  // Return: number of entries read, -1 if error, 0 if no article states file
  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  public int importStatesToDb() {
    // Replaces the whole table with the file's contents: existing states are deleted first, then
    // each line not starting with '*' is stored under its relative key. On success the file is
    // renamed to .bak, so a second call finds no file and returns 0. A failure part way through
    // returns -1 and keeps the file.
    mLock.lock();
    BufferedReader lr = null;
    int x = 0;
    try {
      File f = new File(mStatesFileName);
      if (!f.exists())
        return 0;
      ContentResolver cResolver = mContext.getContentResolver();
      if (DBHelper.getInstance() != null) {
        DBHelper.getInstance().deleteAllStates();
      } else {
        cResolver.delete(StatesContentProvider.CONTENT_URI, null, null);
      }
      lr = new BufferedReader(new FileReader(f));
      String s;
      while ((s = lr.readLine()) != null) {
        if (s.trim().startsWith("*"))
          continue;
        // The key is everything before the first '|'. A line without one makes substring throw,
        // and the import returns -1.
        int ix = s.indexOf("|");
        String fn = s.substring(0, ix);
        if (fn.startsWith(mDefaultPath))
          fn = fn.substring(mDefaultPath.length());
        StateItem si = stringToItem(s);
        if (DBHelper.getInstance() != null) { // If the app is running DB instance is available

          DBHelper.getInstance().putState(fn, si);
        } else {
          ContentValues cv = DBHelper.contentValuesFromState(fn, si);
          cResolver.insert(StatesContentProvider.CONTENT_URI, cv);
        }
        x++;
      }
      Lt.d("importStatesToDb() saved entries: " + x);
      File fState = new File(mStatesFileName);
      File fbak = new File(mStatesFileName + ".bak");
      fState.renameTo(fbak);
      return x;
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (lr != null)
        try {
          lr.close();
        } catch (Exception e) {/* eat it */}
      mLock.unlock();
    }
    return -1;
  }

  // Read the states from the old states file.
  public static HashMap<String, StateItem> readStatesFromFile(String filePath) {
    // Unlike the import, keys are kept exactly as written, the store is untouched and the file is
    // not renamed. A read error stops reading and returns the entries parsed so far; a missing
    // file gives an empty map.
    HashMap<String, StateItem> rv = new HashMap<>();
    File f = new File(filePath);
    if (!f.exists())
      return rv;
    BufferedReader lr = null;
    try {
      lr = new BufferedReader(new FileReader(f));
      String s;
      while ((s = lr.readLine()) != null) {
        if (s.trim().startsWith("*"))
          continue;
        int ix = s.indexOf("|");
        String fn = s.substring(0, ix);
        StateItem si = stringToItem(s);
        rv.put(fn, si);
      }
    } catch (Exception e) {
    } finally {
      if (lr != null)
        try {
          lr.close();
        } catch (Exception e) {/* eat it */}
    }
    return rv;
  }

  @NonNull
  private static String itemToString(String fn, StateItem si) {
    // Builds one line in the header's field order. Strings are written raw, so field values must
    // not contain '|' or a newline.
    StringBuilder sb = new StringBuilder(fn);
    sb.append('|').append(si.currSent);
    sb.append('|').append(si.fullCont);
    sb.append('|').append(si.stateModTime);
    sb.append('|').append(si.topSentence + 1); // stored 1-based, so "not set" (-1) is written as 0
    sb.append('|').append(si.lang);
    sb.append('|').append(si.totalSentences);
    sb.append('|').append(si.externalModTime);
    sb.append('|').append((si.encoding == null) ? "" : si.encoding);
    sb.append('|').append(si.currentSegment);
    sb.append('|').append(si.progress);
    sb.append('|').append(si.artOrigin);
    sb.append('|').append(si.hash);
    sb.append('|').append(si.idStr);
    sb.append('\n');
    return sb.toString();
  }

  static private StateItem stringToItem(String s) {
    // Fields are taken by position from the split line; parts[0], the file name, is not used here.
    // fullCont also accepts the literal true as 1. A line with too few fields stops at the first
    // missing one, leaving that field and the later ones at their defaults, with no error.
    StateItem rv = getInstance().getNewItem();
    if(s == null)
      return rv;
    String[] parts = splitLine.split(s, -1);
    try {
      rv.currSent = AndyUtil.parseInt(parts[1]);
      rv.fullCont = (parts[2].equals("true")) ? 1 : AndyUtil.parseInt(parts[2]);
      rv.stateModTime = AndyUtil.parseLong(parts[3]);
      rv.topSentence = AndyUtil.parseInt(parts[4]) - 1; // stored 1-based, 0 in the file means NOT set
      rv.lang = parts[5];
      rv.totalSentences = AndyUtil.parseInt(parts[6]);
      rv.externalModTime = AndyUtil.parseLong(parts[7]);
      rv.encoding = parts[8];
      // An empty encoding becomes null here, while copyValues maps null back to an empty string.
      if ("".equals(rv.encoding))
        rv.encoding = null;
      rv.currentSegment = AndyUtil.parseInt(parts[9]);
      rv.progress = AndyUtil.parseInt(parts[10]);
      rv.artOrigin = parts[11];
      if (rv.artOrigin == null)
        rv.artOrigin = "";
      rv.hash = parts[12];
      rv.idStr = parts[13];
    } catch (Exception e) {
    }
    return rv;
  }
}
