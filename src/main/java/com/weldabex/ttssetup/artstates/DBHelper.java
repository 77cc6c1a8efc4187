/*
 * Stores one reading-state row per article in a single SQLite table keyed by file name, and hands
 * out one shared helper only when the app's package name matches a fixed value.
 * ArticleStates.StateItem objects go in through contentValuesFromState and replace(), and come
 * back through getStateFromCursor. Keys are either absolute paths starting with "/" or paths
 * relative to ArticleStates.getDefaultPath(). onUpgrade, findLatest and findByIdStr all rely on
 * that same rule to rebuild a full path. findLatest also writes to rows while it searches, marking
 * entries whose files are gone.
 */
package com.weldabex.ttssetup.artstates;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.os.Build;
import android.support.annotation.VisibleForTesting;

import com.weldabex.ttssetup.AndyUtil;
import com.weldabex.ttssetup.Lt;

import java.io.File;
import java.util.ArrayList;

/**
 * SQLiteOpenHelper for db of articles (activities) ran by the app
 */
public class DBHelper extends SQLiteOpenHelper {

    // Database storage file
    public static final String DATABASE_NAME = "AvarData.db";

    // Database Table
    public static final String TABLE_NAME = "ArtStates";

    // Column names
    public static final String COLUMN_NAME_FNAME = "fileName";
    public static final String COLUMN_NAME_CURR_SENT = "currSent";
    public static final String COLUMN_NAME_FULL_CONT = "fullCont";
    public static final String COLUMN_NAME_MOD_TIME = "stateModTime";
    public static final String COLUMN_NAME_TOP_SENT = "topSentence";
    public static final String COLUMN_NAME_LANG = "lang";
    public static final String COLUMN_NAME_TOTAL_SNTS = "totalSentences";
    public static final String COLUMN_NAME_EXT_MOD_TIME = "externalModTime";
    public static final String COLUMN_NAME_ENCODING = "encoding";
    public static final String COLUMN_NAME_CURR_SEG = "currentSegment";
    public static final String COLUMN_NAME_PROGRESS = "progress";
    public static final String COLUMN_NAME_ART_ORIGIN = "artOrigin";
    public static final String COLUMN_NAME_HASH = "md5";
    public static final String COLUMN_NAME_ID_STR = "idStr";

    // Version control (use with onUpgrade)
    private static final int DATABASE_VERSION = 2;

    /**
     * Every column is NOT NULL, which is why contentValuesFromState writes "" in place of null
     * strings. File name is the primary key, so replace() overwrites the earlier row for the same
     * key. WITHOUT ROWID is appended only on Lollipop and later; older devices get an ordinary
     * rowid table with the same columns.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    COLUMN_NAME_FNAME + " TEXT NOT NULL PRIMARY KEY," +
                    COLUMN_NAME_CURR_SENT + " INTEGER NOT NULL," +
                    COLUMN_NAME_FULL_CONT + " INTEGER NOT NULL," +
                    COLUMN_NAME_MOD_TIME + " INTEGER NOT NULL," +
                    COLUMN_NAME_TOP_SENT + " INTEGER NOT NULL," +
                    COLUMN_NAME_LANG + " TEXT NOT NULL," +
                    COLUMN_NAME_TOTAL_SNTS + " INTEGER NOT NULL," +
                    COLUMN_NAME_EXT_MOD_TIME + " INTEGER NOT NULL," +
                    COLUMN_NAME_ENCODING + " TEXT NOT NULL," +
                    COLUMN_NAME_CURR_SEG + " INTEGER NOT NULL," +
                    COLUMN_NAME_PROGRESS + " INTEGER NOT NULL," +
                    COLUMN_NAME_ART_ORIGIN + " TEXT NOT NULL," +
                    COLUMN_NAME_HASH + " TEXT NOT NULL," +
                    COLUMN_NAME_ID_STR + " TEXT NOT NULL)" +
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? " WITHOUT ROWID": "");

    /**
     * Used only by deleteAllStates, which runs onCreate right after it so the table exists again.
     */
    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Lists the columns in the same order as the CREATE statement, for callers that need a full
     * projection.
     */
    public static final String[] mColumnsAvailable = new String[] {
            COLUMN_NAME_FNAME,
            COLUMN_NAME_CURR_SENT,
            COLUMN_NAME_FULL_CONT,
            COLUMN_NAME_MOD_TIME,
            COLUMN_NAME_TOP_SENT,
            COLUMN_NAME_LANG,
            COLUMN_NAME_TOTAL_SNTS,
            COLUMN_NAME_EXT_MOD_TIME,
            COLUMN_NAME_ENCODING,
            COLUMN_NAME_CURR_SEG,
            COLUMN_NAME_PROGRESS,
            COLUMN_NAME_ART_ORIGIN,
            COLUMN_NAME_HASH,
            COLUMN_NAME_ID_STR
    };


