/*
 * Defines the schema of the app's local SQLite database and keeps older copies of it up to date.
 * The table and column names are public constants, so other code can build queries from the same
 * strings the CREATE TABLE statements use. SQLiteOpenHelper calls onCreate when no database file
 * exists, which builds all eight tables at their current layout. It calls onUpgrade when an older
 * file is opened, which replays the per-version ALTER steps in order. A new column therefore has
 * to go both into the matching create string and into a new numbered upgrade step.
 */
package com.lorvotra.smartdna6.internal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Table built by CREATE_TOREGISTER. It is the widest table: the measurement columns of
     * credential plus url, username, password, location, bitmask and email_id columns.
     */
    public static final String TABLE_TOSERVER = "toserver";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_MOBILE_NUMBER = "mobilenumber";
    public static final String COLUMN_EMAIL_ID = "email_id";


    /**
     * Table holding only a barcode and a new_bitmask text per row. It is created both in onCreate
     * and in upgrade step 7.
     */
    public static final String TABLE_CENTRAL_SERVER = "centralserver";
    public static final String COLUMN_NEW_BITMASK = "new_bitmask";

    /**
     * Table built by CREATE_BAD_SCANS, where a repeated barcode and status pair replaces the
     * earlier row instead of adding a second one.
     */
    public static final String BAD_LABELS = "badlabel";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_COMPANY_NAME = "companyname";
    // Database Version
    private static final int DATABASE_VERSION = 7;
    // Database Name
    private static final String DATABASE_NAME = "smartdna.db";
    /**
     * Mixed-case name but used like the other table constants. CREATE_FILE builds it with
     * username, password, destination and type text columns.
     */
    public static final String Table_FILES = "filetoserver";
    public static final String TABLE_LOGIN = "login";
    /**
     * Name of the table built by DATABASE_CREATE, not by a CREATE_-named string. Most upgrade
     * steps alter this table.
     */
    public static final String TABLE_LABELS = "credential";
    public static final String COLUMN_PASSWORD = "password";
    public static final String COLUMN_USERNAME = "username";
    public static final String COLUMN_DESTINATION = "destination";
    public static final String COLUMN_URL = "url";
    /**
     * Declared BIGINT in toserver and tracktrace but integer in badlabel. SQLite gives any type
     * name containing INT integer affinity, so these values are stored and read back alike.
     */
    public static final String COLUMN_TIME = "currenttime";
    public static final String COLUMN_WEBCRED = "webcred";
    public static final String COLUMN_COLOR_PROFILE = "color_profile";
    public static final String COLUMN_ORRCRED = "orrcred";
    public static final String COLUMN_ANGLE = "angle";
    public static final String COLUMN_LOCATION = "location";
    public static final String COLUMN_BITMASK = "bitmask";
    public static final String COLUMN_BARCODE = "barcode";
    public static final String COLUMN_USERTYPE = "usertype";
    /**
     * d1 to d3, h1 to h3 and angle are double columns in credential, toserver and tracktrace. The
     * doubled spaces before some type names are ignored by SQLite.
     */
    public static final String COLUMN_D1 = "d1";
    public static final String COLUMN_D2 = "d2";
    public static final String COLUMN_D3 = "d3";
    public static final String COLUMN_H1 = "h1";
    public static final String COLUMN_H2 = "h2";
    public static final String COLUMN_H3 = "h3";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_PRODUCT_DETAILS = "productdetails";
    public static final String COLUMN_SMART_DATA = "nfc_data";
    public static final String COLUMN_SMART_ID = "nfc_id";
    public final static String COLUMN_COPY_PROOF = "copy_proof";
    /**
     * j1 to j3 are added to the three measurement tables in step 6, so rows written before that
     * upgrade hold NULL in them.
     */
    public final static String COLUMN_J1 = "j1";
    public final static String COLUMN_J2 = "j2";
    public final static String COLUMN_J3 = "j3";
    /**
     * Table built by CREATE_TAMPERED. Its scantime is declared integer, while scantime in
     * credential is text, so the same constant maps to different types per table.
     */
    public static final String TAMPERED_LABELS = "tamperedlabel";
    public static final String TABLE_TRACK_TRACE = "tracktrace";
    public static final String COLUMN_SCAN_TIME = "scantime";
    /**
     * Text column present only in credential, added to older databases in step 4.
     */
    public static final String COLUMN_INSERT_TIME = "insert_time";


    /**
     * Appears only in the tracktrace create string.
     */
    public static final String COLUMN_CHILD_OF = "child_of";

    // Database creation sql statement
    private static final String DATABASE_CREATE = "create table "
            + TABLE_LABELS + "(" + COLUMN_ID + " integer primary key autoincrement," + COLUMN_BARCODE
            + " text," + COLUMN_D1 + " double," + COLUMN_D2 + "  double," + COLUMN_D3 + "  double,"
            + COLUMN_H1 + " double," + COLUMN_H2 + "  double," + COLUMN_H3 + "  double," + COLUMN_ANGLE
            + "  double," + COLUMN_STATUS + " text," + COLUMN_PRODUCT_DETAILS + " text,"
            + COLUMN_COMPANY_NAME + " text," + COLUMN_MOBILE_NUMBER + " text," + COLUMN_SCAN_TIME
            + " text," + COLUMN_SMART_DATA + " text," + COLUMN_SMART_ID + " text,"
            + COLUMN_INSERT_TIME + " text," + COLUMN_COPY_PROOF + " text,"
            + COLUMN_J1 + " double," + COLUMN_J2 + " double," + COLUMN_J3 + " double);";
    /**
     * Login table with username, password and usertype text. No upgrade step alters it.
     */
    private static final String CREATE_LOGIN = "create table " + TABLE_LOGIN
            + "(" + COLUMN_ID + " integer primary key autoincrement," + COLUMN_USERNAME + " text,"
            + COLUMN_PASSWORD + " text," + COLUMN_USERTYPE + "  text);";
    private static final String CREATE_TAMPERED = "create table " + TAMPERED_LABELS
            + "(" + COLUMN_ID + " integer primary key autoincrement," + COLUMN_BARCODE
            + " text," + COLUMN_SCAN_TIME + " integer);";
    /**
     * Already contains nfc_data, nfc_id, copy_proof and j1 to j3, the columns that steps 3, 5 and
     * 6 add to older toserver tables.
     */
    public static final String CREATE_TOREGISTER = "create table " + TABLE_TOSERVER + "("
            + COLUMN_ID + " integer primary key autoincrement," + COLUMN_BARCODE + " text," + COLUMN_D1
            + " double," + COLUMN_D2 + "  double," + COLUMN_D3 + "  double," + COLUMN_H1 + " double," + COLUMN_H2
            + "  double," + COLUMN_H3 + "  double," + COLUMN_URL + " text," + COLUMN_TIME + " BIGINT,"
            + COLUMN_WEBCRED + " text," + COLUMN_COLOR_PROFILE + " text," + COLUMN_ORRCRED + " integer,"
            + COLUMN_ANGLE + " double," + COLUMN_STATUS + " text," + COLUMN_USERNAME + " text,"
            + COLUMN_LOCATION + " text," + COLUMN_PASSWORD + " text," + COLUMN_BITMASK + " text,"
            + COLUMN_PRODUCT_DETAILS + " text," + COLUMN_COMPANY_NAME + " text," + COLUMN_EMAIL_ID
            + " text," + COLUMN_SMART_DATA + " text," + COLUMN_SMART_ID + " text,"
            + COLUMN_COPY_PROOF + " text,"
            + COLUMN_J1 + " double," + COLUMN_J2 + " double," + COLUMN_J3 + " double);";

    /**
     * Executed from both onCreate and upgrade step 7, so both paths create an identical table. It
     * has no IF NOT EXISTS, so running it where centralserver already exists throws.
     */
    private static final String CREATE_TO_CENTRAL = "create table " + TABLE_CENTRAL_SERVER + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_BARCODE + " text," + COLUMN_NEW_BITMASK + " text );";


    public static final String CREATE_FILE = "create table "
            + Table_FILES + "(" + COLUMN_ID
            + " integer primary key autoincrement," + COLUMN_USERNAME + " text,"
            + COLUMN_PASSWORD + " text," + COLUMN_DESTINATION + " text," + COLUMN_TYPE
            + "  text);";
    /**
     * ON CONFLICT REPLACE makes an insert with an existing barcode and status delete the older row
     * and insert the new one under a new _id. For example, inserting (A, B) twice leaves one row,
     * while (A, B) and (A, C) leave two.
     */
    private static final String CREATE_BAD_SCANS = "create table "
            + BAD_LABELS + "(" + COLUMN_ID
            + " integer primary key autoincrement," + COLUMN_BARCODE + " text,"
            + COLUMN_STATUS + " text," + COLUMN_COMPANY_NAME + " text,"
            + COLUMN_TIME + " integer"
            + ", UNIQUE(" + COLUMN_BARCODE + "," + COLUMN_STATUS + ") ON CONFLICT REPLACE);";
    /**
     * Carries child_of in addition to the measurement, location, bitmask and colour profile
     * columns. Steps 5 and 6 add copy_proof and j1 to j3 to older copies of it.
     */
    public static final String CREATE_TRACK_TRACE = "create table "
            + TABLE_TRACK_TRACE + "(" + COLUMN_ID
            + " integer primary key autoincrement," + COLUMN_BARCODE + " text,"
            + COLUMN_TIME + " BIGINT," + COLUMN_WEBCRED + " text," + COLUMN_D1
            + " double," + COLUMN_D2 + "  double," + COLUMN_D3 + "  double," + COLUMN_H1
            + " double," + COLUMN_H2 + "  double," + COLUMN_H3 + "  double," + COLUMN_ANGLE
            + " double," + COLUMN_ORRCRED + " integer," + COLUMN_LOCATION + " text,"
            + COLUMN_PRODUCT_DETAILS + " text," + COLUMN_BITMASK + " text," + COLUMN_STATUS
            + " text," + COLUMN_COLOR_PROFILE + " text," + COLUMN_CHILD_OF + " text,"
            + COLUMN_COMPANY_NAME + " text," + COLUMN_COPY_PROOF + " text,"
            + COLUMN_J1 + " double," + COLUMN_J2 + " double," + COLUMN_J3 + " double" + ");";
    /**
     * Passes version 7 and a null cursor factory, so default cursors are used. When a getter first
     * opens the file, SQLiteOpenHelper compares 7 with the stored version and calls onCreate or
     * onUpgrade; raising this number is what makes a new upgrade step run.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only for a missing database file, so upgrade steps never run on a fresh install.
     * SQLiteOpenHelper wraps it in a transaction, and since no table references another, the
     * statement order is free.
     */
    @Override
    public void onCreate(SQLiteDatabase database) {
        // creating all the tables
        database.execSQL(CREATE_LOGIN);
        database.execSQL(DATABASE_CREATE);
        database.execSQL(CREATE_TRACK_TRACE);
        database.execSQL(CREATE_TOREGISTER);
        database.execSQL(CREATE_FILE);
        database.execSQL(CREATE_TAMPERED);
        database.execSQL(CREATE_BAD_SCANS);

        database.execSQL(CREATE_TO_CENTRAL);
    }

    /**
     * Runs one numbered step per version crossed. For example, going from 4 to 7 runs i = 5, 6 and
     * 7: it adds copy_proof, then j1 to j3, then creates centralserver. SQLiteOpenHelper wraps
     * this in a transaction, so a failing statement leaves the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // apply every migration step after the old version up to and including the new one
        for (int i = oldVersion + 1; i < newVersion + 1; i++) {
            // Version 2 adds mobilenumber and scantime to credential only. ADD COLUMN leaves NULL
            // in these for rows already present.
            if (i == 2) {
                database.execSQL("ALTER TABLE " + TABLE_LABELS + " ADD COLUMN "
                        + COLUMN_MOBILE_NUMBER + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_LABELS + " ADD COLUMN "
                        + COLUMN_SCAN_TIME + " TEXT");
            }
            // Version 3 adds nfc_data and nfc_id to both credential and toserver.
            if (i == 3) {
                database.execSQL("ALTER TABLE " + TABLE_LABELS + " ADD COLUMN "
                        + COLUMN_SMART_DATA + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_LABELS + " ADD COLUMN "
                        + COLUMN_SMART_ID + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_TOSERVER
                        + " ADD COLUMN " + COLUMN_SMART_DATA
                        + " TEXT");
                database.execSQL("ALTER TABLE "
                        + TABLE_TOSERVER + " ADD COLUMN "
                        + COLUMN_SMART_ID + " TEXT");
            }
            // Version 4 adds insert_time to credential only.
            if (i == 4) {
                database.execSQL("ALTER TABLE " + TABLE_LABELS + " ADD COLUMN " + COLUMN_INSERT_TIME + " TEXT");
            }
            // Version 5 gives copy_proof to credential, tracktrace and toserver.
            if (i == 5) {
                database.execSQL("ALTER TABLE " + TABLE_LABELS + " ADD COLUMN "
                        + COLUMN_COPY_PROOF + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_TRACK_TRACE + " ADD COLUMN "
                        + COLUMN_COPY_PROOF + " TEXT");
                database.execSQL("ALTER TABLE " + TABLE_TOSERVER + " ADD COLUMN "
                        + COLUMN_COPY_PROOF + " TEXT");
            }
            // Version 6 adds j1 to j3 as DOUBLE to the same three tables, nine statements in all.
            if (i == 6) {
                database.execSQL("ALTER TABLE " + TABLE_LABELS + " ADD COLUMN "
                        + COLUMN_J1 + " DOUBLE");
                database.execSQL("ALTER TABLE " + TABLE_LABELS + " ADD COLUMN "
                        + COLUMN_J2 + " DOUBLE");
                database.execSQL("ALTER TABLE " + TABLE_LABELS + " ADD COLUMN "
                        + COLUMN_J3 + " DOUBLE");

                database.execSQL("ALTER TABLE " + TABLE_TRACK_TRACE + " ADD COLUMN "
                        + COLUMN_J1 + " DOUBLE");
                database.execSQL("ALTER TABLE " + TABLE_TRACK_TRACE + " ADD COLUMN "
                        + COLUMN_J2 + " DOUBLE");
                database.execSQL("ALTER TABLE " + TABLE_TRACK_TRACE + " ADD COLUMN "
                        + COLUMN_J3 + " DOUBLE");

                database.execSQL("ALTER TABLE " + TABLE_TOSERVER + " ADD COLUMN "
                        + COLUMN_J1 + " DOUBLE");
                database.execSQL("ALTER TABLE " + TABLE_TOSERVER + " ADD COLUMN "
                        + COLUMN_J2 + " DOUBLE");
                database.execSQL("ALTER TABLE " + TABLE_TOSERVER + " ADD COLUMN "
                        + COLUMN_J3 + " DOUBLE");
            }

            // Version 7 adds a whole table rather than columns, reusing the onCreate string. A
            // later step would follow this block, with DATABASE_VERSION raised to match.
            if(i == 7){
                database.execSQL(CREATE_TO_CENTRAL);
            }
        }
        // Logged once after the loop, even when no step matched.
        Log.i("DatabaseHelper", "Database Upgraded");
    }


}
