/*
 * Writes a version-1 database by hand at DBHelper's database path, then lets DBHelper.getInstance
 * open it. One row is keyed by a full path inside the documents folder and one by a path outside
 * it. The assertions expect the upgrade to key the first row by its name relative to the documents
 * folder, and to leave the second under its full path.
 */
package com.weldabex.ttssetup.artstates;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Alone in its class, so that DBHelper first opens the version-1 database written here. */
@RunWith(RobolectricTestRunner.class)
public class DbUpgradeTest {
    @Test
    public void versionOneRowsAreRekeyedUnderTheDocumentsFolder() {
        String docs = ArticleStates.getDefaultPath();
        File dbFile = RuntimeEnvironment.getApplication().getDatabasePath(DBHelper.DATABASE_NAME);
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        // Columns are created from DBHelper's column list, without types, so
        // contentValuesFromState rows fit the table.
        db.execSQL("CREATE TABLE " + DBHelper.TABLE_NAME + "(" + String.join(",", DBHelper.mColumnsAvailable) + ")");
        ArticleStates.StateItem si = new ArticleStates.StateItem();
        si.currSent = 12;
        db.insert(DBHelper.TABLE_NAME, null, DBHelper.contentValuesFromState(docs + "old.txt", si));
        db.insert(DBHelper.TABLE_NAME, null, DBHelper.contentValuesFromState("/elsewhere/x.txt", si));
        // setVersion writes SQLite's user_version; closing the file lets DBHelper open it fresh as
        // an old database.
        db.setVersion(1);
        db.close();

        assertEquals(12, DBHelper.getInstance().getState("old.txt").currSent);
        // The old full-path key must no longer find the row once it has been rekeyed.
        assertNull(DBHelper.getInstance().getState(docs + "old.txt"));
        assertEquals(12, DBHelper.getInstance().getState("/elsewhere/x.txt").currSent);
    }
}