    /**
     * Process-wide singleton, built lazily by getInstance.
     */
    private static DBHelper mInstance = null;
    /**
     * Latches to false the first time the package check fails, so later calls return null without
     * checking again.
     */
    private static boolean mCanUseDbHelper = true;

    /**
     * Returns the cached helper if there is one. Otherwise returns null once the latch is off, or
     * builds the helper only when the package name matches. Callers must handle a null result.
     */
    public static DBHelper getInstance() {
        if (mInstance != null)
            return mInstance;

        if (! mCanUseDbHelper)
            return null;
        if ("com.weldabex.avar".equals(AndyUtil.getAppContext().getPackageName()))
            return (mInstance = new DBHelper(AndyUtil.getAppContext()));
        // else this is not the main app
        mCanUseDbHelper = false;
        return null;
    }

    /**
     * Private so that instances come only from getInstance; the database file is opened lazily on
     * the first getReadableDatabase or getWritableDatabase.
     */
    private DBHelper(Context applicationContext) {
        super(applicationContext, DATABASE_NAME, null, DATABASE_VERSION);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }


    /*
     * A finalizer is not a reliable way to clean up database objects, but this is a small
     * object and there is just one of it in the whole app.
     */
    @Override
    protected void finalize() throws Throwable {
        // Closes the open database before the superclass finalizer runs.
        close();
        super.finalize();
    }

    /**
     * Version 1 stored keys as full paths, and version 2 strips the default-path prefix. For
     * example, with a 10-character prefix, the key made of that prefix plus "a.txt" becomes
     * "a.txt". Keys outside the prefix are left unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 moves any data.
        if (oldVersion == 1) { // 1 to 2 upgrade
            // for DB version 2, states under the default path are keyed relative to it
            ArrayList<String> listForUpgrade = new ArrayList<>();
            // Rows are only matched against this prefix here. findLatest and findByIdStr later add
            // the same prefix back to relative keys.
            String prefix = ArticleStates.getDefaultPath();
            // move all records from default path to new format
            Cursor cursor = null;
            // Keys are collected first and the cursor is closed before any row is deleted or
            // reinserted, so the rows are never changed while they are being iterated.
            try {
                cursor = db.rawQuery("SELECT " + COLUMN_NAME_FNAME + " FROM " + TABLE_NAME, null);
                if (cursor != null && cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        String key = cursor.getString(0);
                        if (key.startsWith(prefix))
                            listForUpgrade.add(key);
                        cursor.moveToNext();
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }

            // Uses the overloads that take db, because calling getWritableDatabase from inside
            // onUpgrade would re-enter SQLiteOpenHelper while it is still opening.
            for (String key: listForUpgrade) {
                // the rename is done by delete/put
                ArticleStates.StateItem si = getState(db, key);
                // The old key is deleted before the insert. If the stripped key already exists,
                // replace() overwrites that row.
                db.delete(TABLE_NAME, COLUMN_NAME_FNAME + " = ? ", new String[]{key});
                putState(db, key.substring(prefix.length()), si);
            }
        }
    }

    /**
     * Drops the table and recreates it empty, which also resets the schema to SQL_CREATE_ENTRIES.
     */
    @VisibleForTesting(otherwise=VisibleForTesting.PACKAGE_PRIVATE)
    public void deleteAllStates() {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }

