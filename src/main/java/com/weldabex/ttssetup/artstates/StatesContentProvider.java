/*
 * Exposes the DBHelper article-state table as a content provider. The states URI addresses the
 * whole table, and any URI under ".../state/" addresses the rows whose fileName equals the rest of
 * the path. Query, insert, delete and update are synchronized on the provider and notify observers
 * of the URI after a change. An update that changes exactly one row for a known file name also
 * passes that name to the static callback set through setRemStateChangeCB.
 */
package com.weldabex.ttssetup.artstates;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashSet;

public class StatesContentProvider extends ContentProvider {

  private static final String AUTHORITY = "com.weldabex.avar.artStatesProvider";
  private static final String BASE_PATH = "states";
  private static final String ITEM_PATH = "state";
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
  public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/states";
  public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/state";

  /**
   * URI kinds returned by getUriType, where -1 means the URI is not recognized.
   */
  private static final int STATES = 10;
  private static final int STATE_FN = 20;

  /**
   * Static, so one callback is shared by every provider instance; null means no callback is made.
   */
  private static RemStateChangeCallBack mNotifyRemoteStateChange = null;

  private DBHelper database;

  @Override
  public boolean onCreate() {
    database = DBHelper.getInstance();
    return false;
  }

  @Override
  public synchronized Cursor query(Uri uri, String[] projection, String selection,
      String[] selectionArgs, String sortOrder) {

    // A null projection skips the column check and URI matching: selection goes as is to
    // DBHelper.rawQuery.
    if (projection == null) {
      return database.rawQuery(selection);
    }

    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

    // Check if the caller has requested a column which does not exists
    checkColumns(projection);

    // Set the table
    queryBuilder.setTables(DBHelper.TABLE_NAME);

    int uriType = getUriType(uri);
    switch (uriType) {
      case STATES:
        break;
      case STATE_FN:
        // restrict the query to the file name taken from the URI
        queryBuilder.appendWhere("fileName=");
        // appendWhereEscapeString quotes the name as a SQL string literal, so quote characters in
        // a file name stay part of the value.
        queryBuilder.appendWhereEscapeString(getItemFileName(uri));
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }

    SQLiteDatabase db = database.getWritableDatabase();
    Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
        sortOrder);
    // Make sure that potential listeners are getting notified
    cursor.setNotificationUri(getContext().getContentResolver(), uri);

    return cursor;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public synchronized Uri insert(Uri uri, ContentValues values) {
    int uriType = getUriType(uri);
    SQLiteDatabase sqlDB = database.getWritableDatabase();
    long id = 0;
    switch (uriType) {
      case STATES:
        // replace inserts the row or overwrites the existing row whose key conflicts, instead of
        // failing.
        id = sqlDB.replace(DBHelper.TABLE_NAME, null, values);
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    // The returned URI is the relative "states/<rowid>", not a full content URI.
    return Uri.parse(BASE_PATH + "/" + id);
  }

  @Override
  public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
    int rowsDeleted = 0;
    int uriType = getUriType(uri);
    SQLiteDatabase sqlDB = database.getWritableDatabase();
    switch (uriType) {
      case STATES:
        rowsDeleted = sqlDB.delete(DBHelper.TABLE_NAME, selection, selectionArgs);
        break;
      case STATE_FN:
        String fileName = getItemFileName(uri);
        // The URI's file name is always the first argument; a caller's selection is joined after
        // "fileName = ?" with AND, and its arguments shift by one.
        if (TextUtils.isEmpty(selection)) {
          rowsDeleted = sqlDB.delete(DBHelper.TABLE_NAME, "fileName = ?", new String[]{fileName});
        } else {
          rowsDeleted = sqlDB.delete(DBHelper.TABLE_NAME, "fileName = ? and "
                        + selection, withFileNameArg(fileName, selectionArgs));
        }
        break;
      default:
        throw new IllegalArgumentException("Unknown URI: " + uri);
    }
    getContext().getContentResolver().notifyChange(uri, null);
    return rowsDeleted;
  }

