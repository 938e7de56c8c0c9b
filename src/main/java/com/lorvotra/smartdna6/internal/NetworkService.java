/*
 * Runs the app's scan-label uploading, caching and syncing jobs as a started Android service,
 * choosing one job per start from the integer "fromWhere" extra. onCreate reads server URLs,
 * credentials and modes once from default shared preferences. onStartCommand builds SmartLabel
 * objects from the start extras (bundleToLabel) or from queued rows (cursorToLabel), stores them
 * through DatabaseLabel's label cache, server queue, central queue, image queue and track-trace
 * tables, and sends them through WebserviceHelper. Network work runs on a new Thread or an
 * AsyncTask, and the results come back to the calling thread through a Handler for toasts,
 * ScanData sent to SmartDnaLibrary and a local "done" broadcast from sendResult. Many paths end
 * with stopSelf, and the static uploading_data flag is set while the offline queue drain runs.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvotra.smartdna6.Communicators.ScanCodes;
import com.lorvotra.smartdna6.Communicators.ScanData;
import com.lorvotra.smartdna6.Communicators.ScanMesseges;
import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.NetworkUtils;
import com.lorvotra.smartdna6.internal.utils.NotificationUtils;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A started-only service: every job is chosen by the "fromWhere" extra of the intent passed to
 * startService, and no client binds to it.
 */
public class NetworkService extends Service {

	private final static String TAG = "NetworkService";
	/**
	 * The credentials are read from preferences in onCreate and passed to every fetch and upload
	 * call. username is also the key given to deleteUser when the server answers "unauthorised
	 * access".
	 */
	private String username, password, emailID;
	private String company_name, scanner_mode;
	/**
	 * The one helper through which every server call in this class goes: fetch, register, bitmask,
	 * file, JSON and track-trace uploads.
	 */
	WebserviceHelper webserviceHelper;

	/**
	 * regProductDets is read from preferences but can be overwritten by a Registered scan in case
	 * 1/2. mobileNumberReg can be overwritten by SaveOfflineTask token 10, so later cache writes
	 * in the same service instance reuse those values.
	 */
	String regProductDets, mobileNumberCu, mobileNumberReg;
	String verifyUrl, scan_time, brand, registerUrl, baseUrl;

	/**
	 * Default shared preferences, kept for later reads of "dep_name" and "iqr" and for writes from
	 * SaveOfflineTask.
	 */
	SharedPreferences app_prefs;
	/**
	 * Used only by sendResult to post local broadcasts to in-process receivers.
	 */
	LocalBroadcastManager broadcaster;

	/**
	 * Largest allowed difference passed to Utils.withinTolerance when case 0 compares a queued
	 * label's d and h values with the server's copy.
	 */
	private double tolerance = 0.5;
	/**
	 * COPA_RESULT is the broadcast action and COPA_MESSAGE the extra key under which sendResult
	 * puts its message.
	 */
	public final static String COPA_MESSAGE = "com.controlj.copame.backend.COPAService.COPA_MSG";
	public final static String COPA_RESULT = "com.controlj.copame.backend.COPAService.REQUEST_PROCESSED";

	// To know whether backend task is running or not
	public static boolean uploading_data;
	/**
	 * Every Nth track-trace record triggers an upload in case 7, using (count + 1) %
	 * TrackTraceLimit. With a limit of 5 and 4 stored rows, (4 + 1) % 5 == 0, so the record is
	 * flagged and uploaded.
	 */
	private int TrackTraceLimit;
	/**
	 * Reset from the extras on every start, with "" when absent. Case 5 and SaveOfflineTask read
	 * these fields instead of the label's own NFC values.
	 */
	String nfcData = "";
	String nfcUID = "";

	/**
	 * Extras of the most recent start. Worker runnables read this field rather than a local copy,
	 * so they see whatever a later onStartCommand stored.
	 */
	private Bundle bundle;

