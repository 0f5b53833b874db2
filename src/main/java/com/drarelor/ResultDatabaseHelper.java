/*
 * Stores scan results in one SQLite table holding type, content text, capture time, image bytes
 * and a remark. Callers must call open() before any insert, query, update or delete, since these
 * all use the handle it stores, and close() when done. Query results are read through the COLUMN_
 * constants, which are positions in each query's projection, not in the table.
 */
package com.drarelor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class ResultDatabaseHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "drarelor.db";
	private static final int DATABASE_VERSION = 2;
	private static final String TABLE_NAME = "record";
   
	private SQLiteDatabase mDatabase;
    /**
     * The indexes 0..4 follow the projection of queryRecord(int): _id, content, time, bitmap,
     * remark. COLUMN_TYPE is also 0 because queryRecord(long) puts type first in place of _id.
     */
    public final static int COLUMN_ID = 0;
    public final static int COLUMN_CONTENT = 1;
    public final static int COLUMN_TIME = 2;
    public final static int COLUMN_BITMAP = 3;
    public final static int COLUMN_REMARK = 4;
    public final static int COLUMN_TYPE = 0;
    
    public interface Type {
    	int QRCODE = 0;
    	int BARCODE = 1;
    }
    public void open() {
    	mDatabase = getWritableDatabase();
    }
    
    @Override
    public void close() {
    	if (mDatabase != null) {
    		mDatabase.close();
    	}
    }
    
    /**
     * Returns the new row's _id, or -1 if the insert fails. The time is stored as milliseconds
     * since the epoch at the moment of insert.
     */
    public long insertRecord(int type, String content, byte[] bitmap) {
    	ContentValues value = new ContentValues();
    	value.put("type", type);
    	value.put("content", content);
    	value.put("bitmap", bitmap);
    	value.put("time", System.currentTimeMillis());
    	
    	return mDatabase.insert(TABLE_NAME, null, value);
    }
    
    public void updateRecordRemark(long id, String remark) {
    	ContentValues value = new ContentValues();
    	value.put("remark", remark);
    	mDatabase.update(TABLE_NAME, value, "_id=" + id, null);
    }
    
    /**
     * The quoted type compares as a number against the INTEGER column under SQLite affinity rules.
     * Newest rows come first.
     */
    public Cursor queryRecord(int type) {
    	return mDatabase.query(TABLE_NAME, new String[]{"_id", "content", "time", "bitmap", "remark"}, "type='" + type + "'", 
    			null, null, null, "time DESC");
    }
    
    /**
     * _id is the primary key, so this yields at most one row.
     */
    public Cursor queryRecord(long id) {
    	return mDatabase.query(TABLE_NAME, new String[]{"type", "content", "time", "bitmap", "remark"}, "_id='" + id + "'", 
    			null, null, null, "time DESC");
    }
    
    public int delete(long id) {
    	return mDatabase.delete(TABLE_NAME, "_id='" + id + "'", null);
    }
    
    public ResultDatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

    /**
     * Creates the full version 2 schema, remark included, so a fresh install never runs onUpgrade.
     */
    private static void createCodeTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
        			"type INTEGER, " +
                    "content TEXT, " + 
                    "time INTEGER, " + 
                    "bitmap BLOB, " + 
                    "remark TEXT" +
                    ")");
     }
     
    @Override
    public void onCreate(SQLiteDatabase db) {
    	createCodeTable(db);
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a version 1 database is migrated, by adding the remark column. Any other old
		// version leaves the schema as it is.
		if (oldVersion == 1) {
			jumpToVersion2 (db);
		}
	}
	
	private void jumpToVersion2 (SQLiteDatabase db) {
		db.execSQL("ALTER TABLE '" + TABLE_NAME + "' ADD 'remark' TEXT"); 
		Log.d("drarelor", "jump to version 2 add remark column.");
	}
}
