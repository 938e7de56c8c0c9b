package com.lorvotra.smartdna6.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * This class supports all the database functionality for the application SmartDNA.
 */
public class DatabaseLabel {
	private String companyInFile;
	SQLiteDatabase database;
	DatabaseHelper dbHelper;
	Context context;

	//Arrays to store the names of the database columns
	String[] idOnly = {"_id"};
	String[] allColumns = {"_id", "barcode", "d1", "d2", "d3", "h1", "h2", "h3", "angle",
			"productdetails", "companyname", "mobilenumber", "scantime", "nfc_id", "nfc_data",
			"insert_time", "copy_proof", "j1", "j2", "j3"};
	String[] allSerColumns = {"_id", "barcode", "d1", "d2", "d3", "h1", "h2", "h3", "url",
			"currenttime", "webcred", "color_profile", "orrcred", "angle", "status", "username",
			"location", "password", "bitmask", "productdetails", "companyname", "email_id",
			"nfc_id", "nfc_data", "copy_proof", "j1", "j2", "j3"};
	String[] allTracTraceColumns = {"_id", "barcode", "d1", "d2", "d3", "h1", "h2", "h3",
			"currenttime", "webcred", "color_profile", "orrcred", "angle", "status", "location",
			"bitmask", "productdetails", "child_of", "copy_proof", "j1", "j2", "j3"};
	String[] logColumns = {"_id", "barcode", "status", "companyname"};
	String[] fileColumns = {"_id", "username", "password", "destination", "type"};
	String[] userType = {"usertype"};
	String[] allCentralColumns = {"_id", "barcode", "new_bitmask"};
	String orderBy = "_id" + " DESC";