	/**
	 * Runs once per service instance, so the values cached here, such as brand and the URLs, stay
	 * fixed until the service is destroyed and recreated.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		webserviceHelper = new WebserviceHelper(this);
		app_prefs = PreferenceManager.getDefaultSharedPreferences(this);
		baseUrl = app_prefs.getString("url", null);
		// Both endpoints are the "url" preference plus a suffix: a base value "B" gives
		// "B/register/" for registration and "B/fetch" for lookups.
		registerUrl = app_prefs.getString("url", null) + "/register/";
		verifyUrl = app_prefs.getString("url", null) + "/fetch";
		regProductDets = app_prefs.getString("regProductDets", "Not found");

		mobileNumberCu = app_prefs.getString("MOBILE_NUMBER", "none");
		mobileNumberReg = app_prefs.getString("mobile_number_reg", "none");
		// Falls back to the regular-mode string resource. SaveOfflineTask compares this value with
		// "track_trace" to decide how token 12 is stored.
		scanner_mode = app_prefs.getString("scanner_mode",
				getResources().getString(R.string.scanner_mode_regular));
		brand = app_prefs.getString("dep_name", null);
		username = app_prefs.getString("userName", null);
		password = app_prefs.getString("password", null);
		company_name = app_prefs.getString("dep_name", null);
		// Defaults to 0 when the preference was never written.
		TrackTraceLimit = app_prefs.getInt("auto_scan_limit", 0);

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Returning null makes the service start-only. Callers communicate through intent extras and
	 * the COPA_RESULT broadcast.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Dispatches on "fromWhere": 0 drains the server queue, 1/2 register one scan, 3 fetches
	 * server data into the cache, 4 uploads queued images, 5 queues a scan without uploading, 6
	 * bulk-uploads the queue as JSON, and 7 records track-trace data. Any other value, including
	 * the default -1, does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent skips all work and goes straight to the superclass's return value.
		if (intent != null) { 
			bundle = intent.getExtras();
			final int fromWhere = bundle.getInt("fromWhere", -1);
			
			emailID = bundle.getString("email_id", "none");
			// Re-read on every start, so a "dep_name" change after onCreate reaches company_name,
			// while brand keeps the value from onCreate.
			company_name = app_prefs.getString("dep_name", null);
			nfcData = bundle.getString("nfcData","");
			nfcUID = bundle.getString("nfcUID","");
			
			switch (fromWhere) {
			// Case 0 does nothing when offline; otherwise it re-checks each queued label against
			// the server before uploading it.
			case 0:
				if (!NetworkUtils.isOnline(NetworkService.this)) {
					break;
				}
				// Flags and counters are kept as strings in a final map so that both the worker
				// runnable and the result runnable posted to the handler can read and change them.
				// They are parsed back with Boolean.valueOf and Integer.valueOf.
				final Map<String, String> variables = new HashMap<String, String>();
				variables.put("errorInReg", "false");
				variables.put("statusSwaped", "false");
				variables.put("totalUploaded", "0");
				variables.put("uploadCounter", "0");
				// Created on the thread calling onStartCommand, the service's main thread, so
				// runnables posted to it can show toasts.
				final Handler handler = new Handler();
				Runnable r = new Runnable() {
					@Override
					public void run() {
						uploading_data = true;
						Log.i(TAG, "Online task started");
						DatabaseLabel db = new DatabaseLabel(NetworkService.this);
						db.open();
						int totalUploaded = 0;
						Cursor cursor;
						cursor = db.getFromServerQueue();
						// uploadCounter is the number of queued rows before any upload.
						// totalUploaded later counts only rows answered with a plain "Success",
						// and the result toast compares the two.
						variables.put("uploadCounter", String.valueOf(cursor.getCount()));
						if (cursor != null) {
							cursor.moveToFirst();
							String response = null;
							String fetched_data = "none";
							while (!cursor.isAfterLast()) {
								SmartLabel label = NetworkService.this
										.cursorToLabel(cursor);
								Log.i(TAG, "Service registering barcode is "
										+ label.getBarcode());
								response = null;
								// One server lookup per row. Like the "none" case in
								// SaveOfflineTask, a "none" reply means the server holds no record
								// for that barcode and company.
								fetched_data = webserviceHelper.fetchDataFromUrl(verifyUrl, username, password, label.getBarcode(), label.getCompanyName(), "NA");
								try {
									// The label is uploaded as stored when it is Registered and
									// the server has no record yet, or when its status is
									// Verified, Tampered, Tampered with line cut, Label Error,
									// Discrepant Label or Unregistered, whatever the lookup
									// returned.
									if ((fetched_data != null
											&& fetched_data
													.equalsIgnoreCase("none") && label
											.getStatus().equalsIgnoreCase(
													"Registered"))
											|| label.getStatus().equalsIgnoreCase("Verified") 
											   || label.getStatus().equalsIgnoreCase("Tampered") 
											   || label.getStatus().equalsIgnoreCase("Tampered with line cut") 
											   || label.getStatus().equalsIgnoreCase("Label Error")
											   || label.getStatus().equalsIgnoreCase("Discrepant Label")
											   || label.getStatus().equalsIgnoreCase("Unregistered")) {
										response = webserviceHelper
												.registerDataToUrl(
														label.getUrl(),
														label.getBarcode(),
														label.getTime(),
														label.getWebcred(),
														label.getColorProfile(),
														label.getOrrcred(),
														label.getD1(),
														label.getD2(),
														label.getD3(),
														label.getH1(),
														label.getH2(),
														label.getH3(),
														label.getAngle(),
														label.getStatus(),
														label.getUser(),
														label.getLocation(),
														mobileNumberCu,
														label.getPassword(),
														label.getBitmask(),
														label.getProductDetails(),
														label.getEmailId(),
														label.getCompanyName(),
														label.getNfcData(),
														label.getNfcUID(),
														label.getCopyProofString(),
														label.getJ1(),
														label.getJ2(),
														label.getJ3());
										Log.i(TAG, "Offline data upload response "
												+ response);
									} else if ((fetched_data != null
											&& !fetched_data
													.equalsIgnoreCase("none") && label
											.getStatus().equalsIgnoreCase(
													"Registered"))) {
										// This branch handles a Registered label the server
										// already knows. For example,
										// "1.0|2.0|3.0|45|4.0|5.0|6.0|details" splits into eight
										// fields, and field 7 is sent as the product details
										// instead of the label's own.
										List<String> list = Arrays.asList(fetched_data.split(Pattern.quote("|")));
										Log.i(TAG, "Offline data upload response fetched data" + list
												+ " acred" + fetched_data);
										// The queued Registered status is replaced: "Verified"
										// when all six values lie within tolerance of the server's
										// copy, otherwise "Tampered".
										String product_status;
										// Fetched values are split on "|" and compared field by
										// field: indexes 0 to 2 against d1 to d3, and 4 to 6
										// against h1 to h3. Index 3 is skipped because the
										// tokenizer in SaveOfflineTask reads it as the angle.
										product_status = Utils.withinTolerance(new double[]{
												Double.valueOf(list.get(0)), Double.valueOf(list.get(1)),
												Double.valueOf(list.get(2)), Double.valueOf(list.get(4)),
												Double.valueOf(list.get(5)), Double.valueOf(list.get(6))},
												new double[]{label.getD1(), label.getD2(), label.getD3(),
														label.getH1(), label.getH2(), label.getH3()},
												tolerance) ? "Verified" : "Tampered";
										
										response = webserviceHelper
												.registerDataToUrl(
														label.getUrl(),
														label.getBarcode(),
														label.getTime(),
														label.getWebcred(),
														label.getColorProfile(),
														label.getOrrcred(),
														label.getD1(),
														label.getD2(),
														label.getD3(),
														label.getH1(),
														label.getH2(),
														label.getH3(),
														label.getAngle(),
														product_status,
														label.getUser(),
														label.getLocation(),
														mobileNumberCu,
														label.getPassword(),
														label.getBitmask(),
														list.get(7),
														label.getEmailId(),
														label.getCompanyName(),
														label.getNfcData(),
														label.getNfcUID(),
														label.getCopyProofString(),
														label.getJ1(),
														label.getJ2(),
														label.getJ3());
										// Marks that at least one row was sent with a recomputed
										// status. It selects the "swaped status" toasts below.
										variables.put("statusSwaped", "true");
										Log.i(TAG, "Offline data upload response "
												+ response);
									}
									// Only a plain "Success" removes the row. Any other reply,
									// including "Success-P*", leaves the row in the queue for the
									// next run. response is reset per row, so a row that takes
									// neither branch stays queued.
									if (response != null
											&& response.equals("Success")) { 
										totalUploaded++;
										db.deleteItemfromQueue(label.getId());
									}

								} catch (Exception e) {
									// Any exception in a row, such as a non-numeric fetched field
									// or fewer than eight fields, flags the error toast. The row
									// stays queued and the loop moves on to the next row.
									variables.put("errorInReg", "true");
								}

								Log.i(TAG, "Service registered " + label.getBarcode());
								cursor.moveToNext();
							}
							cursor.close();
						}
						variables.put("totalUploaded", String.valueOf(totalUploaded));
						// Pushes central-queue rows while db is still open. syncToCentral needs an
						// open database and does not close it.
						syncToCentral(db);
						db.close();
						handler.post(new Runnable() {
							public void run() {
								// Toasts are chosen in this order: error, all uploaded with a
								// swap, partial with a swap, all uploaded, then partial. For
								// example, 3 queued, 2 uploaded and no swap gives "Successfully
								// uploaded 2 out of 3 id(s)". An empty queue gives 0 equal to 0
								// and the success toast.
								if (Boolean.valueOf(variables.get("errorInReg"))) {
									ToastUtils.showToast(NetworkService.this,
											"Failed to register one or more data.",
											ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_LONG);
								} else if (Boolean.valueOf(variables.get("statusSwaped"))
										&& Integer.valueOf(variables.get("uploadCounter"))
												.equals(Integer.valueOf(variables
														.get("totalUploaded")))) {
									ToastUtils
											.showToast(
													NetworkService.this,
													"Successfully uploaded all offline scan data, but swaped status of one or more offline id(s)",
													ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
								} else if (Boolean.valueOf(variables.get("statusSwaped"))
										&& Integer.valueOf(variables.get("uploadCounter")) > Integer.valueOf(variables
												.get("totalUploaded"))) {
									ToastUtils
											.showToast(
													NetworkService.this,
													"Successfully uploaded "
															+ variables.get("totalUploaded")
															+ " out of "
															+ variables.get("uploadCounter")
															+ " id(s) and swaped status of one or more offline id(s).",
													ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
								} else if (Integer.valueOf(variables.get("uploadCounter"))
										.equals(Integer.valueOf(variables.get("totalUploaded")))) {
									ToastUtils.showToast(NetworkService.this,
											"Successfully uploaded all offline scan data.",
											ToastUtils.TOAST_TYPE_SUCCESS, Toast.LENGTH_LONG);
								} else {
									ToastUtils.showToast(NetworkService.this,
											"Successfully uploaded "
													+ variables.get("totalUploaded") + " out of "
													+ variables.get("uploadCounter") + " id(s)",
											ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
								}
								// Receivers get "done" before the flag is cleared and the service
								// stops.
								sendResult("done");
								uploading_data = false;
								stopSelf();
							}
						});
					}
				};
				Thread t = new Thread(r);
				t.start();
				break;
			// Cases 1 and 2 handle one fresh scan: cache it locally, then upload it when online or
			// queue it when offline.
			case 1:
			case 2:
				Log.i(TAG, "Starting register task");
				final Handler rhandler = new Handler();
				Runnable rr = new Runnable() {
					public void run() {
						// Registered and Unregistered scans read the measured "result*" keys. Any
						// other status, such as Verified, caches the server-fetched "fetch*"
						// values instead.
						boolean offlineFetch = false;
						// A one-element array so the result runnable posted to rhandler can read a
						// flag set by this worker.
						final boolean offline[] = {false};
						SmartLabel label;

						if (bundle != null
								&& (bundle.getString("status")
										.equalsIgnoreCase("Registered") || bundle
										.getString("status")
										.equalsIgnoreCase("Unregistered"))) {
							offlineFetch = false;
						} else {
							offlineFetch = true;
						}
						label = bundleToLabel(offlineFetch, bundle);
						Log.i(TAG, "Mobile Number saved" + mobileNumberReg);
						// Unregistered scans are never cached. Bundle.getString("status") must be
						// present here, since it is dereferenced directly.
						if (bundle != null
								&& !bundle.getString("status")
										.equalsIgnoreCase("Unregistered")) {
							if (bundle.getString("status").equals(
									"Registered")) {
								// A Registered scan replaces the shared regProductDets field,
								// which every later cache write in this instance then uses.
								regProductDets = label.getProductDetails();
							}

							// For the "Pioneer" brand, a Verified scan whose fetched d1 is exactly
							// 0 caches the measured d1 to d3 and copy-proof values. The h values
							// and angle still come from the fetched keys.
							if (brand.equals("Pioneer")
									&& bundle.getDouble("fetchd1",
											Double.MIN_VALUE) == 0
									&& bundle.getString("status")
											.equalsIgnoreCase("Verified")) {
								saveDataToLabelDatabase(
										label.getBarcode(),
										bundle.getDouble("resultd1",
												Double.MIN_VALUE),
										bundle.getDouble("resultd2",
												Double.MIN_VALUE),
										bundle.getDouble("resultd3",
												Double.MIN_VALUE),
										label.getH1(),
										label.getH2(),
										label.getH3(),
										label.getAngle(),
										regProductDets,
										label.getCompanyName(),
										mobileNumberReg,
										Utils.formattedTime(String.valueOf(label.getTime())),
										label.getNfcData(),label.getNfcUID(),bundle.getIntegerArrayList("resultCopyProof"),label.getJ1(),label.getJ2(),label.getJ3());
							} else {
								saveDataToLabelDatabase(label.getBarcode(),
										label.getD1(), label.getD2(),
										label.getD3(), label.getH1(),
										label.getH2(), label.getH3(),
										label.getAngle(), regProductDets,
										label.getCompanyName(),
										mobileNumberReg,
										Utils.formattedTime(String.valueOf(label.getTime()))
										,label.getNfcData(),label.getNfcUID(),label.getCopyProof(),label.getJ1(),label.getJ2(),label.getJ3());
							}

						}
							
							// The upload always uses the measured "result*" values, whichever set
							// was cached above.
							label = bundleToLabel(false, bundle);
							String response = "";

							if (NetworkUtils.isOnline(NetworkService.this)) {

								boolean skip = false;
								try {
									// Sends the label's new bitmask before registration. Any
									// failure is only printed and does not stop the registration.
									final JSONArray bitMask = new JSONArray();
									final JSONObject bitobj = new JSONObject();
									bitobj.put("barcode", label.getBarcode());
									bitobj.put("new_bitmask",
											label.getNewBitmask());
									bitMask.put(bitobj);

									// Upload bitmask
									webserviceHelper.registerBitmask(bitMask
											.toString());
								} catch (Exception e) {
									e.printStackTrace();
								}

								// To check if any asset already registered or
								// not
								if (label.getStatus().equalsIgnoreCase(
										"Registered")) {
									String fetchedBc = webserviceHelper.fetchDataFromUrl(verifyUrl, username, password, label.getBarcode(), label.getCompanyName(), "NA");
									
									// A Registered label already known to the server is not sent
									// again unless the "iqr" preference is true.
									if (fetchedBc != null && !fetchedBc.equalsIgnoreCase("none") && !app_prefs.getBoolean("iqr", false)) {
										skip = true;
									}
								}
								
								
								// When skipped, response stays "", so no branch in the result
								// runnable matches and nothing is deleted.
								if (!skip) {
									response = webserviceHelper
											.registerDataToUrl(
													label.getUrl(),
													label.getBarcode(),
													label.getTime(),
													label.getWebcred(),
													label.getColorProfile(),
													label.getOrrcred(),
													label.getD1(),
													label.getD2(),
													label.getD3(),
													label.getH1(),
													label.getH2(),
													label.getH3(),
													label.getAngle(),
													label.getStatus(),
													label.getUser(),
													label.getLocation(),
													mobileNumberCu,
													label.getPassword(),
													label.getBitmask(),
													label.getProductDetails(),
													label.getEmailId(),
													label.getCompanyName(),
													label.getNfcData(),label.getNfcUID(),label.getCopyProofString(),
													label.getJ1(),label.getJ2(),label.getJ3());
									Log.i("Value of h1,h2 and h3 from register:",
											label.getH1()+" "+label.getH2()+" "+label.getH3());
									Log.i("Value of d1,d2 and d3 from register:",
											label.getD1()+" "+label.getD2()+" "+label.getD3());
									Log.i(TAG, "Server response:" + response);
								}
							} else {
								// Offline Unregistered events are not queued, only reported by
								// toast. Every other status goes to the server queue, with the
								// service's company_name rather than the label's.
								if (label.getStatus().equalsIgnoreCase(
										"Unregistered")) {
									offline[0] = true;

								} else {
									DatabaseLabel db = new DatabaseLabel(
											NetworkService.this);
									db.open();
									db.addToServerQueue(label.getBarcode(),
											label.getD1(), label.getD2(),
											label.getD3(), label.getH1(),
											label.getH2(), label.getH3(),
											label.getUrl(), label.getTime(),
											label.getWebcred(),
											label.getColorProfile(),
											label.getOrrcred(),
											label.getAngle(),
											label.getStatus(), label.getUser(),
											label.getLocation(),
											label.getPassword(),
											label.getBitmask(),
											label.getProductDetails(),
											label.getEmailId(), company_name,
											label.getNfcData(),label.getNfcUID(),label.getCopyProofString(),
											label.getJ1(),label.getJ2(),label.getJ3(),
											label.getNewBitmask());
									db.close();
								}
							}

							// Final copies so the result runnable posted to rhandler can capture
							// them.
							final String finalResult = response;
							final SmartLabel finalLabel = label;

							rhandler.post(new Runnable() {
								@Override
								public void run() {
									DatabaseLabel db = new DatabaseLabel(
											NetworkService.this);
									db.open();

									if (offline[0]) {// Offline with an unregistered status
										ToastUtils.showToast(
												NetworkService.this,
												"You are offline, event can not be reported.",
												ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_LONG);
									}

									// "Success" and "Success-P1" to "Success-P10" each delete
									// finalLabel.getId() from the server queue and close db. P1 to
									// P3 also send a ScanData code. P4 to P10 show a toast and a
									// notification using brand.
									if (finalResult != null
											&& finalResult.equals("Success")) {
										ScanData s = new ScanData(ScanCodes.NETWORK_RESPONSE_SUCCESS,
												ScanMesseges.NETWORK_RESPONSE_SUCCESS,
												finalLabel.getBarcode(), "", "",
												"", "", "", "", "");
										SmartDnaLibrary.getInstance()
												.sendData(s);
										db.deleteItemfromQueue(finalLabel
												.getId());
										db.close();
									} else if (finalResult != null
											&& finalResult.equals("Success-P1")) {
										ScanData s = new ScanData(
												ScanCodes.NETWORK_FEW_ASSET_SKIPPED,
												ScanMesseges.NETWORK_FEW_ASSET_SKIPPED,
												finalLabel.getBarcode(), "", "",
												"", "", "", "", "");
										SmartDnaLibrary.getInstance()
												.sendData(s);
										db.deleteItemfromQueue(finalLabel
												.getId());
										db.close();
										ToastUtils
												.showToast(
														NetworkService.this,
														"Upload completed, few assets skipped (already registered), please check sAMM to view details",
														ToastUtils.TOAST_TYPE_ERROR, 1000);

									} else if (finalResult != null
											&& finalResult.equals("Success-P2")) {
										ScanData s = new ScanData(
												ScanCodes.NETWORK_INCONSISTANT_DATA,
												ScanMesseges.NETWORK_INCONSISTANT_DATA,
												finalLabel.getBarcode(), "", "",
												"", "", "", "", "");
										SmartDnaLibrary.getInstance()
												.sendData(s);
										db.deleteItemfromQueue(finalLabel
												.getId());
										db.close();
										ToastUtils
												.showToast(
														NetworkService.this,
														"Upload completed, few assets skipped (inconsistent data), please check sAMM to view details",
														ToastUtils.TOAST_TYPE_ERROR, 1000);
									} else if (finalResult != null
											&& finalResult.equals("Success-P3")) {
										ScanData s = new ScanData(
												ScanCodes.NETWORK_REGISTRATION_LOCKED,
												ScanMesseges.NETWORK_REGISTRATION_LOCKED,
												finalLabel.getBarcode(), "", "",
												"", "", "", "", "");
										SmartDnaLibrary.getInstance()
												.sendData(s);
										ToastUtils
												.showToast(
														NetworkService.this,
														"Registration not allowed. Please contact your admin",
														ToastUtils.TOAST_TYPE_ERROR, 5000);
										db.deleteItemfromQueue(finalLabel.getId());
										db.close();

									} else if (finalResult != null
											&& finalResult.equals("Success-P4")) {
										ToastUtils
												.showToast(
														NetworkService.this,
														"Registration with Internal Reference not allowed",
														ToastUtils.TOAST_TYPE_ERROR, 5000);
										db.deleteItemfromQueue(finalLabel
												.getId());
										db.close();
										NotificationUtils.Notification(NetworkService.this,"Registration with Internal Reference not allowed", brand);
									} else if (finalResult != null
											&& finalResult.equals("Success-P5")) {
										ToastUtils.showToast(NetworkService.this,
												"Loyalty is already claimed",
												ToastUtils.TOAST_TYPE_ERROR, 5000);
										db.deleteItemfromQueue(finalLabel
												.getId());
										db.close();
										NotificationUtils.Notification(NetworkService.this,"Loyalty is already claimed", brand);
									} else if (finalResult != null
											&& finalResult.equals("Success-P6")) {
										ToastUtils
												.showToast(
														NetworkService.this,
														"External Scan not done: Loyalty Claim not possible",
														ToastUtils.TOAST_TYPE_ERROR, 5000);
										db.deleteItemfromQueue(finalLabel
												.getId());
										db.close();
										NotificationUtils.Notification(NetworkService.this,"External Scan not done: Loyalty Claim not possible", brand);
									} else if (finalResult != null
											&& finalResult.equals("Success-P7")) {
										ToastUtils
												.showToast(
														NetworkService.this,
														"Loyalty Scan not done within 1 hour of External Scan",
														ToastUtils.TOAST_TYPE_ERROR, 5000);
										db.deleteItemfromQueue(finalLabel
												.getId());
										db.close();
										NotificationUtils.Notification(NetworkService.this,"Loyalty Scan not done within 1 hour of External Scan", brand);
									} else if (finalResult != null
											&& finalResult.equals("Success-P8")) {
										ToastUtils
												.showToast(
														NetworkService.this,
														"Loyalty claimed successfully", ToastUtils.TOAST_TYPE_SUCCESS,
														5000);
										db.deleteItemfromQueue(finalLabel
												.getId());
										db.close();
										NotificationUtils.Notification(NetworkService.this,"Loyalty claimed successfully", brand);
									} else if (finalResult != null
											&& finalResult.equals("Success-P9")) {
										ToastUtils
												.showToast(
														NetworkService.this,
														"External registration not possible prior to Internal registration", ToastUtils.TOAST_TYPE_SUCCESS,
														5000);
										db.deleteItemfromQueue(finalLabel
												.getId());
										db.close();
										NotificationUtils.Notification(NetworkService.this,"External registration not possible prior to Internal registration", brand);
									} else if (finalResult != null
											&& finalResult.equals("Success-P10")) {
										db.deleteItemfromQueue(finalLabel
												.getId());
										db.close();
										NotificationUtils.Notification(NetworkService.this,"Loyalty Claim Invalidated - No External Registration Found", brand);
										ToastUtils.showToast(NetworkService.this,
												"Loyalty Claim Invalidated - No External Registration Found ",
												ToastUtils.TOAST_TYPE_ERROR, 1000);
									}

									// Checked apart from the chain above. The stored user for the
									// current username is deleted, so the user must log in again.
									if (finalResult != null
											&& finalResult
													.equals("unauthorised access")) {
										ScanData s = new ScanData(
												ScanCodes.INVALID_USER,
												ScanMesseges.INVALID_USER,
												finalLabel.getBarcode(), "", "",
												"", "", "", "", "");
										SmartDnaLibrary.getInstance()
												.sendData(s);
										ToastUtils
												.showToast(
														NetworkService.this,
														"Invalid Username/Password.Re-Login & upload",
														ToastUtils.TOAST_TYPE_ERROR,
														1000);
										db.deleteUser(username);

									}
									// Closes db for paths that did not close it above, such as an
									// empty response or "unauthorised access".
									db.close();

									stopSelf();
								}
							});
					}
				};
				Thread tt = new Thread(rr);
				tt.start();
				break;

			// Fetches server records for a comma-separated barcode list into the local cache. The
			// AsyncTask is started here on the main thread. When offline, only a toast is shown
			// and the service is not stopped.
			case 3:
				if (NetworkUtils.isOnline(NetworkService.this)) {
					new SaveOfflineTask()
							.execute(new String[] {
									bundle.getString("barcode"),
									bundle.getString("company_name") });
					Log.i("NetWorkService", "Fetching data for "
							+ bundle.getString("company_name", null));
				} else {
					ToastUtils.showToast(NetworkService.this,
							"You are offline, unable to fetch scan data.",
							ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_LONG);
				}
				break;

			case 4:
				// Upload Image
				final Handler imagehandler = new Handler();
				Runnable uploadImage = new Runnable() {

					// Holds the last upload reply. It stays "0" if the image queue is empty, and
					// that is what the final log shows.
					String response = "0";

					@Override
					public void run() {
						Log.i(TAG, "Starting uploading image files");
						DatabaseLabel db = new DatabaseLabel(NetworkService.this);
						db.open();
						Cursor cursor1 = db.getFromServerQueue2();
						// Starts at 1 and drops to 0 as soon as any file fails, which decides both
						// the message and the "show_image_warning" broadcast.
						int responseFlag = 1;

						if (cursor1 != null) {
							cursor1.moveToFirst();
							while (!cursor1.isAfterLast()) {
								Log.i(TAG, "Starting upload file");
								response = webserviceHelper
										.uploadFile(
												cursor1.getString(cursor1
														.getColumnIndex("username")),
												cursor1.getString(cursor1
														.getColumnIndex("password")),
												cursor1.getString(cursor1
														.getColumnIndex("destination")),
												cursor1.getString(cursor1
														.getColumnIndex("type")),
												baseUrl);

								Log.i(TAG,
										response
												+ " File destination: "
												+ cursor1.getString(cursor1
														.getColumnIndex("destination"))
												+ " Type "
												+ cursor1.getString(cursor1
														.getColumnIndex("type"))
												+ " Column ID "
												+ cursor1.getInt(cursor1
														.getColumnIndex("_id")));

								// "OK" and "FNFE" both end the queue entry and delete the local
								// file. Any other reply keeps the row for a later run.
								if (response.equals("OK")
										|| response.equals("FNFE")) {
									db.deleteItemfromQueue2(cursor1.getInt(cursor1
											.getColumnIndex("_id")));
									File file = new File(cursor1
											.getString(cursor1
													.getColumnIndex("destination")));
									if (file.exists()) {
										file.delete();
									}
								} else {
									responseFlag = 0;
								}
								cursor1.moveToNext();
							}
							cursor1.close();
						}
						db.close();

						Log.i(TAG, "Upload image: Let see the response code: " + response);
						String msg = null;
						if (responseFlag != 0) {
							msg = "image uploaded successfully";
						} else {
							msg = "image uploaded failed";
						}
						if (responseFlag == 0) {
							// Sent before "done" so receivers know about the failure when the job
							// finishes.
							sendResult("show_image_warning");
						}
						Log.i(TAG, "Upload Image:" + msg);
						sendResult("done");
						// The toast is posted to the main thread, while stopSelf is called
						// directly from this worker thread.
						imagehandler.post(new Showmsg(msg));
						stopSelf();
					}
				};
				Thread uploadImages = new Thread(uploadImage);
				uploadImages.start();
				break;

			// Case 5 caches the scan and always adds it to the server queue without trying the
			// network. Case 0 or case 6 sends it later.
			case 5:
				Log.i(TAG, "Starting register to loacal db task");
				final Handler thandler = new Handler();
				Runnable tr = new Runnable() {
					public void run() {

						boolean offlineFetch;

						if (bundle != null
								&& (bundle.getString("status")
										.equalsIgnoreCase("Registered") || bundle
										.getString("status")
										.equalsIgnoreCase("Unregistered"))) {
							offlineFetch = false;
						} else {
							offlineFetch = true;
						}
						SmartLabel label = bundleToLabel(offlineFetch, bundle);
						Log.i(TAG, "Mobile Number saved" + mobileNumberReg);
						if (bundle != null
								&& !bundle.getString("status")
										.equalsIgnoreCase("Unregistered")) {
							// Uses the service's nfcData and nfcUID fields, which default to ""
							// when the extras are absent, whereas label.getNfcData() would be
							// null.
							saveDataToLabelDatabase(label.getBarcode(),
									label.getD1(), label.getD2(),
									label.getD3(), label.getH1(),
									label.getH2(), label.getH3(),
									label.getAngle(), regProductDets,
									label.getCompanyName(),
									mobileNumberReg,
									Utils.formattedTime(String.valueOf(label.getTime())),
									nfcData,nfcUID,label.getCopyProof(),label.getJ1(),label.getJ2(),label.getJ3());
						}

						// As in case 1/2, the queued copy carries the measured "result*" values.
						label = bundleToLabel(false, bundle);

						// Upload to server queue
						DatabaseLabel db = new DatabaseLabel(NetworkService.this);
						db.open();
						db.addToServerQueue(label.getBarcode(), label.getD1(),
								label.getD2(), label.getD3(), label.getH1(),
								label.getH2(), label.getH3(), label.getUrl(),
								label.getTime(), label.getWebcred(),
								label.getColorProfile(), label.getOrrcred(),
								label.getAngle(), label.getStatus(),
								label.getUser(), label.getLocation(),
								label.getPassword(), label.getBitmask(),
								label.getProductDetails(), label.getEmailId(),
								company_name, label.getNfcData(),label.getNfcUID(),label.getCopyProofString(),
								label.getJ1(),label.getJ2(),label.getJ3(),label.getNewBitmask());
						db.close();

						thandler.post(new Runnable() {
							@Override
							public void run() {
								stopSelf();
							}
						});
					}
				};
				Thread upload = new Thread(tr);
				upload.start();
				break;
			// Case 6 uploads the whole server queue in one request as a JSON file and clears the
			// queue on any success code.
			case 6:
				final Handler filehandler = new Handler();
				Runnable uploadFile = new Runnable() {
					@Override
					public void run() {
						Map<String, Object> result = new HashMap<String, Object>();
						DatabaseLabel db = new DatabaseLabel(NetworkService.this);
						db.open();
						Cursor cursor1 = db.getFromServerQueue();
						// cursor2Json returns the path of the written JSON file, not the JSON
						// text, and that path is what uploadJSON receives.
						String json_result = cursor2Json(cursor1);
						if (cursor1 != null) {
							cursor1.close();
						}
						// Central-queue rows are pushed before the main upload and before db is
						// closed.
						syncToCentral(db);
						db.close();
						// Stored in a map so the result runnable posted to filehandler can read
						// the reply.
						result.put("response", webserviceHelper
								.uploadJSON(username, password, scanner_mode,
										json_result, mobileNumberCu, baseUrl));
						filehandler.post(new Runnable() {
							@Override
							public void run() {
								DatabaseLabel db = new DatabaseLabel(NetworkService.this);
								db.open();
								// "Success" and every "Success-P1" to "Success-P10" delete the
								// entire server queue. Only Success, P1, P2, P3 and "unauthorised
								// access" also send ScanData. Any other reply, including null,
								// leaves the queue and broadcasts "show_warning".
								if (result.get("response") != null
										&& result.get("response").equals("Success")) {
									db.deleteServerQueue();
									ToastUtils.showToast(NetworkService.this,
											"Data uploaded successfully",
											ToastUtils.TOAST_TYPE_SUCCESS, 1000);
									ScanData s = new ScanData(ScanCodes.NETWORK_RESPONSE_SUCCESS,
											ScanMesseges.NETWORK_RESPONSE_SUCCESS, "", "",
											"", "", "", "", "", "");
									SmartDnaLibrary.getInstance().sendData(s);
								} else if (result.get("response") != null
										&& result.get("response").equals(
												"Success-P1")) {
									db.deleteServerQueue();
									ToastUtils
											.showToast(
													NetworkService.this,
													"Upload completed, few assets skipped (already registered), please check sAMM to view details",
													ToastUtils.TOAST_TYPE_ERROR, 1000);
									ScanData s = new ScanData(
											ScanCodes.NETWORK_FEW_ASSET_SKIPPED,
											ScanMesseges.NETWORK_FEW_ASSET_SKIPPED,
											"", "", "", "", "", "", "", "");
									SmartDnaLibrary.getInstance().sendData(s);

								} else if (result.get("response") != null
										&& result.get("response").equals(
												"Success-P2")) {
									db.deleteServerQueue();
									ToastUtils
											.showToast(
													NetworkService.this,
													"Upload completed, few assets skipped (inconsistent data), please check sAMM to view details",
													ToastUtils.TOAST_TYPE_ERROR, 1000);
									ScanData s = new ScanData(
											ScanCodes.NETWORK_INCONSISTANT_DATA,
											ScanMesseges.NETWORK_INCONSISTANT_DATA,
											"", "", "", "", "", "", "", "");
									SmartDnaLibrary.getInstance().sendData(s);
								} else if (result.get("response") != null
										&& result.get("response").equals(
												"Success-P3")) {
									ToastUtils
											.showToast(
													NetworkService.this,
													"Registration not allowed. Please contact your admin",
													ToastUtils.TOAST_TYPE_ERROR, 5000);
									db.deleteServerQueue();

									ScanData s = new ScanData(
											ScanCodes.NETWORK_REGISTRATION_LOCKED,
											ScanMesseges.NETWORK_REGISTRATION_LOCKED,
											"", "", "", "", "", "", "", "");
									SmartDnaLibrary.getInstance().sendData(s);
								} else if (result.get("response") != null
										&& result.get("response").equals(
												"Success-P4")) {
									ToastUtils
											.showToast(
													NetworkService.this,
													"Registration with Internal Reference not allowed",
													ToastUtils.TOAST_TYPE_ERROR, 5000);
									db.deleteServerQueue();
								} else if (result.get("response") != null
										&& result.get("response").equals(
												"Success-P5")) {
									ToastUtils.showToast(NetworkService.this,
											"Loyalty is already claimed",
											ToastUtils.TOAST_TYPE_ERROR, 5000);
									db.deleteServerQueue();
								} else if (result.get("response") != null
										&& result.get("response").equals(
												"Success-P6")) {
									ToastUtils
											.showToast(
													NetworkService.this,
													"External Scan not done: Loyalty Claim not possible",
													ToastUtils.TOAST_TYPE_ERROR, 5000);
									db.deleteServerQueue();
								} else if (result.get("response") != null
										&& result.get("response").equals(
												"Success-P7")) {
									ToastUtils
											.showToast(
													NetworkService.this,
													"Loyalty Scan not done within 1 hour of External Scan",
													ToastUtils.TOAST_TYPE_ERROR, 5000);
									db.deleteServerQueue();
								} else if (result.get("response") != null
										&& result.get("response").equals(
												"Success-P8")) {
									ToastUtils.showToast(NetworkService.this,
											"Loyalty claimed successfully", ToastUtils.TOAST_TYPE_SUCCESS,
											5000);
									db.deleteServerQueue();
								} else if (result.get("response") != null
										&& result.get("response").equals(
												"Success-P9")) {
									ToastUtils
											.showToast(
													NetworkService.this,
													"External registration not possible prior to Internal registration", ToastUtils.TOAST_TYPE_ERROR,
													5000);
									db.deleteServerQueue();
								} else if (result.get("response") != null
										&& result.get("response").equals(
												"Success-P10")) {
									db.deleteServerQueue();
									ToastUtils
											.showToast(
													NetworkService.this,
													"Loyalty Claim Invalidated - No External Registration Found ",
													ToastUtils.TOAST_TYPE_ERROR, 1000);
								} else if (result.get("response") != null
										&& result.get("response").equals(
												"unauthorised access")) {
									ToastUtils
											.showToast(
													NetworkService.this,
													"Invalid Username/Password.Re-Login & upload",
													ToastUtils.TOAST_TYPE_ERROR, 1000);
									db.deleteUser(username);
									ScanData s = new ScanData(
											ScanCodes.INVALID_USER,
											ScanMesseges.INVALID_USER,
											"", "", "", "", "", "", "", "");
									SmartDnaLibrary.getInstance().sendData(s);
								} else {
									sendResult("show_warning");
								}
								db.close();
								// "done" is broadcast for every reply, after any warning.
								sendResult("done");
								stopSelf();
							}
						});
					}
				};
				Thread f_upload = new Thread(uploadFile);
				f_upload.start();
				break;
			// Case 7 runs on the calling thread, with no worker thread. It stores a track-trace
			// record and uploads every TrackTraceLimit-th record, or uploads at once for queued
			// offline data.
			case 7:
				SmartLabel label = bundleToLabel(false, bundle);
				DatabaseLabel db = new DatabaseLabel(NetworkService.this);
				db.open();
				Log.e("db data :", " "
						+ ((db.getDataCount() + 1L) % TrackTraceLimit));
				// With offline_data set to 1, no new record is added: the stored rows are
				// validated and uploaded.
				if (bundle.getInt("offline_data", 0) == 1) {
					db.validateTrackTraceData();
					db.close();
					UploadTrackTraceData();
				} else {
					// Synchronized on the service instance. ControllerActivity.TrackTraceUpdate is
					// 1 while the record is written and possibly uploaded, then reset to 0.
					synchronized (this) {
						ControllerActivity.TrackTraceUpdate = 1;
						// With a limit of 10 and 9 stored rows, (9 + 1) % 10 == 0, so this record
						// is stored with the true flag and the batch is uploaded. Otherwise it is
						// stored with false.
						if ((db.getDataCount() + 1L) % TrackTraceLimit == 0) {
							db.addToTrackTraceDb(label.getBarcode(),
									label.getD1(), label.getD2(),
									label.getD3(), label.getH1(),
									label.getH2(), label.getH3(),
									label.getTime(), label.getWebcred(),
									label.getColorProfile(),
									label.getOrrcred(), label.getAngle(),
									label.getStatus(), label.getLocation(),
									label.getBitmask(),
									label.getProductDetails(), "", true,
									company_name,label.getCopyProofString(),label.getJ1(),label.getJ2(),label.getJ3());
							// Closed before the upload, whose helper opens its own instance.
							db.close();
							UploadTrackTraceData();
						} else {
							db.addToTrackTraceDb(label.getBarcode(),
									label.getD1(), label.getD2(),
									label.getD3(), label.getH1(),
									label.getH2(), label.getH3(),
									label.getTime(), label.getWebcred(),
									label.getColorProfile(),
									label.getOrrcred(), label.getAngle(),
									label.getStatus(), label.getLocation(),
									label.getBitmask(),
									label.getProductDetails(), "", false,
									company_name,label.getCopyProofString(),label.getJ1(),label.getJ2(),label.getJ3());
							db.close();
						}
						ControllerActivity.TrackTraceUpdate = 0;
					}
				}
				break;
			}
		}
		// Returns the superclass's start mode whatever job was started.
		return super.onStartCommand(intent, flags, startId);
	}

	// Inner Class To Show Message
	class Showmsg implements Runnable {
		String msg;

		/**
		 * Carries a message to toast when run. It is posted to a Handler so the toast appears on
		 * that handler's thread instead of the worker's.
		 */
		public Showmsg(String msg) {
			this.msg = msg;
		}

