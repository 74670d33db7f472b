package com.pelmetia.pelmetia.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.util.Base64;

import java.util.HashMap;

/**
 * DbHandler db init, creation and db actions
 */
public class DbHandler extends SQLiteOpenHelper {
  private static final String DATABASE_NAME = "pelmetia.db";
  private static final int DATABASE_VERSION = 1;

  /**
   * Column names also serve as the keys of the HashMaps passed in and returned by this class.
   */
  public static final String COLUMN_ENTRY_ID = "entry_id";
  public static final String COLUMN_USER_PL_ID = "pl_id";
  public static final String COLUMN_IMG_LINK = "img_link";
  public static final String COLUMN_IMAGE_BITMAP = "img_bitmap";
  public static final String COLUMN_IMAGE_ICON = "img_icon";

  private final String DB_PL_TABLE = "pl_tbl";
  private String mAdminUserId = "0";
  
  /**
   * CREATE_TABLE - pl_tbl table init
   */
  private final String CREATE_TABLE = "CREATE TABLE "
	      + DB_PL_TABLE + "(" + COLUMN_ENTRY_ID
	      + " INTEGER PRIMARY KEY AUTOINCREMENT," + 
	        COLUMN_USER_PL_ID + " TEXT," + 
	        COLUMN_IMG_LINK + " TEXT," +
	        COLUMN_IMAGE_BITMAP + " BLOB," + 
	        COLUMN_IMAGE_ICON + " BLOB);";
  
  public DbHandler(Context mContext) {
	    super(mContext, DATABASE_NAME, null, DATABASE_VERSION);
  }
  
  /* (non-Javadoc)
   * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
   */
  @Override
  public void onCreate(SQLiteDatabase db) {
	db.execSQL(CREATE_TABLE);
  }

  /* (non-Javadoc)
   * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // Drop older table if existed
    db.execSQL("DROP TABLE IF EXISTS " + DB_PL_TABLE);
    // Upgrading discards all stored playlist images and recreates an empty table.
    onCreate(db);
  }
  
  public void addPlaylistBitmapEntry(HashMap<String, String> mData, Bitmap[] mBitmap) throws SQLiteException {
	    try {
	    	SQLiteDatabase db = getWritableDatabase();
	        ContentValues mCvPlaylist = new ContentValues();
	        
	        mCvPlaylist.put(COLUMN_USER_PL_ID, mData.get(COLUMN_USER_PL_ID));
	        mCvPlaylist.put(COLUMN_IMG_LINK, mData.get(COLUMN_IMG_LINK));
	        // mBitmap must hold at least two images: index 0 is the full bitmap and index 1 is the
	        // icon.
	        mCvPlaylist.put(COLUMN_IMAGE_BITMAP, DbBitmapUtility.getBytes(mBitmap[0]));
	        mCvPlaylist.put(COLUMN_IMAGE_ICON, DbBitmapUtility.getBytes(mBitmap[1]));

	        // pl_id has no unique constraint, so repeated inserts for one playlist create
	        // duplicate rows.
	        db.insert(DB_PL_TABLE, null, mCvPlaylist);
	    } catch (SQLiteException e) {
	        throw e;
	    }
  }

  public int updateBitmapEntry(HashMap<String, String> mData, Bitmap[] mBitmap) {
    SQLiteDatabase db = getWritableDatabase();
    ContentValues mCvPlaylist = new ContentValues();
    
    mCvPlaylist.put(COLUMN_IMG_LINK, mData.get(COLUMN_IMG_LINK));
    mCvPlaylist.put(COLUMN_IMAGE_BITMAP, DbBitmapUtility.getBytes(mBitmap[0]));
    mCvPlaylist.put(COLUMN_IMAGE_ICON, DbBitmapUtility.getBytes(mBitmap[1]));
    
    //Where clause
    String[] mStrWhResult = {mData.get(COLUMN_USER_PL_ID)};

    // Every row whose pl_id equals mData's pl_id is rewritten, and the count of changed rows is
    // returned. Zero means no entry exists yet, so the caller can insert instead.
    int up = db.update(DB_PL_TABLE, mCvPlaylist, COLUMN_USER_PL_ID + " = ?",
        mStrWhResult);
    return up;
  }

  /**
   * Deletes playlist and bitmap image entry
   * 
   * @param mStrPlId
   */
  public void deletePlaylistEntry(String mStrPlId) {
	SQLiteDatabase db = getWritableDatabase();
	String mQuery = "DELETE FROM "
	      + DB_PL_TABLE + " where " + COLUMN_USER_PL_ID + "=?";
	    // Removes every row sharing this pl_id, including any duplicates.
	    db.execSQL(mQuery, new Object[]{String.valueOf(mStrPlId)});
  }

  /**
   * Get playlist entry information
   * 
   * @param mStrPlId
   * @return
   */
  public HashMap<String, String> getPlaylistEntryInfo(String mStrPlId) {
	HashMap<String, String> mMapEntry = new HashMap<String, String>();
    SQLiteDatabase db = getReadableDatabase();

    String mQuery = "SELECT * FROM "
    				+ DB_PL_TABLE + " where " + COLUMN_USER_PL_ID + "=?";
    Cursor cursor = db.rawQuery(mQuery, new String[]{String.valueOf(mStrPlId)});
    // Move to first row
    if (cursor.moveToFirst()) {
        do {
	        // Indexes 1 to 4 rely on the "SELECT *" column order from CREATE_TABLE. If several
	        // rows share a pl_id, each pass overwrites the map, so the last row wins. The map is
	        // empty when nothing matches. The image blobs are given as Base64 text.
	        mMapEntry.put(COLUMN_USER_PL_ID, cursor.getString(1));
	        mMapEntry.put(COLUMN_IMG_LINK, cursor.getString(2));
	        mMapEntry.put(COLUMN_IMAGE_BITMAP, Base64.encodeToString(cursor.getBlob(3), Base64.DEFAULT));
	        mMapEntry.put(COLUMN_IMAGE_ICON, Base64.encodeToString(cursor.getBlob(4), Base64.DEFAULT));
        } while (cursor.moveToNext());
    }
    cursor.close();
    return mMapEntry;
  }

  /**
   * Fetches bitmap listings from local database
   * @return - playlist image bitmaps
   */
  public Bitmap[] getPlaylistImageBitmap(String mStrPlId) {
    SQLiteDatabase db = getReadableDatabase();
    String mQuery = "SELECT * FROM "
			+ DB_PL_TABLE + " where " + COLUMN_USER_PL_ID + "=?";
    Cursor cursor = db.rawQuery(mQuery, new String[]{String.valueOf(mStrPlId)});
    //If no entry matches
    if (!cursor.moveToFirst()) {
    	cursor.close();
    	return null;
    }
    
    // Blob columns 3 and 4 follow the CREATE_TABLE order: entry_id, pl_id, img_link, img_bitmap,
    // img_icon. Only the first matching row is read. Returns null when no row matches pl_id.
    Bitmap[] bitmaps = new Bitmap[] {
    		DbBitmapUtility.getImage(cursor.getBlob(3)), 
    		DbBitmapUtility.getImage(cursor.getBlob(4)) 
    		};
    cursor.close();
    return bitmaps;
  }

}