	/**
	 * Database class constructor.
	 * 
	 * @param context
	 *            Application context.
	 */
	public DatabaseLabel(Context context) {
		this.context = context;
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Start the SQL database connection.
	 * 
	 * @throws SQLiteException
	 *             Thrown if the opening of the database fails.
	 */
	public synchronized void open() throws SQLiteException {
		// A new helper is created on each open, replacing the one built in the constructor;
		// close() only closes the latest one.
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Close the SQL database connection.
	 * 
	 * @throws SQLException
	 *             Thrown if the closing of the database fails.
	 */
	public void close() throws SQLException {
		dbHelper.close();
	}

	/**
	 * Check if a given barcode and company name (combination) already exists in the SQL database.
	 * 
	 * @param barcode
	 *            The barcode being created.
	 * @param companyName
	 *            The name of the company.
	 * @return Return "true" if the barcode and company pair already exists in the database.
	 *         Otherwise, return "false".
	 */
	public boolean isLabelExists(String barcode, String companyName) {
		// select statement to check if entry exists in database
		String query = "Select * from credential where barcode = ? and companyname = ?";

		// The arguments go through String.valueOf, so a null barcode or company is matched as the
		// text "null".
		Cursor cursor = database.rawQuery(query,
				new String[] { String.valueOf(barcode), String.valueOf(companyName) });

		if (cursor == null) {
			cursor.close();
			return false;
		} else if (cursor.getCount() <= 0) {
			cursor.close();
			return false;
		}

		cursor.close();

		return true;
	}

	/**
	 * This function locally saves a label as a cache entry. A check will be made to see if the number
	 * of entries in the cache has exceeded the threshold set in the settings, and if the threshold is
	 * exceeded, the earliest entry in the database will be deleted prior to adding the new cache entry.
	 * 
	 * @param barcode
	 * @param d1
	 * @param d2
	 * @param d3
	 * @param h1
	 * @param h2
	 * @param h3
	 * @param angle
	 * @param productDetails
	 * @param companyName
	 * @param mobileNumber
	 * @param scanTime
	 * @param nfcData
	 * @param nfcUID
	 * @param copyProof
	 * @param j1
	 * @param j2
	 * @param j3
	 * @return Return "true" if the cache entry was successfully saved, otherwise return "false".
	 */
	public boolean registerLabel(String barcode, double d1, double d2, double d3, double h1,
								 double h2, double h3, double angle, String productDetails, String companyName,
								 String mobileNumber, String scanTime, String nfcData, String nfcUID, ArrayList<Integer> copyProof,
								 double j1, double j2, double j3) {

		Cursor cursor = null;

		try {
			//Query the table to get the number of entries currently in it.
			cursor = database.query("credential", idOnly, null, null, null, null, null);

			//Get the maximum allowed cache size from the settings.
			//If no value is set, a default value of 100 is used instead.
			int cacheSizeSetting = Integer.valueOf(PreferenceManager
					.getDefaultSharedPreferences(context).getString("cache_size", "100"));

			//Check if the number of cache entries exceeds the allowed maximum.
			if (cursor.getCount() >= cacheSizeSetting) {
				//If the cache size limit is exceeded, remove the earliest entry in the cache.
				cursor.moveToFirst();
				int id = cursor.getInt(0);
				database.delete("credential", "_id = " + id, null);
				cursor.close();
			}

			//Add the label details that will be stored as a cache entry to the database.
			ContentValues values = new ContentValues();
			values.put("barcode", barcode);
			values.put("d1", d1);
			values.put("d2", d2);
			values.put("d3", d3);
			values.put("h1", h1);
			values.put("h2", h2);
			values.put("h3", h3);
			values.put("angle", angle);
			values.put("productdetails", productDetails);
			values.put("companyname", companyName);
			values.put("mobilenumber", mobileNumber);
			values.put("scantime", scanTime);
			values.put("nfc_data", nfcData);
			values.put("nfc_id", nfcUID);
			// Column 15, read back by fetchLabel to decide whether the entry has expired.
			values.put("insert_time", System.currentTimeMillis());
			if(copyProof != null) {
				// Stores the list as comma-separated numbers without brackets, e.g. [3, 7, 12]
				// becomes "3, 7, 12".
				values.put("copy_proof", copyProof.toString().replaceAll("\\[|\\]", ""));
			} else {
				values.put("copy_proof", "");
			}

			values.put("j1", j1);
			values.put("j2", j2);
			values.put("j3", j3);
			Log.e("CopyProof", "Copy Proof:"+copyProof);
			database.insert("credential", null, values);
			Log.e("Cache LOG----------", "Registered cache barcode is " + barcode
					+ " company_name" + companyName + " scan time " + scanTime);
			Log.e("Cache LOG----------", "Cache Size from setting " + cacheSizeSetting);

			showLOG();
			return true;
		} catch (Exception e) {
			Log.e("Database", e.getMessage());
			return false;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

	}

	private void showLOG() {
		Log.e("Cache LOG----------","Records in Cache DB");

		Cursor cursor = database.rawQuery("SELECT * FROM credential", null);

		if(cursor.getCount()>0) {
			Log.e("Cache LOG----------","Cache DB Size "+ cursor.getCount());

			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				Log.e("Cache LOG----------",cursor.getString(cursor.getColumnIndex("barcode"))
						+ "  ---   " + cursor.getString(cursor.getColumnIndex("companyname")));

				cursor.moveToNext(); //move the cursor to next
			}

		}
		cursor.close();
	}

	/**
	 * This entry adds a barcode scan result to the log.
	 * 
	 * @param barcode
	 *            The barcode that was scanned with the error.
	 * @param status
	 *            The status string associated with the barcode scan error.
	 * @param companyName
	 * @return Return "true" if the bad label was successfully added to the log, and return "false". if
	 *         the bad label was not successfully added.
	 */
	public boolean registerBadLabel(String barcode, String status, String companyName) {
		// The count is taken before the insert below, so the trim check sees the size without the
		// new row.
		Cursor cursor = database.query("badlabel", idOnly, null, null, null, null, orderBy);

		//Log the bad scan result.
		ContentValues values = new ContentValues();
		values.put("barcode", barcode);
		values.put("status", status);
		values.put("companyname", companyName);

		try {
			Log.i("Database", "Registered bad label " + database.insert("badlabel", null, values)
					+ " barcode is " + barcode + " company_name" + companyName);

			// Ordered by _id DESC, so the last row is the oldest; the trim only starts once more
			// than 1000 rows existed before this insert, and removes one row each time.
			if (cursor.getCount() > 1000) {
				cursor.moveToLast();
				int id = cursor.getInt(0);
				database.delete("badlabel", "_id = " + id, null);
			}

			return true;
		} catch (Exception e) {
			Log.e("Database", e.getMessage());
			return false;
		} finally {
			cursor.close();
		}
	}

	/**
	 * This function retrieves the data from the cache for a given barcode and company name
	 * (barcode + company name is unique inside SmartLabel's cache).
	 * 
	 * @param barcode
	 * @param companyName
	 * @return An instance of a SmartLabel object that contains all the details of the barcode scan.
	 */
	public SmartLabel fetchLabel(String barcode, String companyName) {
		try {
			Cursor cursor = database.query("credential", allColumns, "barcode = ? and companyname = ?",
					new String[] { String.valueOf(barcode), String.valueOf(companyName) }, null, null, null);
			SmartLabel label;

			cursor.moveToFirst();

			if (cursor.isAfterLast()) {
				cursor.close();

				return null;
			}

			// Expiry is judged on insert_time (column 15), not on the caller's scantime; a
			// non-numeric value throws in parseLong and the catch returns null.
			if (validDate(cursor.getString(15))) {
				label = cursorToLabel(cursor);
				cursor.close();
			} else {
				Log.e("Cache LOG----------Fetch----- DELETED", "credentialbarcode = " + barcode);
				cursor.close();

				// Removes every cache row with this barcode, for all companies, not only the
				// expired one.
				deleteItemfromCache(barcode);
				return null;
			}

			return label;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Database", "Error in fetching" + companyName);

			return null;
		}
	}

	//Check to see if a cache entry is still valid (i.e. less than 16 days old).
	private boolean validDate(String scanTime) {
		long labelTime = Long.parseLong(scanTime);
		long currentTime = System.currentTimeMillis();
		// Integer division truncates to whole days, e.g. 15 days 23 hours gives 15 and is still
		// valid; a future insert time gives a negative diff and also counts as valid.
		long diff = (((currentTime - labelTime) / 1000 / 60 / 60 / 24));

		if (diff < 16) {
			return true;
		}

		return false;
	}

	//Create a SmartLabel object out of a database cursor.
	private SmartLabel cursorToLabel(Cursor cursor) {
		//Create a new SmartLabel object and initialize all its class variables.
		SmartLabel label = new SmartLabel();
		// Column indexes follow the order of allColumns; 14 and 13 are read crosswise so nfc_data
		// and nfc_id land in the matching setters. Changing allColumns requires updating every
		// index here.
		label.setBarcode(cursor.getString(1));
		label.setD1(cursor.getDouble(2));
		label.setD2(cursor.getDouble(3));
		label.setD3(cursor.getDouble(4));
		label.setH1(cursor.getDouble(5));
		label.setH2(cursor.getDouble(6));
		label.setH3(cursor.getDouble(7));
		label.setAngle(cursor.getDouble(8));
		label.setProductDetails(cursor.getString(9));
		label.setCompanyName(cursor.getString(10));
		label.setMobileNumber(cursor.getString(11));
		label.setScanTime(cursor.getString(12));
		label.setNfcData(cursor.getString(14));
		label.setNfcUID(cursor.getString(13));
		label.setCopyProof(cursor.getString(16));
		label.setJ1(cursor.getDouble(17));
		label.setJ2(cursor.getDouble(18));
		label.setJ3(cursor.getDouble(19));

		return label;
	}

	/**
	 * Delete a given barcode from the cache.
	 * 
	 * @param barcode
	 *            The barcode that is to be deleted from the cache.
	 */
	public void deleteItemfromCache(String barcode) {
		database.delete("credential", "barcode=?", new String[] { String.valueOf(barcode) });
		showLOG();
	}

	/**
	 * Add a barcode to the central server queue.
	 * 
	 * @param barcode
	 *            The barcode that needs to be uploaded to the central server.
	 * @param bitmask
	 *            The new bitmask that has been calculated.
	 * @return Return "true" if the barcode was successfully added, otherwise return "false".
	 */
	public boolean addToCentralQueue(String barcode, String bitmask) {
		// if no bitmask or empty bitmask, insert "none", else add the bitmask
		if (bitmask == null || bitmask.isEmpty()) {
			// An empty or null bitmask is stored as the literal "none" so the column never holds
			// null or "".
			bitmask = "none";
		}

		ContentValues values = new ContentValues();
		values.put("barcode", barcode);
		values.put("new_bitmask", bitmask);

		try {
			long rowId = database.insert("centralserver", null, values);
			Log.i("Database", "Registered id is " + rowId);

			return true;
		} catch (Exception e) {
			Log.e("Database", e.getMessage());
			return false;
		}
	}

	/**
	 * This function adds a barcode to the SmartDNA server upload queue and then adds it to the central
	 * server queue.
	 * 
	 * @param barcode
	 * @param d1
	 * @param d2
	 * @param d3
	 * @param h1
	 * @param h2
	 * @param h3
	 * @param url
	 * @param currentTime
	 * @param webCred
	 * @param colorProfile
	 * @param orrCred
	 * @param angle
	 * @param status
	 * @param username
	 * @param location
	 * @param password
	 * @param bitmask
	 * @param productDetails
	 * @param emailId
	 * @param companyName
	 * @param nfcData
	 * @param nfcId
	 * @param copyProof
	 * @param j1
	 * @param j2
	 * @param j3
	 * @param newBitmask
	 * @return Return "true" if the barcode was added to the queue, otherwise return "false".
	 */
	public boolean addToServerQueue(String barcode, double d1, double d2, double d3, double h1,
									double h2, double h3, String url, long currentTime, String webCred,
									String colorProfile, int orrCred, double angle, String status, String username,
									String location, String password, String bitmask, String productDetails,
									String emailId, String companyName, String nfcData, String nfcId, String copyProof,
									double j1, double j2, double j3, String newBitmask) {

		// insert new values into database
		ContentValues values = new ContentValues();

		values.put("barcode", barcode);
		values.put("d1", d1);
		values.put("d2", d2);
		values.put("d3", d3);
		values.put("h1", h1);
		values.put("h2", h2);
		values.put("h3", h3);
		values.put("url", url);
		values.put("currenttime", currentTime);
		values.put("webcred", webCred);
		values.put("color_profile", colorProfile);
		values.put("orrcred", orrCred);
		values.put("angle", angle);
		values.put("status", status);
		values.put("username", username);
		values.put("location", location);
		values.put("password", password);
		values.put("bitmask", bitmask);
		values.put("productdetails", productDetails);
		values.put("companyname", companyName);
		values.put("email_id", emailId);
		values.put("nfc_data", nfcData);
		values.put("nfc_id", nfcId);
		values.put("copy_proof", copyProof);
		values.put("j1", j1);
		values.put("j2", j2);
		values.put("j3", j3);

		try {
			long rowId = database.insert("toserver", null, values);
			Log.i("Database", "Registered id is " + rowId);
			// The return value of the central queue insert is ignored, so true is returned even if
			// that insert fails.
			addToCentralQueue(barcode, newBitmask);
			return true;
		} catch (Exception e) {
			Log.e("Database", e.getMessage());
			return false;
		}
	}

	/**
	 * Retrieve the contents of the track & trace queue from the SQL database.
	 * 
	 * @return A cursor object that contains the results of the SQL "SELECT" statement.
	 */
	public Cursor getFromTrackTraceDb() {
		try {
			Cursor cursor = database.query("tracktrace", allTracTraceColumns, null, null, null, null,
					null);
			Log.i("Database", "Got queue without error");

			return cursor;
		} catch (Exception e) {
			Log.i("Database", "Error in getting queue");

			return null;
		}
	}

	/**
	 * Retrieve the contents of the SmartDNA server queue from the SQL database.
	 * 
	 * @return A cursor object that contains the results of the SQL "SELECT" statement.
	 */
	public Cursor getFromServerQueue() {
		try {
			Cursor cursor = database.query("toserver", allSerColumns, null, null, null, null, null);
			Log.i("Database", "Got queue without error");

			return cursor;
		} catch (Exception e) {
			Log.i("Database", "Error in getting queue");

			return null;
		}
	}

	/**
	 * Retrieve the contents of the file to server queue from the SQL database.
	 * 
	 * @return A cursor object that contains the results of the SQL "SELECT" statement.
	 */
	public Cursor getFromServerQueue2() {
		try {
			Cursor cursor = database.query("filetoserver", fileColumns, null, null, null, null, null);
			Log.i("Database", "Got queue2 without error");

			return cursor;
		} catch (Exception e) {
			Log.i("Database", "Error in getting queue2");

			return null;
		}
	}

	/**
	 * Retrieve the contents of the central server queue from the SQL database.
	 * 
	 * @return A cursor object that contains the results of the SQL "SELECT" statement.
	 */
	public Cursor getFromCentralQueue() {
		try {
			Cursor cursor = database.query("centralserver", allCentralColumns, null, null, null,
					null, null);
			Log.i("Database", "Got cental queue without error");

			return cursor;
		} catch (Exception e) {
			Log.i("Database", "Error in getting central queue");

			return null;
		}
	}

	/**
	 * Clear all the entries from the SmartDNA server queue.
	 */
	public void emptyQueue() {
		database.delete("toserver", null, null);
	}

	/**
	 * Delete the entry at the index "id" from the central server queue.
	 * 
	 * @param id
	 *            The index of the entry to be removed from the central server queue.
	 */
	public void deleteItemFromCentralQueue(int id) {
		// The id is an int, so building the clause by concatenation only ever yields a number in
		// quotes; SQLite compares it against the integer _id by affinity.
		database.delete("centralserver", "_id='" + id + "'", null);
	}

	/**
	 * This function deletes the entry with the given id from the SmartDNA server queue.
	 * 
	 * @param id
	 */
	public void deleteItemfromQueue(int id) {
		database.delete("toserver", "_id='" + id + "'", null);
	}

	/**
	 * Clear all the entries from the file to server queue.
	 */
	public void deleteItemsFromQueue2() {
		database.delete("filetoserver", null, null);
	}

	/**
	 * Remove an item from the file to server queue.
	 * 
	 * @param id
	 *            The index of the item to be removed.
	 */
	public void deleteItemfromQueue2(int id) {
		database.delete("filetoserver", "_id='" + id + "'", null);
		Log.i("Database", "Deleted from que 2");
	}

	/**
	 * Clear all the entries from the cache.
	 */
	public void purgeCache() {
		//Delete the files referenced by the file to server queue.
		deleteFiles();

		//Purge the cache database.
		database.delete("credential", null, null);
	}

	/**
	 * Clear all the entries from the scanning error log.
	 */
	public void purgeLog() {
		database.delete("badlabel", null, null);
	}

	/**
	 * Rollback method : clears the SmartDNA server queue and the file to server queue.
	 */
	public void rollBack() {
		database.delete("toserver", null, null);
		database.delete("filetoserver", null, null);
	}

	/**
	 * Clear all the entries from the SmartDNA server queue.
	 */
	public void deleteServerQueue() {
		database.delete("toserver", null, null);
	}

	/**
	 * Save user login credentials to the local database.
	 *
	 * @param username
	 * @param password
	 * @param userType
	 * @return Return "true" if the credentials were saved, otherwise return "false".
	 */
	public boolean saveCredentials(String username, String password, String userType) {
		ContentValues values = new ContentValues();
		values.put("username", username);
		values.put("password", hashPassword(password, null));
		values.put("usertype", userType);

		try {
			long id = database.insert("login", null, values);
			Log.i("Database", "Id is " + id);

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Save a file to the file to server queue.
	 *
	 * @param username
	 *            The name of the user who put the file into the queue.
	 * @param password
	 * @param destination
	 *            The path where the file is stored.
	 * @param type
	 *            The type of the file, e.g. picture, video.
	 * @return Return "true" if the file was added successfully, otherwise return "false".
	 */
	public boolean saveFileCredentials(String username, String password, String destination,
			String type) {
		ContentValues values = new ContentValues();
		values.put("username", username);
		values.put("password", password);
		values.put("destination", destination);
		values.put("type", type);

		try {
			long id = database.insert("filetoserver", null, values);
			Log.i("Upload Result", "Upload file " + destination + " Type " + type
					+ " to local database");
			Log.i("Database", "Id is " + id);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Save a scan of a barcode to the tampered label database table.
	 * 
	 * @param barcode
	 *            The barcode that raised the anomaly.
	 * @param scanTime
	 *            The local time on the system.
	 * @return Return "true" if the barcode was added to the tampered label database, otherwise return
	 *         "false".
	 */
	public boolean saveTampered(String barcode, long scanTime) {
		ContentValues values = new ContentValues();
		values.put("barcode", barcode);
		values.put("scantime", scanTime);

		try {
			long id = database.insert("tamperedlabel", null, values);
			Log.i("Database", "Id is " + id);

			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Check to see if the assumed user exists in the database.
	 * 
	 * @param username
	 *            The name of the user.
	 * @param password
	 *            The password of the user.
	 * @return The usertype that is associated with the username and password.
	 */
	public String getVerified(String username, String password) {
		try {
			Log.i("Database", "username = '" + username + "'");

			Cursor cursor = database.query("login", new String[] { "usertype", "password" }, "username=?",
					new String[] { username }, null, null, null);
			String type = "invalid user";

			// The query is assumed to return a row; with no match, getString on an empty cursor
			// throws and the catch returns "invalid user".
			if (cursor != null) {
				cursor.moveToFirst();
				if (passwordMatches(password, cursor.getString(1))) {
					type = cursor.getString(0);
				}
				cursor.close();
			}

			Log.i("Database", type);

			return type;
		} catch (Exception e) {
			return "invalid user";
		}
	}

	/**
	 * The stored form of a password: "pbkdf2:" then the salt and the PBKDF2 hash, in Base64. A new
	 * random salt is made when none is given.
	 */
	private static String hashPassword(String password, byte[] salt) {
		try {
			if (salt == null) {
				salt = new byte[16];
				new SecureRandom().nextBytes(salt);
			}
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
			return "pbkdf2:" + Base64.encodeToString(salt, Base64.NO_WRAP) + ":"
					+ Base64.encodeToString(hash, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// A login saved before passwords were hashed holds the password itself until the next online
	// login saves it again.
	private static boolean passwordMatches(String password, String stored) {
		if (!stored.startsWith("pbkdf2:")) {
			return stored.equals(password);
		}
		byte[] salt = Base64.decode(stored.split(":")[1], Base64.NO_WRAP);
		return MessageDigest.isEqual(stored.getBytes(), hashPassword(password, salt).getBytes());
	}

	/**
	 * Retrieve the user type of the most recent user that has logged on to the app.
	 *
	 * @return The user type of the most recent login entry, or null if there is none.
	 */
	public String getRecentUser(){
		String selectQuery = "SELECT * FROM login ORDER BY "+ orderBy + " LIMIT 1;";
		Cursor cursor = database.rawQuery(selectQuery, null);
		String userType = null;

		if (cursor != null) {
			if(cursor.moveToFirst()) {
				// Rows are ordered by _id descending, so this is the most recently inserted login.
				userType = cursor.getString(cursor.getColumnIndex("usertype"));
			}

			cursor.close();
		}

		return userType;
	}

	/**
	 * Retrieve the contents of the SmartDNA server queue from the SQL database.
	 *
	 * @return A cursor object that contains the results of the SQL "SELECT" statement.
	 */
	public Cursor getOrrCred() {
		try {
			Cursor cursor = database.query("toserver", allSerColumns, null, null, null, null, null);
			Log.i("Database", "Got queue2 without error");

			return cursor;
		} catch (Exception e) {
			Log.i("Database", "Error in getting queue2");

			return null;
		}
	}

	/**
	 * Check to see if the SmartDNA server queue is empty according to the SQL database.
	 * 
	 * @return Return "true" if the queue is empty, otherwise return "false".
	 */
	public boolean queueEmpty() {
		String countQuery = "SELECT COUNT(*) FROM toserver";
		Cursor cursor = database.rawQuery(countQuery, null);

		if (cursor != null) {
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			// The early return leaves the cursor open when the queue is not empty.
			if (count != 0) {
				return false;
			}
			cursor.close();
		}

		return true;
	}

	/**
	 * Return the name of the company whose labels are being uploaded by the SmartDNA server queue.
	 *
	 * @return The company name of the first queue entry, or an empty string if the queue is empty.
	 */
	public String companyInQueue(){
		String selectQuery = "SELECT * FROM toserver";
		Cursor cursor = database.rawQuery(selectQuery, null);
		String company = "";

		if (cursor != null) {
			if(cursor.moveToFirst()) {
				company = cursor.getString(cursor.getColumnIndex("companyname"));
			}

			cursor.close();
		}

		return company;
	}

	/**
	 * Return the name of the company whose labels are being uploaded by the track & trace queue.
	 *
	 * @return The company name of the first queue entry, or an empty string if the queue is empty.
	 */
	public String companyInTrackTraceQueue(){
		String selectQuery = "SELECT * FROM tracktrace";
		Cursor cursor = database.rawQuery(selectQuery, null);
		String company = "";

		if (cursor != null) {
			if(cursor.moveToFirst()) {
				company = cursor.getString(cursor.getColumnIndex("companyname"));
			}

			cursor.close();
		}

		return company;
	}

	/**
	 * Check to see if the file to server queue is empty according to the SQL database table.
	 * 
	 * @return Return "true" if the queue is empty, otherwise return "false".
	 */
	public boolean queue2Empty() {
		String countQuery = "SELECT COUNT(*) FROM filetoserver";
		Cursor cursor = database.rawQuery(countQuery, null);
		if (cursor != null) {
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			if (count != 0) {
				return false;
			}
			cursor.close();
		}
		return true;
	}

	/**
	 * Count the number of entries in the SmartDNA server queue.
	 * 
	 * @return Return the number of entries found in SmartDNA server queue.
	 */
	public long countQueueRows() {
		String countQuery = "SELECT COUNT(*) FROM toserver";
		SQLiteStatement statement = database.compileStatement(countQuery);
		long count = statement.simpleQueryForLong();

		return count;
	}

	/**
	 * Count the number of entries in the cache database table.
	 * 
	 * @return Return the number of entries found in the cache database table.
	 */
	public long countCacheRows() {
		String countQuery = "SELECT COUNT(*) FROM credential";
		SQLiteStatement statement = database.compileStatement(countQuery);
		long count = statement.simpleQueryForLong();

		return count;
	}

	/**
	 * Count the number of entries in the scanning error log database table.
	 * 
	 * @return Return the number of entries found in the scanning error log database table.
	 */
	public long countLogRows() {
		String countQuery = "SELECT COUNT(*) FROM badlabel";
		SQLiteStatement statement = database.compileStatement(countQuery);
		long count = statement.simpleQueryForLong();

		return count;
	}

	/**
	 * Count the number of entries in the file to server queue database table.
	 * 
	 * @return Return the number of entries found in the file to server queue database table.
	 */
	public long countFileQueueRows() {
		String countQuery = "SELECT COUNT(*) FROM filetoserver";
		SQLiteStatement statement = database.compileStatement(countQuery);
		long count = statement.simpleQueryForLong();

		return count;
	}

	/**
	 * Retrieve the contents of the scanning error log database table.
	 * 
	 * @return A cursor object that contains the results of the SQL "SELECT" statement.
	 */
	public Cursor getLog() {
		try {
			Cursor cursor = database.query("badlabel", logColumns, null, null, null, null,
					"_id DESC");
			Log.i("Database", "Got log without error ");

			return cursor;
		} catch (Exception e) {
			Log.i("Database", "Error in getting log");

			return null;
		}
	}

	/**
	 * Delete the files stored in the internal storage pointed to in the file to server queue. This function is
	 * called when the cache is purged.
	 */
	public void deleteFiles() {
		File file;
		Cursor cursor = database.query("filetoserver", fileColumns, null, null, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			// Each destination is taken as a file path; rows whose file no longer exists are
			// skipped.
			file = new File(cursor.getString((cursor.getColumnIndex("destination"))));

			if (file.exists()) {
				file.delete();
			}

			cursor.moveToNext();
		}

		cursor.close();
	}

	/**
	 * Check to see if a barcode has been saved to the tampered label database table more than twice in the
	 * last ten minutes.
	 * 
	 * @param barcode
	 *            The barcode to which we need to check for anomalies.
	 * @param scanTime
	 *            The current time of the system.
	 * @return Return "true" if more than two tampered entries for the barcode were found, otherwise return
	 *         "false".
	 */
	public boolean isAnomaly(String barcode, long scanTime) {
		Cursor cursor = database
				.rawQuery(
						"SELECT * FROM tamperedlabel WHERE barcode = ? AND scantime > ?",
						new String[] { barcode, Long.toString(scanTime - (10 * 60 * 1000)) });

		// More than two tampered records for this barcode within the last 600000 ms (10 * 60 *
		// 1000) flags an anomaly.
		if (cursor.getCount() > 2) {
			cursor.close();
			return true;
		}

		cursor.close();

		return false;
	}

	public boolean addToTrackTraceDb(String barcode, double d1, double d2, double d3,
			double h1, double h2, double h3, long currentTime, String webCred,
			String colorProfile, int orrCred, double angle, String status, String location,
			String bitmask, String productDetails, String product_id, boolean isParent,
			String companyName, String copyProof, double j1, double j2, double j3) {
		// if parent, update child_of field in database
		if (isParent) {
			String updateQuery = "UPDATE tracktrace SET child_of = ? WHERE child_of = '0'";
			database.execSQL(updateQuery, new Object[] { String.valueOf(barcode) });
		}

		ContentValues values = new ContentValues();

		values.put("barcode", barcode);
		values.put("d1", d1);
		values.put("d2", d2);
		values.put("d3", d3);
		values.put("h1", h1);
		values.put("h2", h2);
		values.put("h3", h3);
		values.put("currenttime", currentTime);
		values.put("webcred", webCred);
		values.put("color_profile", colorProfile);
		values.put("orrcred", orrCred);
		values.put("angle", angle);
		values.put("status", status);
		values.put("location", location);
		values.put("bitmask", bitmask);
		// The parent is marked "none", children "0" until a later parent claims them.
		values.put("child_of", isParent ? "none" : "0");
		values.put("productdetails", productDetails);
		values.put("companyname", companyName);
		values.put("copy_proof", copyProof);
		values.put("j1", j1);
		values.put("j2", j2);
		values.put("j3", j3);

		try {
			long rowId = database.insert("tracktrace", null, values);
			Log.i("Database", "Registered id is " + rowId);

			return true;
		} catch (Exception e) {
			Log.e("Database", e.getMessage());

			return false;
		}
	}

	/**
	 * Return the number of entries in the track & trace queue.
	 * 
	 * @return Return the number of entries in the track & trace queue.
	 */
	public long getDataCount() {
		long count = DatabaseUtils.queryNumEntries(database, "tracktrace");

		return count;
	}

	/**
	 * Check to see if a given barcode is unique inside track & trace database.
	 * 
	 * @param barcode
	 *            The barcode that needs to be checked for uniqueness.
	 * @return Return "true" if it is unique, otherwise return "false".
	 */
	public boolean isTrackTraceLabelUnique(String barcode) {
		String[] args = { String.valueOf(barcode) };
		String query = "Select * from tracktrace where barcode = ?";
		Cursor cursor = database.rawQuery(query, args);

		if (cursor == null) {
			return false;
		} else if (cursor.getCount() <= 0) {
			cursor.close();
			return true;
		}

		// check to see if parent tag already exists in database
		query = "Select * from tracktrace where barcode = ? AND child_of = 'none'";
		Cursor parentCursor = database.rawQuery(query, args);

		if (parentCursor == null) {
			cursor.close();
			return false;
		}

		if (parentCursor.getCount() <= 0) {
			cursor.close();
			parentCursor.close();
			return false;
		}

		String updateQuery = "UPDATE tracktrace SET child_of = 'tertiary' WHERE barcode = ? AND child_of = 'none'";
		database.execSQL(updateQuery, args);
		cursor.close();
		parentCursor.close();

		return false;
	}

	/**
	 * Drop the track & trace table and create a new empty one.
	 */
	public void clearTrackTrace() {
		database.execSQL("DROP TABLE tracktrace");
		// This schema must match the one in clearAllQueue and trackTraceQueueEmpty.
		database.execSQL("create table tracktrace(_id integer primary key autoincrement,barcode text,currenttime BIGINT,webcred text,d1 double,d2  double,d3  double,h1 double,h2  double,h3  double,angle double,orrcred integer,location text,productdetails text,bitmask text,status text,color_profile text,child_of text,companyname text,copy_proof text,j1 double,j2 double,j3 double);");
	}

	public void clearAllQueue() {
        database.execSQL("DROP TABLE tracktrace");
        database.execSQL("create table tracktrace(_id integer primary key autoincrement,barcode text,currenttime BIGINT,webcred text,d1 double,d2  double,d3  double,h1 double,h2  double,h3  double,angle double,orrcred integer,location text,productdetails text,bitmask text,status text,color_profile text,child_of text,companyname text,copy_proof text,j1 double,j2 double,j3 double);");

        database.execSQL("DROP TABLE toserver");
        database.execSQL("create table toserver(_id integer primary key autoincrement,barcode text,d1 double,d2  double,d3  double,h1 double,h2  double,h3  double,url text,currenttime BIGINT,webcred text,color_profile text,orrcred integer,angle double,status text,username text,location text,password text,bitmask text,productdetails text,companyname text,email_id text,nfc_data text,nfc_id text,copy_proof text,j1 double,j2 double,j3 double);");

        database.execSQL("DROP TABLE filetoserver");
        database.execSQL("create table filetoserver(_id integer primary key autoincrement,username text,password text,destination text,type  text);");
    }

	/**
	 * Returns the barcodes stored in the track & trace queue.
	 * @return The list of barcodes.
	 */
	public ArrayList<String> getTrackTraceBarcodes() {
		String selectQuery = "SELECT  * FROM tracktrace";
		Cursor cursor = database.rawQuery(selectQuery,null);
		ArrayList<String> barcodes=new ArrayList<String>();
		if (cursor.moveToFirst()) {
            do {
                barcodes.add((cursor.getString(cursor.getColumnIndex("barcode"))));
            } while (cursor.moveToNext());
        }

        cursor.close();
		return barcodes;
	}

	/**
	 * Track trace queue is empty.
	 * 
	 * @return Retrun true if database is empty otherwise return false.
	 */
	public boolean trackTraceQueueEmpty() {
		try {
			// Unclaimed children are deleted first, so the emptiness check counts only parents,
			// tertiary rows and claimed children.
			database.execSQL("DELETE FROM tracktrace WHERE child_of = '0'");

			String countQuery = "SELECT COUNT(*) FROM tracktrace";
			Cursor cursor = database.rawQuery(countQuery, null);

			if (cursor != null) {
				cursor.moveToFirst();
				int count = cursor.getInt(0);

				if (count != 0) {
					return false;
				}

				cursor.close();
			}

			return true;
		} catch (SQLException e) {
			database.execSQL("create table tracktrace(_id integer primary key autoincrement,barcode text,currenttime BIGINT,webcred text,d1 double,d2  double,d3  double,h1 double,h2  double,h3  double,angle double,orrcred integer,location text,productdetails text,bitmask text,status text,color_profile text,child_of text,companyname text,copy_proof text,j1 double,j2 double,j3 double);");
		}

		return false;
	}

	/**
	 * Delete all the entries that are not part of a parent-child relation from the track & trace queue,
	 * then close the database.
	 */
	public void validateTrackTraceData() {
		database.execSQL("DELETE FROM tracktrace WHERE child_of = '0'");
		// Closes the shared connection; open() must be called again before any other method here.
		database.close();
	}

	public long pendingTrackTraceCount() {
		Log.i("Database", "Track count= "
				+ DatabaseUtils.longForQuery(database,
						"select count (*) from tracktrace", null));

		// This call also deletes unclaimed children as a side effect, so the count logged above
		// can exceed what follows.
		if (!trackTraceQueueEmpty()) {
			// Only parent ('none') and 'tertiary' rows are counted as pending, not their claimed
			// children.
			return DatabaseUtils.longForQuery(database,
					"select count (*) from tracktrace WHERE child_of = 'none'",
					null)
					+ DatabaseUtils.longForQuery(database,
							"select count (*) from tracktrace WHERE child_of = 'tertiary'",
							null);
		}

		return 0;
	}

	/**
	 * Delete the given user from the local database table that tracks logins.
	 * 
	 * @param username
	 */
	public void deleteUser(String username) {
		database.execSQL("DELETE FROM login WHERE username = ?", new Object[] { String.valueOf(username) });
	}

	/**
	 * Delete the given number of most recent entries from the SmartDNA server queue.
	 */
	public void validatePrePackagingData(String registeredCount) {
		// The argument is inserted directly into the LIMIT clause, so it must be a numeric string.
		database.execSQL("DELETE FROM toserver WHERE _id IN ( SELECT _id FROM toserver ORDER BY _id DESC LIMIT " +
				registeredCount +")" );

	}

	/**
	 * Count the entries in the SmartDNA server queue whose status is "Registered".
	 */
	public long pendingPrePackagingRegisterUpload() {
		String query = "select count (*) from toserver WHERE status = 'Registered'" ;
		long count = DatabaseUtils.longForQuery(database, query, null);
		Log.e("Test Delete PrePackaging Data",Long.toString(count));
		return count;
	}

	/**
	 * Count the entries in the SmartDNA server queue whose status is not "Registered".
	 */
	public long pendingPrePackagingVerifyUpload() {
		String query = "select count (*) from toserver WHERE status NOT IN ('Registered')" ;
		long count = DatabaseUtils.longForQuery(database, query, null);
		return count;
	}

	/**
	 * Return the barcodes of the five most recent entries in the SmartDNA server queue.
	 */
	public ArrayList<String> validateRegPrePackagingSanity() {
		// Barcodes come back newest first.
		String selectQuery = "SELECT barcode FROM toserver ORDER BY _id DESC LIMIT 5";
		Cursor cursor = database.rawQuery(selectQuery, null);

		ArrayList<String> barcodes = new ArrayList<>();
		if (cursor.moveToFirst()) {
			do {
				barcodes.add((cursor.getString(cursor.getColumnIndex("barcode"))));
			} while (cursor.moveToNext());
			cursor.moveToNext();
		}

		cursor.close();
		return barcodes;
	}
}