  @Override
  public synchronized int update(Uri uri, ContentValues values, String selection,
                    String[] selectionArgs) {
    int rowsUpdated = 0;
    int uriType = getUriType(uri);
    SQLiteDatabase sqlDB = database.getWritableDatabase();
    if (uriType == STATES) {
        rowsUpdated = sqlDB.update(DBHelper.TABLE_NAME, values, selection, selectionArgs);
        // On the table URI, the callback fires only when exactly one row changed, the selection
        // starts with "fileName" and there is one argument, which is taken as the file name.
        if (rowsUpdated == 1 && selection != null && selection.startsWith("fileName") && selectionArgs != null && selectionArgs.length == 1) {
          String fileName = selectionArgs[0];
          if (mNotifyRemoteStateChange != null)
            mNotifyRemoteStateChange.call(fileName);
        }
    } else if (uriType == STATE_FN) {
        String fileName = getItemFileName(uri);
        if (TextUtils.isEmpty(selection)) {
          rowsUpdated = sqlDB.update(DBHelper.TABLE_NAME, values, "fileName = ? ", new String[]{fileName});
        } else {
          rowsUpdated = sqlDB.update(DBHelper.TABLE_NAME, values, "fileName = ? and "
                            + selection, withFileNameArg(fileName, selectionArgs));
        }
        if (rowsUpdated == 1 && mNotifyRemoteStateChange != null)
          mNotifyRemoteStateChange.call(fileName);
	} else
		throw new IllegalArgumentException("Unknown URI: " + uri);
	getContext().getContentResolver().notifyChange(uri, null);
    return rowsUpdated;
  }

  // Puts the file name in front of the caller's selection arguments
  private static String[] withFileNameArg(String fileName, String[] selectionArgs) {
    if (selectionArgs == null)
      return new String[]{fileName};
    String[] args = new String[selectionArgs.length + 1];
    args[0] = fileName;
    System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
    return args;
  }

  static void checkColumns(String[] projection) {
    if (projection != null) {
      HashSet<String> requestedColumns = new HashSet<>(Arrays.asList(projection));
      HashSet<String> availableColumns = new HashSet<>(Arrays.asList(DBHelper.mColumnsAvailable));
      // Check if all columns which are requested are available
      if (!availableColumns.containsAll(requestedColumns)) {
        throw new IllegalArgumentException("Unknown columns in projection");
      }
    }
  }

  /**
   * Matches by string prefix: exactly CONTENT_URI is STATES, and anything longer starting with it
   * or with the item prefix is STATE_FN, such as ".../state/a.html" or ".../states/x".
   */
  private static int getUriType(Uri uri) {
    if (uri == null)
      return -1;
    final String uPath = uri.toString();
    if (!uPath.startsWith(CONTENT_URI.toString()) && !uPath.startsWith(getItemUri("").toString()))
      return -1;
    if (uPath.equals(CONTENT_URI.toString()))
      return STATES;
    return STATE_FN;
  }

  // The decoded path after the first segment, so a file name may hold spaces and folders
  private static String getItemFileName(Uri uri) {
    // Drops the leading "/", the first segment and the next "/": for "/state/docs/a b.html",
    // "state" has length 5, so substring(7) gives "docs/a b.html".
    return uri.getPath().substring(uri.getPathSegments().get(0).length() + 2);
  }

  public static void setRemStateChangeCB(RemStateChangeCallBack notifyRemoteStateChange) {
    StatesContentProvider.mNotifyRemoteStateChange = notifyRemoteStateChange;
  }

  /**
   * The callback receives the file name of a single-row update from update.
   */
  public abstract static class RemStateChangeCallBack<TRet, TArg> {
    public abstract void call(String fn);
  }

  /**
   * The file name is joined unencoded and then parsed, so getItemFileName reads it back from the
   * decoded path.
   */
  public static Uri getItemUri(String fileName) {
    return Uri.parse("content://" + AUTHORITY + "/" + ITEM_PATH + "/" + fileName);
  }
}