    /**
     * replace() returns the new row id, or -1 on failure, so any non-negative id counts as
     * success.
     */
    private boolean putState(SQLiteDatabase db, String id, ArticleStates.StateItem si) {
        return (db.replace(TABLE_NAME, null, contentValuesFromState(id, si)) > -1);
    }

    @VisibleForTesting(otherwise=VisibleForTesting.PACKAGE_PRIVATE)
    public boolean putState(String id, ArticleStates.StateItem si) {
        return putState(getWritableDatabase(), id, si);
    }

    /**
     * Static so other classes can build rows in the same layout. A null string field is stored as
     * "", so reading it back gives "" rather than null.
     */
    public static ContentValues contentValuesFromState(String id, ArticleStates.StateItem si) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_NAME_FNAME, id);
        values.put(COLUMN_NAME_CURR_SENT, si.currSent);
        values.put(COLUMN_NAME_FULL_CONT, si.fullCont);
        values.put(COLUMN_NAME_MOD_TIME, si.stateModTime);
        values.put(COLUMN_NAME_TOP_SENT, si.topSentence);
        values.put(COLUMN_NAME_LANG, (si.lang != null ? si.lang : ""));
        values.put(COLUMN_NAME_TOTAL_SNTS, si.totalSentences);
        values.put(COLUMN_NAME_EXT_MOD_TIME, si.externalModTime);
        values.put(COLUMN_NAME_ENCODING, (si.encoding != null ? si.encoding : ""));
        values.put(COLUMN_NAME_CURR_SEG, si.currentSegment);
        values.put(COLUMN_NAME_PROGRESS, si.progress);
        values.put(COLUMN_NAME_ART_ORIGIN, (si.artOrigin != null ? si.artOrigin : ""));
        values.put(COLUMN_NAME_HASH, (si.hash != null ? si.hash : ""));
        values.put(COLUMN_NAME_ID_STR, (si.idStr != null ? si.idStr : ""));
        return values;
    }


    /**
     * Returns the first row matching id. It returns null when there is no match or when any
     * exception occurs; the exception is printed and not rethrown.
     */
    private ArticleStates.StateItem getState(SQLiteDatabase db, String id) {
        Cursor c = null;
        try {
            String mCols[] = new String[]{"*"}; // can't do null, as this would be projection!
            c = db.query(TABLE_NAME, mCols, COLUMN_NAME_FNAME + "=?", new String[]{id},
                    null, null, null);
            if (c.moveToFirst()) {
                return getStateFromCursor(c);
            }
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }

    /**
     * Opens the readable database and delegates to the overload that takes db.
     */
    ArticleStates.StateItem getState(String id) {
        SQLiteDatabase db = getReadableDatabase();
        return getState(db, id);
    }


    /**
     * Reads each field by column name, so the column order in the cursor does not matter, but
     * every column read here must be present. getColumnIndex gives -1 for a missing column. The
     * file-name key is not copied into the item. Creates the item through
     * ArticleStates.getInstance().getNewItem().
     */
    public static ArticleStates.StateItem getStateFromCursor(Cursor c) {
        ArticleStates as = ArticleStates.getInstance();
        ArticleStates.StateItem si = as.getNewItem();
        si.currSent = c.getInt(c.getColumnIndex(DBHelper.COLUMN_NAME_CURR_SENT));
        si.fullCont = c.getInt(c.getColumnIndex(DBHelper.COLUMN_NAME_FULL_CONT));
        si.stateModTime = c.getLong(c.getColumnIndex(DBHelper.COLUMN_NAME_MOD_TIME));
        si.topSentence = c.getInt(c.getColumnIndex(DBHelper.COLUMN_NAME_TOP_SENT));
        si.lang = c.getString(c.getColumnIndex(DBHelper.COLUMN_NAME_LANG));
        si.totalSentences = c.getInt(c.getColumnIndex(DBHelper.COLUMN_NAME_TOTAL_SNTS));
        si.externalModTime = c.getLong(c.getColumnIndex(DBHelper.COLUMN_NAME_EXT_MOD_TIME));
        si.encoding = c.getString(c.getColumnIndex(DBHelper.COLUMN_NAME_ENCODING));
        si.currentSegment = c.getInt(c.getColumnIndex(DBHelper.COLUMN_NAME_CURR_SEG));
        si.progress = c.getInt(c.getColumnIndex(DBHelper.COLUMN_NAME_PROGRESS));
        si.artOrigin = c.getString(c.getColumnIndex(DBHelper.COLUMN_NAME_ART_ORIGIN));
        si.hash = c.getString(c.getColumnIndex(DBHelper.COLUMN_NAME_HASH));
        si.idStr = c.getString(c.getColumnIndex(DBHelper.COLUMN_NAME_ID_STR));
        return si;
    }

    /**
     * Returns 0 on SQLiteException, so an error and an empty table give the same answer.
     */
    @VisibleForTesting(otherwise=VisibleForTesting.PACKAGE_PRIVATE)
    public int numberOfRows(){
        int numRows;
        try {
            SQLiteDatabase db = getReadableDatabase();
            numRows = (int) DatabaseUtils.queryNumEntries(db, TABLE_NAME);
        } catch (SQLiteException e) {
            return 0;
        }
        return numRows;
    }

    /**
     * Returns the number of rows changed, which is 0 when the where clause matches nothing.
     */
    int update(ContentValues contentValues, String where, String[] args) {
        SQLiteDatabase db = getWritableDatabase();
        return db.update(DBHelper.TABLE_NAME, contentValues, where, args);
    }

    /**
     * Returns the count of deleted rows, boxed: 1 when the key existed and 0 otherwise.
     */
    Integer deleteState(String articlePath) {
        SQLiteDatabase db = getWritableDatabase();
        return db.delete(TABLE_NAME,
                DBHelper.COLUMN_NAME_FNAME + " = ? ", new String[] {articlePath});
    }

    /**
     * Builds the query with SQLiteQueryBuilder and no group-by or having clause. The caller owns
     * the returned cursor and must close it.
     */
    @VisibleForTesting(otherwise=VisibleForTesting.PACKAGE_PRIVATE)
    public Cursor query(String[] cols, String selection, String[] args, String sort) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(TABLE_NAME);
        return queryBuilder.query(getWritableDatabase(), cols, selection, args, null, null, sort);
    }

    /**
     * Returns every column of every row; the caller closes the cursor.
     */
    Cursor getAllStatesCursor() {
        return getReadableDatabase().rawQuery("select * from " + TABLE_NAME + "", null);
    }

    /**
     * Joins the names with commas. For example, ("fileName","md5") becomes "SELECT fileName,md5
     * FROM ArtStates".
     */
    Cursor getCursorForColumns(String ...columns) {
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.length; i++) {
            if (i > 0)
                sb.append(",");
            sb.append(columns[i]);
        }
        sb.append(" FROM " + TABLE_NAME);
        return getReadableDatabase().rawQuery(sb.toString(), null);
    }

    /**
     * Runs the SQL text as given, without bound arguments.
     */
    public Cursor rawQuery(String sql) {
        return getReadableDatabase().rawQuery(sql, null);
    }

    /**
     * When like is not null, it is appended as an extra WHERE condition, for example "name LIKE
     * 'Art%'".
     */
    public Cursor getTableNames(String like) {
        String sql = (like != null)?
            "SELECT name FROM sqlite_master WHERE type='table' AND "+like :
            "SELECT name FROM sqlite_master WHERE type='table'"
        ;
        return getReadableDatabase().rawQuery(sql, null);
    }

    // Try to find "latest" (last updated) state, which is reported to exist on the file system.
    // If the file does not exits, set progress=-999, which would cause it not to be reported
    // the next time as latest.
    String findLatest() {

        SQLiteDatabase db;
        // On a corrupt database, this closes the helper, clears the singleton so the next
        // getInstance builds a new one, and deletes the file (SQLiteDatabase.deleteDatabase(File)
        // exists from API 16). It then returns null.
        try {
            db = getWritableDatabase();
        } catch (SQLiteDatabaseCorruptException ex) {
            Lt.e("SQLiteDatabaseCorruptException in DBHelper.findLatest(): ", ex.getMessage());
            ex.printStackTrace();
            try {
                close();
            } catch(Exception e){}
            mInstance = null;
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                SQLiteDatabase.deleteDatabase(AndyUtil.getAppContext().getDatabasePath(DATABASE_NAME));
            return null;
        }
        // In SQLite, a bare column next to MAX() takes its value from the row that holds the
        // maximum. So column 0 is the file name with the newest stateModTime. For example, rows
        // with times 5 and 9 yield the name from the row with 9.
        String cols[] = {DBHelper.COLUMN_NAME_FNAME, "MAX(" + DBHelper.COLUMN_NAME_MOD_TIME + ")"};
        while (true) {
            Cursor c = null;
            try {
                // Keeps only rows with progress above -900. Each pass marks one missing file with
                // FILE_DELETED_MARK, so the loop moves on only if that mark is at or below -900.
                c = db.query(DBHelper.TABLE_NAME, cols, DBHelper.COLUMN_NAME_PROGRESS + ">-900", null,
                        null, null, null);
                if (c == null) {
                    // Should not be the case, as query with MAX returns "Cursor over a single-row
                    // table containing all results of the query"
                    Lt.e("Error: DBHelper findLatest() cursor is null");
                    return null;
                }
                // An aggregate with no GROUP BY returns one row even when nothing matches. In that
                // case column 0 is NULL, so "no candidates" usually shows up at the fileName null
                // check below.
                if (!c.moveToFirst()) {
                    Lt.e("Error: DBHelper findLatest() cursor.moveToFirst() failed.");
                    c.close();
                    return null;
                }
                String fileName = c.getString(0);
                c.close();
                if (fileName == null) {
                    Lt.e("Error: DBHelper findLatest() fileName is null.");
                    return null;
                }
                // Relative keys are resolved under the default path, the same layout onUpgrade
                // produces.
                String fullFname = fileName;
                if (!fileName.startsWith("/")) {
                    fullFname = ArticleStates.getDefaultPath() + fileName;
                }
                File f = new File(fullFname);
                if (!f.exists()) {
                    // The mark moves the row out of the progress filter, and the fresh
                    // stateModTime records when the missing file was found. The loop then repeats
                    // to get the next-newest row.
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(DBHelper.COLUMN_NAME_PROGRESS, ArticleStates.FILE_DELETED_MARK);
                    contentValues.put(DBHelper.COLUMN_NAME_MOD_TIME, System.currentTimeMillis());
                    db.update(DBHelper.TABLE_NAME, contentValues,
                            DBHelper.COLUMN_NAME_FNAME + "=?", new String[]{fileName});
                    continue;
                } else {
                    return fileName;
                }
            } finally {
                if (c != null)
                    c.close();
            }
        }
    }

    String findByIdStr(String idStr) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = null;
        try {
            String sql = "SELECT "+ DBHelper.COLUMN_NAME_FNAME + " FROM " + TABLE_NAME
                    + " WHERE " + DBHelper.COLUMN_NAME_ID_STR + "=?";
            // String.valueOf turns a null idStr into the text "null", so a null argument searches
            // for that literal value.
            c = db.rawQuery(sql, new String[]{String.valueOf(idStr)});

            if (c == null)
                return null;
            if (!c.moveToFirst())
                return null;

            // Several rows may share an idStr; the first whose file exists is returned. Relative
            // keys are checked under the default path, as in findLatest().
            do {
                String fileName = c.getString(0);
                File f = new File(fileName.startsWith("/") ? fileName : ArticleStates.getDefaultPath() + fileName);
                if (f.exists())
                    return fileName;
            } while (c.moveToNext());
        } finally {
            if (c != null)
                c.close();
        }
        return null;
    }
}
