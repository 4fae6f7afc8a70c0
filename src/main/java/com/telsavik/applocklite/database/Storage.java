package com.telsavik.applocklite.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

/**
 * This class contains all the database details.
 */
public class Storage extends SQLiteOpenHelper {
    /* All database keys */
    public static final String DATABASE_NAME = "evisitingcard.db";
    /**
     * Raising this number runs onUpgrade, which drops both tables and discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * TABLE_RECORD is "other_user_record" and holds the locked apps checked by the service;
     * TABLE_USER_RECORD is "user_record" and holds the apps that are not locked.
     */
    private String TABLE_RECORD = "other_user_record";
    private String TABLE_USER_RECORD = "user_record";
    private ContentValues values;
    private Context context;
    private SQLiteDatabase database;
    // Column names.
    public static final String PACKAGE_NAME = "package_name";
    public static final String STATUS = "record";
    public static final String IMAGE = "image";
    public static final String APP_NAME="app_name";

    public Storage(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables share the same columns.
        String QUERRYOTHERUSER = "create table " + TABLE_RECORD + " (" + PACKAGE_NAME + " TEXT NOT NULL, " + STATUS + " TEXT, " + IMAGE + " TEXT,"+APP_NAME+" TEXT)";
        // The IMAGE column is declared TEXT, but the insert methods store PNG bytes in it, which
        // SQLite keeps as a BLOB.
        String QUERRYUSER = "create table " + TABLE_USER_RECORD + " (" + PACKAGE_NAME + " TEXT NOT NULL, " + STATUS + " TEXT, " + IMAGE + " TEXT,"+APP_NAME+" TEXT)";
        db.execSQL(QUERRYOTHERUSER);
        db.execSQL(QUERRYUSER);
    }

    // This method exucutes when we need to upgrade our database.
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECORD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER_RECORD);
        onCreate(db);
    }

    /* open this function when inserting the record into the apps table*/
    public void insertRecord(String appName,String packName, String status, Drawable dbDrawable) {
        database = this.getWritableDatabase();
        // Ready to insert the value in our database.
        ContentValues values = new ContentValues();
        // Convert the app icon to PNG bytes.
        Bitmap bf = toBitmap(dbDrawable);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored for this format.
        bf.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] img = bos.toByteArray();
        // Insert the locker enabled records in the database.
        values.put(PACKAGE_NAME, packName);
        values.put(STATUS, status);
        values.put(IMAGE, img);
        values.put(APP_NAME,appName);
        // Insert all these details into the database.
        database.insert(TABLE_RECORD, null, values);
    }

    /* open this function when inserting the record into the user record table*/
    public void insertUserRecord(String appName,String packName, String status, Drawable dbDrawable) {
        database = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        Bitmap bf = toBitmap(dbDrawable);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bf.compress(Bitmap.CompressFormat.PNG, 100, bos);
        byte[] img = bos.toByteArray();
        values.put(PACKAGE_NAME, packName);
        values.put(STATUS, status);
        values.put(IMAGE, img);
        values.put(APP_NAME,appName);
        database.insert(TABLE_USER_RECORD, null, values);
    }

    // Any icon, such as an AdaptiveIconDrawable, is drawn into a bitmap unless it already is one.
    private static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // Returns all records of the locked apps table.
    public Cursor getRecord() {
        database = this.getReadableDatabase();
        // The caller owns the returned cursor and must close it.
        return database.rawQuery("select * from " + TABLE_RECORD, null);
    }

    // Returns all records of the user record table.
    public Cursor getUserRecord() {
        database = this.getReadableDatabase();
        return database.rawQuery("select * from " + TABLE_USER_RECORD, null);
    }

    // This is the method when it checks the existence of value in database already present
    public boolean checkValueExistance(String packageName) {
        boolean existance;
        database = this.getReadableDatabase();
        // Returns true whenever at least one row matches, including when duplicates exist.
        Cursor cursor = database.rawQuery("select * from " + TABLE_RECORD + " where " + PACKAGE_NAME + "=?", new String[]{packageName});
        if (cursor.getCount() <= 0) {
            cursor.close();
            existance = false;
        } else {
            cursor.close();
            existance = true;
        }
        return existance;
    }

    // Returns true if the user record table has any rows.
    public boolean checkUserValueExistance() {
        boolean existance;
        database = this.getReadableDatabase();
        // This selects every row only to test whether the table is empty.
        Cursor cursor = database.rawQuery("select * from " + TABLE_USER_RECORD, null);
        if (cursor.getCount() <= 0) {
            cursor.close();
            existance = false;
        } else {
            cursor.close();
            existance = true;
        }
        return existance;
    }

    // Returns true if the package is present in the user record table.
    public boolean checkAppExistance(String packageName) {
        boolean existance;
        database = this.getReadableDatabase();
        Cursor cursor = database.rawQuery("select * from " + TABLE_USER_RECORD + " where " + PACKAGE_NAME + "=?", new String[]{packageName});
        if (cursor.getCount() <= 0) {
            cursor.close();
            existance = false;
        } else {
            cursor.close();
            existance = true;
        }
        return existance;
    }

    /* This is the method to delete the records from the locked apps table */
    public void deleteRecord(String packageName) {
        database = this.getWritableDatabase();
        // Passing a null packageName here throws, because bind arguments cannot be null.
        database.delete(TABLE_RECORD, PACKAGE_NAME + " = ?", new String[]{packageName});
    }

    // This is the method to delete the records from the user record table
    public void deleteUserRecord(String packageName) {
        database = this.getWritableDatabase();
        database.delete(TABLE_USER_RECORD, PACKAGE_NAME + " = ?", new String[]{packageName});
    }
}