		public void run() {
			ToastUtils.showToast(NetworkService.this, msg, ToastUtils.TOAST_TYPE_NEUTRAL, Toast.LENGTH_LONG);
		}
	}

	// Gets a object label from cursor
	private SmartLabel cursorToLabel(Cursor cursor) {
		// Maps server-queue columns by position, so the order must match the projection of
		// getFromServerQueue. Column 8 is skipped and the URL is always registerUrl. Column 22 is
		// the NFC UID and column 23 the NFC data.
		SmartLabel label = new SmartLabel();
		label.setId(cursor.getInt(0));
		label.setBarcode(cursor.getString(1));
		label.setD1(cursor.getDouble(2));
		label.setD2(cursor.getDouble(3));
		label.setD3(cursor.getDouble(4));
		label.setH1(cursor.getDouble(5));
		label.setH2(cursor.getDouble(6));
		label.setH3(cursor.getDouble(7));
		label.setUrl(registerUrl);
		label.setTime(cursor.getLong(9));
		label.setWebcred(cursor.getString(10));
		label.setColorProfile(cursor.getString(11));
		label.setOrrcred(cursor.getInt(12));
		label.setAngle(cursor.getDouble(13));
		label.setStatus(cursor.getString(14));
		label.setUser(cursor.getString(15));
		label.setLocation(cursor.getString(16));
		label.setPassword(cursor.getString(17));
		label.setBitmask(cursor.getString(18));
		label.setProductDetails(cursor.getString(19));
		label.setCompanyName(cursor.getString(20));
		label.setEmailId(cursor.getString(21));
		label.setNfcUID(cursor.getString(22));
		label.setNfcData(cursor.getString(23));
		label.setCopyProof(cursor.getString(24));
		label.setJ1(cursor.getDouble(25));
		label.setJ2(cursor.getDouble(26));
		label.setJ3(cursor.getDouble(27));
		return label;
	}

	// Gets a object label from bundle
	private SmartLabel bundleToLabel(boolean offline_fetch, Bundle bundle) {
		// offline_fetch chooses between the "fetch*" (server copy) and "result*" (measured) keys
		// for the d, h, j, angle and copy-proof values. Missing doubles become Double.MIN_VALUE,
		// the smallest positive double, and a missing time becomes Long.MIN_VALUE.
		SmartLabel label = new SmartLabel();
		label.setBarcode(bundle.getString("barcode"));
		if (offline_fetch) {
			label.setD1(bundle.getDouble("fetchd1", Double.MIN_VALUE));
			label.setD2(bundle.getDouble("fetchd2", Double.MIN_VALUE));
			label.setD3(bundle.getDouble("fetchd3", Double.MIN_VALUE));
			label.setH1(bundle.getDouble("fetchh1", Double.MIN_VALUE));
			label.setH2(bundle.getDouble("fetchh2", Double.MIN_VALUE));
			label.setH3(bundle.getDouble("fetchh3", Double.MIN_VALUE));
			label.setJ1(bundle.getDouble("fetchj1", Double.MIN_VALUE));
			label.setJ2(bundle.getDouble("fetchj2", Double.MIN_VALUE));
			label.setJ3(bundle.getDouble("fetchj3", Double.MIN_VALUE));
			label.setAngle(bundle.getDouble("fetchAngle",Double.MIN_VALUE));
			label.setCopyProof(bundle.getIntegerArrayList("fetchCopyProof"));
		} else {
			label.setD1(bundle.getDouble("resultd1", Double.MIN_VALUE));
			label.setD2(bundle.getDouble("resultd2", Double.MIN_VALUE));
			label.setD3(bundle.getDouble("resultd3", Double.MIN_VALUE));
			label.setH1(bundle.getDouble("resulth1", Double.MIN_VALUE));
			label.setH2(bundle.getDouble("resulth2", Double.MIN_VALUE));
			label.setH3(bundle.getDouble("resulth3", Double.MIN_VALUE));
			label.setJ1(bundle.getDouble("resultj1", Double.MIN_VALUE));
			label.setJ2(bundle.getDouble("resultj2", Double.MIN_VALUE));
			label.setJ3(bundle.getDouble("resultj3", Double.MIN_VALUE));
			label.setAngle(bundle.getDouble("resultAngle",Double.MIN_VALUE));
			label.setCopyProof(bundle.getIntegerArrayList("resultCopyProof"));
		}
		label.setNfcData(bundle.getString("nfcData"));
		label.setNfcUID(bundle.getString("nfcUID"));
		label.setUrl(bundle.getString("url"));
		label.setTime(bundle.getLong("time", Long.MIN_VALUE));
		label.setWebcred(bundle.getString("webcred"));
		label.setOrrcred(bundle.getInt("orrcred"));
		label.setColorProfile(bundle.getString("color_profile"));
		label.setStatus(bundle.getString("status"));
		label.setUser(bundle.getString("user"));

		// Stored as "lat|lon", for example 12.5 and 77.25 give "12.5|77.25". Missing coordinates
		// give "0.0|0.0".
		String location = String.valueOf(bundle.getDouble("latitude", 0))
				+ "|" + String.valueOf(bundle.getDouble("longitude", 0));
		label.setLocation(location == null ? "Location not found" : location); 
		label.setPassword(bundle.getString("password"));
		label.setBitmask(bundle.getString("bitmask"));
		// "none" is stored when no new bitmask was passed, and that value is still uploaded or
		// queued.
		label.setNewBitmask(bundle.getString("newBitmask", "none"));
		label.setProductDetails(bundle.getString("productDetails"));
		label.setCompanyName(bundle.getString("company_name"));
		label.setEmailId(bundle.getString("email_id"));
		Log.i(TAG, "color_profile : " + bundle.getString("color_profile"));
		return label;
	}

	// Convert a cursor into json
	private String cursor2Json(Cursor cursor) {
		// Converts every row to a JSON object, writes the array to test.json in the cache
		// directory and returns that file path. Each call overwrites the previous file.
		String dest = getCacheDir().getAbsolutePath();
		JSONArray resultSet = new JSONArray();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int totalColumn = cursor.getColumnCount();
			JSONObject rowObject = new JSONObject();
			for (int i = 0; i < totalColumn; i++) {
				// Columns are renamed for the server: barcode to asset_code, webcred to
				// credential, orrcred to orr_credential, companyname to company_name, bitmask to
				// bit_mask, currenttime to time_millis and productdetails to productDetails.
				// username is written as both operator and username.
				if (cursor.getColumnName(i) != null) {
					try {
						if (cursor.getString(i) != null) {
							if (cursor.getColumnName(i).equals("barcode")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("asset_code", cursor.getString(i));
							} else if (cursor.getColumnName(i)
									.equals("webcred")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("credential", cursor.getString(i));
							} else if (cursor.getColumnName(i)
									.equals("orrcred")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("orr_credential",
										cursor.getString(i));
							} else if (cursor.getColumnName(i).equals(
									"companyname")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("company_name",
										cursor.getString(i));
							} else if (cursor.getColumnName(i).equals(
									"bitmask")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("bit_mask", cursor.getString(i));
							} else if (cursor.getColumnName(i).equals(
									"currenttime")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("time_millis", cursor.getString(i));
							} else if (cursor.getColumnName(i).equals(
									"productdetails")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("productDetails", cursor.getString(i));
							} else if (cursor.getColumnName(i)
									.equals("username")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("operator", cursor.getString(i));
								rowObject.put("username", cursor.getString(i));
							} else if (cursor.getColumnName(i).equals("nfc_id")) {
								Log.d("TAG_NAME", cursor.getString(i));
								// Empty NFC values are sent as "NA" rather than an empty string.
								if (cursor.getString(i) != null && !cursor.getString(i).isEmpty()) {
									rowObject.put("nfc_id", cursor.getString(i));
								
								} else {
									rowObject.put("nfc_id", "NA");
								}
							} else if (cursor.getColumnName(i).equals("nfc_data")) {
								Log.d("TAG_NAME", cursor.getString(i));
								if (cursor.getString(i) != null && !cursor.getString(i).isEmpty())
									rowObject.put("nfc_data", cursor.getString(i));
								else 
									rowObject.put("nfc_data", "NA");
							} else if (!cursor.getColumnName(i).equals("url")
									&& !cursor.getColumnName(i).equals("_id")) {
								// The password value is kept out of the log
								Log.d(cursor.getColumnName(i),
										cursor.getColumnName(i).equals("password")
												? "****" : cursor.getString(i));
								rowObject.put(cursor.getColumnName(i),
										cursor.getString(i));

							}
						} else {
							// Null values are written as "" under the raw column name before any
							// renaming check, so a null url or _id still appears in the output.
							rowObject.put(cursor.getColumnName(i), "");
						}

					} catch (Exception e) {
						// A failure on one column is logged, and the row keeps its other columns.
						Log.d("TAG_NAME", e.getMessage());
					}
				}
			}
			resultSet.put(rowObject);
			cursor.moveToNext();
		}
		// Rows carry passwords, so only their number is logged
		Log.d("NetworkServices", "json result set rows " + resultSet.length());
		FileWriter fw_custom;
		try { 
			dest = dest + File.separator + "test.json";
			fw_custom = new FileWriter(dest);
			fw_custom.write(resultSet.toString());
			fw_custom.flush();
			fw_custom.close();// Close the output stream
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The path is returned even if writing failed, so the caller uploads whatever file is
		// there.
		return dest;
	}

	/**
	 * Mirrors cursor2Json for track-trace rows but renames productdetails to product_details,
	 * keeps child_of, and does not map username or the NFC columns.
	 */
	private String cursor2JsonForTrackTrace(Cursor cursor) {
		// This export goes to the "Lorvotra" folder in external storage rather than the cache,
		// and it omits companyname.
		String dest = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + File.separator + "Lorvotra";
		JSONArray resultSet = new JSONArray();
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			int totalColumn = cursor.getColumnCount();
			JSONObject rowObject = new JSONObject();
			for (int i = 0; i < totalColumn; i++) {
				if (cursor.getColumnName(i) != null) {
					try {
						if (cursor.getString(i) != null) {
							if (cursor.getColumnName(i).equals("barcode")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("asset_code", cursor.getString(i));
							} else if (cursor.getColumnName(i).equals("webcred")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("credential", cursor.getString(i));
							} else if (cursor.getColumnName(i).equals("orrcred")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("orr_credential", cursor.getString(i));
							} else if (cursor.getColumnName(i).equals("bitmask")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("bit_mask", cursor.getString(i));
							} else if (cursor.getColumnName(i).equals("currenttime")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("time_millis", cursor.getString(i));
							} else if (cursor.getColumnName(i).equals("productdetails")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("product_details", cursor.getString(i));
							} else if (cursor.getColumnName(i).equals("child_of")) {
								Log.d("TAG_NAME", cursor.getString(i));
								rowObject.put("child_of", cursor.getString(i));
							} else if (!cursor.getColumnName(i).equals("url") && 
									   !cursor.getColumnName(i).equals("_id") && 
									   !cursor.getColumnName(i).equals("companyname")) {
								Log.d("TAG_NAME"
									+ cursor.getColumnName(i), cursor
									   .getString(i));
								rowObject.put(cursor.getColumnName(i),
									cursor.getString(i));
							}
						} else {
							rowObject.put(cursor.getColumnName(i), "");
						}

					} catch (Exception e) {
						Log.d("TAG_NAME", e.getMessage());
					}
				}
			}
			resultSet.put(rowObject);
			cursor.moveToNext();
		}
		Log.d("NetworkServices", "json result set " + resultSet.toString());
		FileWriter fw_custom;
		try {
			// FileWriter does not create the Lorvotra folder. If it is missing, the IOException is
			// only printed and the path is still returned.
			dest = dest + File.separator + "test.json";
			fw_custom = new FileWriter(dest);
			fw_custom.write(resultSet.toString());
			fw_custom.flush();
			fw_custom.close();// Close the output stream
		} catch (IOException e) {
			e.printStackTrace();
		}
		return dest;
	}

	/**
	 * Fetches server records for each barcode and stores them in the local label cache, with
	 * results collected in the flags below for one summary toast. The value fields are reused for
	 * every barcode, so a token absent from a later reply leaves the previous barcode's value in
	 * place.
	 */
	private class SaveOfflineTask extends AsyncTask<String, Void, Void> {
		double d1, d2, d3, h1, h2, h3, j1, j2, j3, angle;
		String productDetails, company_name;
		boolean errorInFetching = false;
		boolean networkFailure = false;
		boolean isAnomaly = false;
		boolean invalidInput = false;
		ArrayList<Integer> copyProof = new ArrayList<>();
		/**
		 * Collects the barcodes that failed through a network error, "none" or "anomaly", each
		 * followed by a space, for the summary toast.
		 */
		StringBuilder sb = new StringBuilder();

		public SaveOfflineTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}

		@Override
		protected Void doInBackground(String... params) {
			Log.i("Service", " Service is running");
			// params[0] is a comma-separated barcode list and params[1] the company name. "A1, B2"
			// gives "A1" and "B2" after trim.
			String barcodes[] = params[0].split(",");
			for (int s = 0; s < barcodes.length; s++) {
				String code = barcodes[s].trim();

				try {
					String fetchedBarcode = webserviceHelper.
							fetchDataFromUrl(verifyUrl, username, password, 
							code, params[1], "NA");
					// A null reply is treated as a network failure for this barcode only, and the
					// loop continues.
					if (fetchedBarcode == null) {
						networkFailure = true;
						sb.append(code + " ");
						continue;
					}
				
					// "Missing Data" sets the invalid-input flag but does not add the barcode to
					// sb.
					if (fetchedBarcode != null && fetchedBarcode.equalsIgnoreCase("Missing Data")) {
						invalidInput = true;
						continue;
					}
					
					if (fetchedBarcode.equalsIgnoreCase("none")) {
						errorInFetching = true;
						sb.append(code + " ");
						continue;
					}
					if (fetchedBarcode.equalsIgnoreCase("anomaly")) {
						isAnomaly = true;
						sb.append(code + " ");
						continue;

					}
					// Unlike String.split in case 0, StringTokenizer skips empty fields, so "1||3"
					// yields two tokens and later values shift to lower indexes.
					StringTokenizer stringTokenizer = new StringTokenizer(
							fetchedBarcode, "|");
					int tokenCount = 0;
					while (stringTokenizer.hasMoreTokens()) {
						// tokenCount is the field index. Indexes 8 and 9 fall to default and are
						// consumed without being stored.
						switch (tokenCount) {
						case 0:
							d1 = Double.valueOf(stringTokenizer.nextToken()
									.trim());
							break;
						case 1:
							d2 = Double.valueOf(stringTokenizer.nextToken()
									.trim());
							break;
						case 2:
							d3 = Double.valueOf(stringTokenizer.nextToken()
									.trim());
							break;
						case 3:
							angle = Double.valueOf(stringTokenizer
									.nextToken().trim());
							break;
						case 4:
							h1 = Double.valueOf(stringTokenizer.nextToken()
									.trim());
							break;
						case 5:
							h2 = Double.valueOf(stringTokenizer.nextToken()
									.trim());
							break;
						case 6:
							h3 = Double.valueOf(stringTokenizer.nextToken()
									.trim());
							break;
						case 7:
							productDetails = String
									.valueOf(stringTokenizer.nextToken().trim());
							break;
						case 10:
							// Writes the service-wide mobileNumberReg field, so the value also
							// reaches caching done later by this instance.
							mobileNumberReg = String.valueOf(stringTokenizer
									.nextToken().trim());
							break;
						case 11:
							scan_time = String.valueOf(stringTokenizer
									.nextToken().trim());
							break;
						// In "track_trace" mode the token replaces "child_parent". Otherwise a
						// token containing "[" is stored as "smart_data", and any other token is
						// discarded while the token after it is stored as "vrfcn_count_" plus the
						// barcode.
						case 12:
							try {
								SharedPreferences.Editor editor = app_prefs
										.edit();
								if (scanner_mode.equals("track_trace")) {
									// clear old value
									app_prefs.edit()
											.putString("child_parent", "")
											.commit();
									editor.putString("child_parent",
											stringTokenizer.nextToken().trim()).commit();
								} else {
									// for smart data
									String smart_data = stringTokenizer.nextToken().trim();
									if (smart_data.contains("[")) {
										editor.putString("smart_data", smart_data).commit();
									} else {
										editor.putString("vrfcn_count_" + code,
												stringTokenizer.nextToken().trim());
										editor.commit();
									}
								}
							} catch (NoSuchElementException e) {
								e.printStackTrace();
							}

							break;
						// Stores field 13 as "vrfcn_count_" plus the barcode, replacing any value
						// written at index 12.
						case 13:
							try {
								SharedPreferences.Editor editor = app_prefs
										.edit();
								editor.putString("vrfcn_count_" + code,
										stringTokenizer.nextToken().trim());
								editor.commit();
							} catch (NoSuchElementException e) {
								e.printStackTrace();
							}
							break;
						// Indexes 14 to 17 read no token
						case 14:
						case 15:
						case 16:
						case 17:
							break;
						// Consumes one token per index from 18 on, and indexes 8 and 9, so the
						// loop ends once tokens run out.
						default:
							if(stringTokenizer.hasMoreTokens()) {
								stringTokenizer.nextToken();
							}	
						}
						tokenCount++;
					}

					// Saves only if the barcode is not cached yet for the current "dep_name". An
					// existing entry is not refreshed.
					saveDataToLabelDatabase(code, d1, d2, d3, h1, h2, h3,
							angle, productDetails,
							app_prefs.getString("dep_name", ""),
							mobileNumberReg, scan_time,
							nfcData,nfcUID,copyProof,j1,j2,j3);
					Log.i(TAG,
							"Saving data to cache:" + code + d1 + d2 + d3
									+ h1 + h2 + h3 + productDetails
									+ app_prefs.getString("dep_name", ""));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void unused) {
			super.onPostExecute(unused);

			if (networkFailure) {
				ToastUtils.showToast(NetworkService.this,
						"Unable to fetch scan data for barcode(s): "
								+ sb.toString() + " due to network error.",
						ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_LONG);
			} else if (invalidInput) {				
				ToastUtils.showToast(NetworkService.this,
						"Invalid input, unable to fetch.",
						ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_LONG);
			} else if(isAnomaly && errorInFetching) {				
				ToastUtils.showToast(
						NetworkService.this,
						"barcode(s): " + sb.toString()+" are not registered and/or "
								+ " locked, please try again later.", ToastUtils.TOAST_TYPE_ERROR,Toast.LENGTH_LONG);
			} else if(errorInFetching && !isAnomaly) {
				ToastUtils.showToast(
						NetworkService.this,
						"barcode(s): " + sb.toString()+" are not registered.", 
						ToastUtils.TOAST_TYPE_ERROR,Toast.LENGTH_LONG);
			} else if(isAnomaly && !errorInFetching) {				
				ToastUtils.showToast(
						NetworkService.this,
						"barcode(s): " + sb.toString() +" are "
								+ "locked, please try again later.", 
						ToastUtils.TOAST_TYPE_ERROR,Toast.LENGTH_LONG);
			} else {
				ToastUtils.showToast(NetworkService.this,
						"Fetched data successfully", 
						ToastUtils.TOAST_TYPE_NEUTRAL,Toast.LENGTH_LONG);
			}
			stopSelf();
		}
	}

	/**
	 * Insert-only cache write: a label already stored for this barcode and company is left
	 * unchanged, so the first values saved stay in place.
	 */
	private void saveDataToLabelDatabase(String barcode, double d1, double d2,
			double d3, double h1, double h2, double h3, double angle,
			String productDetails, String companyName, String mobileNumberReg,
			String scan_time,String nfcData, String nfcUid,ArrayList<Integer> copyProof,
			double j1, double j2, double j3) {

		DatabaseLabel db = new DatabaseLabel(this);
		db.open();
		SmartLabel cachedLabel = db.fetchLabel(barcode, companyName);
		if (cachedLabel == null) {
			db.registerLabel(barcode, d1, d2, d3, h1, h2, h3, angle,
					productDetails, companyName, mobileNumberReg, scan_time,
					nfcData,nfcUid, copyProof, j1, j2, j3);
			Log.i(TAG,
					"Saving data to cache2:" + barcode + d1 + d2 + d3
							+ productDetails + companyName);
		}
		db.close();
	}

	/**
	 * Sends every central-queue row as one JSON array through registerBitmask. The caller must
	 * pass an open database and close it afterwards.
	 */
	private void syncToCentral(DatabaseLabel db) {
		// Only if there is internet connectivity
		if (!NetworkUtils.isOnline(NetworkService.this)) {
			return;
		}

		JSONArray array = new JSONArray();
		List<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = db.getFromCentralQueue();
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				int totalColumn = cursor.getColumnCount();
				JSONObject rowObject = new JSONObject();
				for (int i = 0; i < totalColumn; i++) {
					if (cursor.getColumnName(i) != null) {
						try {
							rowObject.put(cursor.getColumnName(i),
									cursor.getString(i));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				array.put(rowObject);
				// Column 2 is logged as the bitmask, so its position must match the projection of
				// getFromCentralQueue.
				Log.i(TAG, "Service registering bitmask is "
						+ cursor.getString(2));
				// Each row is deleted from the central queue only once the upload has been
				// answered. A failed registerBitmask keeps the rows for the next run.
				ids.add(cursor.getInt(0));
				cursor.moveToNext();
			}
			cursor.close();

			if (array.length() > 0) {
				// Upload bitmask
				if (webserviceHelper.registerBitmask(array.toString()) != null) {
					for (int id : ids) {
						db.deleteItemFromCentralQueue(id);
					}
				}
			}
		}
	}

	/**
	 * Does nothing when offline, and the track-trace rows remain. Otherwise the database opened
	 * here stays open until the posted result runnable closes it.
	 */
	private void UploadTrackTraceData() {
		if (NetworkUtils.isOnline(NetworkService.this)) {
			DatabaseLabel db = new DatabaseLabel(NetworkService.this);
			db.open();
			Cursor cursor = db.getFromTrackTraceDb();
			final String[] res = { null };
			final Map<String, Object> result = new HashMap<String, Object>();
			// The path of the written JSON file is passed to uploadTrackTraceJSON as the source
			// file.
			final String sourceFileUri = cursor2JsonForTrackTrace(cursor);
			// Created on the calling thread, the main thread when reached from case 7, so the
			// result runnable runs there.
			Handler handler = new Handler();
			Runnable r = new Runnable() {

				@Override
				public void run() {
					res[0] = webserviceHelper.uploadTrackTraceJSON(username,
							password, company_name, sourceFileUri,
							mobileNumberCu, baseUrl, emailID);
					result.put("response", res[0]);
					handler.post(new Runnable() {
						@Override
						public void run() {

							// Success, P1, P2, P3 and P5 to P9 clear the track-trace table. P10
							// only shows a toast, and no branch handles "Success-P4", so those
							// rows remain.
							if (result.get("response") != null
									&& result.get("response").equals("Success")) {
								ScanData s = new ScanData(ScanCodes.NETWORK_RESPONSE_SUCCESS,
										ScanMesseges.NETWORK_RESPONSE_SUCCESS, "", "", "",
										"", "", "", "", "");
								SmartDnaLibrary.getInstance().sendData(s);
								db.clearTrackTrace();
								ToastUtils.showToast(NetworkService.this,
										"Data uploaded successfully",
										ToastUtils.TOAST_TYPE_SUCCESS, 1000);
							} else if (result.get("response") != null
									&& result.get("response").equals("Success-P1")) {
								ScanData s = new ScanData(
										ScanCodes.NETWORK_FEW_ASSET_SKIPPED,
										ScanMesseges.NETWORK_FEW_ASSET_SKIPPED,
										"", "", "", "", "", "", "", "");
								SmartDnaLibrary.getInstance().sendData(s);
								db.clearTrackTrace();
								ToastUtils
										.showToast(
												NetworkService.this,
												"Few assets (already registered) skipped , please check sAMM to view details",
												ToastUtils.TOAST_TYPE_ERROR, 3000);

							} else if (result.get("response") != null
									&& result.get("response").equals("Success-P2")) {
								ScanData s = new ScanData(
										ScanCodes.NETWORK_INCONSISTANT_DATA,
										ScanMesseges.NETWORK_INCONSISTANT_DATA,
										"", "", "", "", "", "", "", "");
								SmartDnaLibrary.getInstance().sendData(s);
								db.clearTrackTrace();
								ToastUtils
										.showToast(
												NetworkService.this,
												"Few assets skipped (inconsistent data), please check sAMM to view details", ToastUtils.TOAST_TYPE_ERROR,
												3000);
							} else if (result.get("response") != null
									&& result.get("response").equals("Success-P3")) {
								ScanData s = new ScanData(
										ScanCodes.NETWORK_REGISTRATION_LOCKED,
										ScanMesseges.NETWORK_REGISTRATION_LOCKED,
										"", "", "", "", "", "", "", "");
								SmartDnaLibrary.getInstance().sendData(s);
								ToastUtils
										.showToast(
												NetworkService.this,
												"Registration not allowed. Please contact your admin",
												ToastUtils.TOAST_TYPE_ERROR, 5000);
								db.clearTrackTrace();

							} else if (result.get("response") != null
									&& result.get("response").equals("Success-P5")) {
								ToastUtils.showToast(NetworkService.this,
										"Loyalty is already claimed",
										ToastUtils.TOAST_TYPE_ERROR, 5000);
								db.clearTrackTrace();
							} else if (result.get("response") != null
									&& result.get("response").equals("Success-P6")) {
								ToastUtils
										.showToast(
												NetworkService.this,
												"External Scan not done: Loyalty Scan not possible",
												ToastUtils.TOAST_TYPE_ERROR, 5000);
								db.clearTrackTrace();
							} else if (result.get("response") != null
									&& result.get("response").equals("Success-P7")) {
								ToastUtils
										.showToast(
												NetworkService.this,
												"Loyalty Scan not done within 1 hour of External Scan", ToastUtils.TOAST_TYPE_ERROR,
												5000);
								db.clearTrackTrace();
							} else if (result.get("response") != null
									&& result.get("response").equals("Success-P8")) {
								ToastUtils.showToast(NetworkService.this,
										"Loyalty claimed successfully", ToastUtils.TOAST_TYPE_SUCCESS, 5000);
								db.clearTrackTrace();
							} else if (result.get("response") != null
									&& result.get("response").equals("Success-P9")) {
								ToastUtils
										.showToast(
												NetworkService.this,
												"External registration not possible prior to Internal registration", ToastUtils.TOAST_TYPE_SUCCESS,
												5000);
								db.clearTrackTrace();
							} else if (result.get("response") != null
									&& result.get("response").equals("Success-P10")) {
								ToastUtils
										.showToast(
												NetworkService.this,
												"Loyalty Claim Invalidated - No External Registration Found ",
												ToastUtils.TOAST_TYPE_ERROR, 1000);
							}

							if (result.get("response") != null
									&& result.get("response").equals(
											"unauthorised access")) {

								ScanData s = new ScanData(
										ScanCodes.INVALID_USER,
										ScanMesseges.INVALID_USER,
										"", "", "", "", "", "", "", "");
								SmartDnaLibrary.getInstance().sendData(s);
								ToastUtils.showToast(NetworkService.this,
										"Invalid Username/Password.Re-Login & upload",
										ToastUtils.TOAST_TYPE_ERROR, 1000);
								// The stored user for the current username is deleted after an
								// "unauthorised access" reply, so the user must log in again
								// before uploading.
								db.deleteUser(username);

							}
							db.close();
							sendResult("done");
							stopSelf();

						}
					});
				}

			};
			Thread thread = new Thread(r);
			thread.start();
		}
	}

	/**
	 * Posts a local broadcast with the COPA_RESULT action. This class sends "done", "show_warning"
	 * and "show_image_warning", and a null message sends the action with no extra.
	 */
	public void sendResult(String msg) {
		Intent intent = new Intent(COPA_RESULT);
		if (msg != null) {
			intent.putExtra(COPA_MESSAGE, msg);
		}
		broadcaster.sendBroadcast(intent);
	}

}
