/*
 * Turns one finished scan into its follow-up actions: a registration request to NetworkService,
 * optional signature capture, an SMS summary screen or SMS message, a result broadcast, and status
 * popups. processData is the interactive path, processAutoScan and processTrackTraceScan only
 * start NetworkService, and processSmsScan sends the record by SMS instead. Each path first stores
 * the position from getGeoCodes in shared fields, and all but processSmsScan also store the url.
 * The intent paths then copy match values, fetched values and a chosen "webcred" value into
 * extras. Several branches cast context to Activity or ScanActivity, so callers pass the scanning
 * activity.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Environment;
import android.provider.MediaStore;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.lorvotra.smartdna6.internal.utils.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The fields are overwritten by every call, so one instance only ever holds the values of its
 * latest call.
 */
public class ProcessScanResults {
    /**
     * Registration endpoint, built from the stored "url" preference with "/register/" appended,
     * rebuilt by every method except processSmsScan and sent as the "url" extra.
     */
    String url;
    /**
     * Boxed position of the latest call, copied from getGeoCodes; that method always fills both
     * keys, so these are not null once a method has run.
     */
    Double latitude;
    Double longitude;
    /**
     * Rebuilt by every getGeoCodes call and returned to the caller, always holding exactly the
     * keys "latitude" and "longitude".
     */
    Map<String, Double> geoCodes;
    /**
     * Values keyed by XX-delimited tokens and handed to VerificationPopupActivity as the
     * "msg_values" extra; only processData and processSmsScan fill it.
     */
    HashMap<String, String> msg_values;

    /**
     * Interactive handling of a scan. In delivery mode without bypass_signature it closes the
     * current activity and hands every value to SignatureActivity. Otherwise it may store a
     * placeholder signature, starts NetworkService, then either broadcasts the result or opens
     * SMSActivity, and finally may open a status popup. The fetched* arguments go out under fetch*
     * keys and the matchResult values under result* keys.
     */
    public void processData(Context context, boolean externalCall, String resultReceiverId, MatchResult matchResult,
                            int fromWhere, long time, String regTime, SharedPreferences sp, String barcode, String status,
                            GoogleApiClient mGoogleApiClient, String color_profile, int orrcred, String bitmask, Double fetchedd1,
                            Double fetchedd2, Double fetchedd3, Double fetchedh1, Double fetchedh2, Double fetchedh3,
                            Double resulta, Double fetcheda, String user, String password, String productDetails, String companyName,
                            String nfcData, String nfcUID, ArrayList<Integer> fetchedcopy_proof, double fetchedj1, double fetchedj2,
                            double fetchedj3, String newBitmask) {
        url = sp.getString("url", null) + "/register/";
        // With no live fix, getGeoCodes falls back to the last stored position, or to 0.0 when
        // none was ever stored.
        latitude = getGeoCodes(mGoogleApiClient, sp).get("latitude");
        longitude = getGeoCodes(mGoogleApiClient, sp).get("longitude");
        msg_values = new HashMap<String, String>();
        msg_values.put("XXbarcodeXX", barcode);
        msg_values.put("XXstatusXX", status);
        msg_values.put("XXreg_timeXX", regTime);
        // Product details come from the stored regProductDets preference, not from the
        // productDetails argument, and default to "Not found".
        msg_values.put("XXproductDetailsXX", sp.getString("regProductDets", "Not found"));
        // The verification count is read per barcode under "vrfcn_count_" plus the barcode, so
        // barcode "AB12" reads vrfcn_count_AB12 and defaults to "0".
        msg_values.put("XXvrfcn_countXX", sp.getString("vrfcn_count_" + barcode, "0"));

        // A signature is required only in delivery mode with bypass_signature unset. finish() only
        // marks the activity to close, so the startActivity below on the same context still runs
        // and SignatureActivity takes its place. SignatureActivity also receives the receiver id
        // and external-call flag, which the NetworkService path leaves out.
        if (!sp.getBoolean("bypass_signature", false) && sp.getBoolean("delivery_mode", false)) {
            ((Activity) context).finish();
            Intent signatureIntent = new Intent(context, SignatureActivity.class);
            signatureIntent.putExtra("fromWhere", fromWhere);
            signatureIntent.putExtra("RESULT_RECEIVER_ID", resultReceiverId);
            signatureIntent.putExtra("EXTERNAL_CALL", externalCall);
            signatureIntent.putExtra("barcode", barcode);
            signatureIntent.putExtra("resultd1", matchResult.getD1());
            signatureIntent.putExtra("resultd2", matchResult.getD2());
            signatureIntent.putExtra("resultd3", matchResult.getD3());

            signatureIntent.putExtra("resulth1", matchResult.getH1());
            signatureIntent.putExtra("resulth2", matchResult.getH2());
            signatureIntent.putExtra("resulth3", matchResult.getH3());

            signatureIntent.putExtra("resultj1", matchResult.getJ1());
            signatureIntent.putExtra("resultj2", matchResult.getJ2());
            signatureIntent.putExtra("resultj3", matchResult.getJ3());

            // copy_proof is read from the MatchResult class itself, not from this matchResult
            // instance.
            signatureIntent.putExtra("resultCopyProof", MatchResult.copy_proof);
            signatureIntent.putExtra("resultAngle", resulta);
            signatureIntent.putExtra("fetchd1", fetchedd1);
            signatureIntent.putExtra("fetchd2", fetchedd2);
            signatureIntent.putExtra("fetchd3", fetchedd3);
            signatureIntent.putExtra("fetchh1", fetchedh1);
            signatureIntent.putExtra("fetchh2", fetchedh2);
            signatureIntent.putExtra("fetchh3", fetchedh3);
            signatureIntent.putExtra("fetchj1", fetchedj1);
            signatureIntent.putExtra("fetchj2", fetchedj2);
            signatureIntent.putExtra("fetchj3", fetchedj3);
            signatureIntent.putExtra("fetchAngle", fetcheda);

            signatureIntent.putExtra("fetchCopyProof", fetchedcopy_proof);
            signatureIntent.putExtra("url", url);
            signatureIntent.putExtra("time", time);
            // The webcred choice with iqr on works like this. For "Registered" it is "External"
            // when apiscanStatus equals "Internal" ignoring case and statusIQR is neither absolute
            // value; otherwise it is D1, D2 and D3 joined by underscores. For other statuses an
            // absolute statusIQR gives "Internal", and anything else falls to the barcode-length
            // test. Unlike the NetworkService branch below, a registered scan here never yields
            // "Internal" and never depends on barcode length.
            if (sp.getBoolean("iqr", false)) {
                if (status.equals("Registered"))
                    if ((((ScanActivity) context).apiscanStatus.equalsIgnoreCase("Internal"))
                            && (matchResult.statusIQR != MatchResult.MATCH_ABSOLUTE_VERIFIED && matchResult.statusIQR != MatchResult.MATCH_ABSOLUTE_TAMPERED))
                        signatureIntent.putExtra("webcred", "External");
                    else
                        signatureIntent.putExtra("webcred", String.valueOf(matchResult.getD1()) + "_" + String.valueOf(matchResult.getD2()) + "_" + String.valueOf(matchResult.getD3()));
                else if (matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_VERIFIED || matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_TAMPERED)
                    signatureIntent.putExtra("webcred", "Internal");
                else {
                    // A 16-character barcode sends "External" and a 15-character one sends D1
                    // alone.
                    if (barcode.length() >= 16)
                        signatureIntent.putExtra("webcred", "External");
                    else
                        signatureIntent.putExtra("webcred", String.valueOf(matchResult.getD1()));
                }
            } else
                signatureIntent.putExtra("webcred", String.valueOf(matchResult.getD1()));

            signatureIntent.putExtra("color_profile", color_profile);
            signatureIntent.putExtra("orrcred", orrcred);
            signatureIntent.putExtra("status", status);
            signatureIntent.putExtra("user", user);
            signatureIntent.putExtra("latitude", latitude);
            signatureIntent.putExtra("longitude", longitude);
            signatureIntent.putExtra("password", password);
            signatureIntent.putExtra("bitmask", bitmask);
            signatureIntent.putExtra("newBitmask", newBitmask);
            signatureIntent.putExtra("productDetails", productDetails);
            signatureIntent.putExtra("company_name", companyName);
            // The scan time goes out twice, as "time" and "current_time", and email_id is always
            // the literal "none".
            signatureIntent.putExtra("current_time", time);
            signatureIntent.putExtra("email_id", "none");
            signatureIntent.putExtra("reg_time", regTime);
            signatureIntent.putExtra("nfcData", nfcData);
            signatureIntent.putExtra("nfcUID", nfcUID);
            context.startActivity(signatureIntent);
        } else {
            // Reaching this branch in delivery mode means bypass_signature is set. A 1×1 JPEG then
            // stands in for the signature in the Lorvotra-Sign folder on external storage, named
            // barcode_user_time.jpg; barcode "AB12", user "u1" and time 1000 give
            // "AB12_u1_1000.jpg".
            if (sp.getBoolean("delivery_mode", false)) {

                String source = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Lorvotra-Sign";
                // mkdir creates only this one folder level. Its result is not checked, so a
                // failure shows up as an exception from FileOutputStream, which the catch below
                // absorbs.
                if (!new File(source).isDirectory()) {
                    new File(source).mkdir();
                }
                String f_name = barcode + "_" + user + "_" + time;
                String filename = f_name + ".jpg";

                try {
                    // Signature bypassed: store a blank placeholder image in its place
                    Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
                    File file = new File(source, filename);
                    FileOutputStream out = new FileOutputStream(file);
                    placeholder.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    // This adds the same bitmap to the device media store as a second copy; the
                    // returned content URI string, possibly null, is only logged.
                    String url = MediaStore.Images.Media.insertImage(context.getContentResolver(), placeholder, "title", null);
                    Log.v("log_tag", "url: " + url);

                    // CombineImage receives only the bare file name, not the folder path used for
                    // saving and uploading.
                    CombineImage combineImage = new CombineImage();
                    combineImage.combineWithFrame(filename);
                    // When online, the full path is uploaded right away. When offline, the path is
                    // recorded with user and password under type "signature" in DatabaseLabel
                    // instead.
                    if (NetworkUtils.isOnline(context)) {
                        SignatureActivity.uploadImage(context, source + File.separator + filename, user, password, false);

                    } else {
                        DatabaseLabel database = new DatabaseLabel(context);
                        database.open();
                        database.saveFileCredentials(user, password, source + File.separator + filename, "signature");
                        database.close();
                        Log.i("Upload Result", "Upload file " + source + File.separator + filename + " Type signature to local database");
                    }
                    // The fixed 1_frame.png under the Lorvotra folder is removed after the
                    // hand-off. delete's result is ignored, so a missing file changes nothing.
                    File file2 = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                            + File.separator + "Lorvotra" + File.separator + "1" + "_frame.png");
                    file2.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Carries the same scan data as the signature path but without RESULT_RECEIVER_ID,
            // EXTERNAL_CALL, current_time and reg_time.
            Intent intent = new Intent(context, NetworkService.class);
            intent.putExtra("fromWhere", fromWhere);
            intent.putExtra("barcode", barcode);
            intent.putExtra("resultd1", matchResult.getD1());
            intent.putExtra("resultd2", matchResult.getD2());
            intent.putExtra("resultd3", matchResult.getD3());
            intent.putExtra("resulth1", matchResult.getH1());
            intent.putExtra("resulth2", matchResult.getH2());
            intent.putExtra("resulth3", matchResult.getH3());
            intent.putExtra("resultj1", matchResult.getJ1());
            intent.putExtra("resultj2", matchResult.getJ2());
            intent.putExtra("resultj3", matchResult.getJ3());
            intent.putExtra("resultCopyProof", MatchResult.copy_proof);
            intent.putExtra("resultAngle", resulta);
            intent.putExtra("fetchd1", fetchedd1);
            intent.putExtra("fetchd2", fetchedd2);
            intent.putExtra("fetchd3", fetchedd3);
            intent.putExtra("fetchh1", fetchedh1);
            intent.putExtra("fetchh2", fetchedh2);
            intent.putExtra("fetchh3", fetchedh3);
            intent.putExtra("fetchj1", fetchedj1);
            intent.putExtra("fetchj2", fetchedj2);
            intent.putExtra("fetchj3", fetchedj3);
            intent.putExtra("fetchAngle", fetcheda);
            intent.putExtra("fetchCopyProof", fetchedcopy_proof);
            intent.putExtra("url", url);
            intent.putExtra("time", time);

            // This webcred ladder is shared with processAutoScan. If status is "Registered",
            // apiscanStatus is "Internal" and statusIQR is not absolute, the value is "External".
            // An absolute statusIQR gives "Internal". Otherwise, a barcode of 16 or more
            // characters gives "External" and a shorter one gives D1. For example, "Registered"
            // with apiscanStatus "External", a non-absolute statusIQR and a 12-character barcode
            // sends D1.
            if (sp.getBoolean("iqr", false)) {
                if (status.equals("Registered"))
                    if ((((ScanActivity) context).apiscanStatus.equalsIgnoreCase("Internal")) && (matchResult.statusIQR != MatchResult.MATCH_ABSOLUTE_VERIFIED && matchResult.statusIQR != MatchResult.MATCH_ABSOLUTE_TAMPERED))
                        intent.putExtra("webcred", "External");
                    else if (matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_VERIFIED || matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_TAMPERED)
                        intent.putExtra("webcred", "Internal");
                    else {
                        if (barcode.length() >= 16) {
                            intent.putExtra("webcred", "External");
                        } else
                            intent.putExtra("webcred", String.valueOf(matchResult.getD1()));
                    }
                else if (matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_VERIFIED || matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_TAMPERED)
                    intent.putExtra("webcred", "Internal");
                else {
                    if (barcode.length() >= 16)
                        intent.putExtra("webcred", "External");
                    else
                        intent.putExtra("webcred", String.valueOf(matchResult.getD1()));
                }

            } else
                intent.putExtra("webcred", String.valueOf(matchResult.getD1()));
            intent.putExtra("color_profile", color_profile);
            intent.putExtra("orrcred", orrcred);
            intent.putExtra("status", status);
            intent.putExtra("user", user);
            intent.putExtra("latitude", latitude);
            intent.putExtra("longitude", longitude);
            intent.putExtra("password", password);
            intent.putExtra("bitmask", bitmask);
            intent.putExtra("newBitmask", newBitmask);
            intent.putExtra("productDetails", productDetails);
            intent.putExtra("company_name", companyName);
            intent.putExtra("email_id", "none");
            intent.putExtra("nfcData", nfcData);
            intent.putExtra("nfcUID", nfcUID);
            context.startService(intent);

            // The result is broadcast straight back to the caller, which also finishes the
            // activity, when no_sms_screen is set, when status is not "Registered", or when the
            // call is external. Only a local registered scan opens SMSActivity, and then
            // ScanActivity is flagged isFinished and closed.
            if (sp.getBoolean("no_sms_screen", false) || !status.equals("Registered") || externalCall) {
                ResultProvider.broadcastResult(context, barcode, status, resultReceiverId);
            } else {
                Intent smsIntent = new Intent(context, SMSActivity.class);
                smsIntent.putExtra("EXTERNAL_CALL", externalCall);
                smsIntent.putExtra("RESULT_RECEIVER_ID", resultReceiverId);
                smsIntent.putExtra("barcode", barcode);
                smsIntent.putExtra("status", status);
                smsIntent.putExtra("d1", matchResult.getD1());
                smsIntent.putExtra("d2", matchResult.getD2());
                smsIntent.putExtra("d3", matchResult.getD3());

                smsIntent.putExtra("h1", matchResult.getH1());
                smsIntent.putExtra("h2", matchResult.getH2());
                smsIntent.putExtra("h3", matchResult.getH3());

                smsIntent.putExtra("resultAngle", resulta);
                // The SMS screen always gets "Not found" as product details, and the time goes out
                // as a string rather than a long.
                smsIntent.putExtra("productDetails", "Not found");
                smsIntent.putExtra("company_name", companyName);
                smsIntent.putExtra("current_time", String.valueOf(time));
                Log.i("ProcessScanResults", "Scan time millis " + String.valueOf(time));
                context.startActivity(smsIntent);
                ((ScanActivity) context).isFinished = true;
                ((ScanActivity) context).finish();
            }


            // These popups open after the activity was already finished on either branch above.
            // "Valid QR Only" always gets one. "Discrepant Label" gets one only when
            // CredentialReader.iqrmode is on and ScanActivity.duplabel is not 5.
            if (status.equals("Valid QR Only")) {
                Intent validQrOnlyIntent = new Intent(context, VerificationPopupActivity.class);
                validQrOnlyIntent.putExtra("status", status);
                validQrOnlyIntent.putExtra("msg_values", msg_values);
                validQrOnlyIntent.putExtra("nfcData", nfcData);
                validQrOnlyIntent.putExtra("nfcUID", nfcUID);
                context.startActivity(validQrOnlyIntent);
            } else if (status.equals("Discrepant Label") && (CredentialReader.iqrmode && ScanActivity.duplabel != 5)) {
                Intent discrepantLabelIntent = new Intent(context, VerificationPopupActivity.class);
                discrepantLabelIntent.putExtra("status", status);
                discrepantLabelIntent.putExtra("msg_values", msg_values);
                discrepantLabelIntent.putExtra("nfcData", nfcData);
                discrepantLabelIntent.putExtra("nfcUID", nfcUID);
                context.startActivity(discrepantLabelIntent);
            } else if (!status.equals("Registered") && !status.equals("Unregistered") && !status.equals("Label Error") && !status.equals("Discrepant Label")) {
                // Any status outside Registered, Unregistered, Label Error and Discrepant Label
                // gets the generic popup, so those four statuses get none here.
                Intent statusIntent = new Intent(context, VerificationPopupActivity.class);
                statusIntent.putExtra("status", status);
                statusIntent.putExtra("msg_values", msg_values);
                statusIntent.putExtra("nfcData", nfcData);
                statusIntent.putExtra("nfcUID", nfcUID);
                context.startActivity(statusIntent);
            }
        }
    }

    /**
     * Background variant: it sets url and position, then only starts NetworkService, with no
     * signature step, broadcast, SMS screen or popup. msg_values is left as it was, and nfcData,
     * nfcUID and newBitmask are not sent.
     */
    public void processAutoScan(Context context, boolean externalCall, String resultReceiverId, MatchResult matchResult,
                                int fromWhere, long time, String regTime, SharedPreferences sp, String barcode, String status,
                                GoogleApiClient mGoogleApiClient, String color_profile, int orrcred, String bitmask, Double fetchedd1,
                                Double fetchedd2, Double fetchedd3, Double fetchedh1, Double fetchedh2, Double fetchedh3,
                                Double resulta, Double fetcheda, String user, String password, String productDetails, String companyName,
                                ArrayList<Integer> fetchedcopy_proof, Double fetchedj1, Double fetchedj2, Double fetchedj3) {
        url = sp.getString("url", null) + "/register/";
        latitude = getGeoCodes(mGoogleApiClient, sp).get("latitude");
        longitude = getGeoCodes(mGoogleApiClient, sp).get("longitude");

        Intent intent = new Intent(context, NetworkService.class);
        intent.putExtra("fromWhere", fromWhere);
        intent.putExtra("barcode", barcode);
        intent.putExtra("resultd1", matchResult.getD1());
        intent.putExtra("resultd2", matchResult.getD2());
        intent.putExtra("resultd3", matchResult.getD3());
        intent.putExtra("resulth1", matchResult.getH1());
        intent.putExtra("resulth2", matchResult.getH2());
        intent.putExtra("resulth3", matchResult.getH3());

        intent.putExtra("resultj1", matchResult.getJ1());
        intent.putExtra("resultj2", matchResult.getJ2());
        intent.putExtra("resultj3", matchResult.getJ3());

        intent.putExtra("resultAngle", resulta);
        intent.putExtra("resultCopyProof", MatchResult.copy_proof);
        intent.putExtra("fetchd1", fetchedd1);
        intent.putExtra("fetchd2", fetchedd2);
        intent.putExtra("fetchd3", fetchedd3);

        intent.putExtra("fetchh1", fetchedh1);
        intent.putExtra("fetchh2", fetchedh2);
        intent.putExtra("fetchh3", fetchedh3);

        intent.putExtra("fetchj1", fetchedj1);
        intent.putExtra("fetchj2", fetchedj2);
        intent.putExtra("fetchj3", fetchedj3);

        intent.putExtra("fetchAngle", fetcheda);
        intent.putExtra("url", url);
        intent.putExtra("time", time);
        intent.putExtra("fetchCopyProof", fetchedcopy_proof);

        // Same webcred ladder as the NetworkService branch of processData.
        if (sp.getBoolean("iqr", false)) {
            if (status.equals("Registered"))
                if ((((ScanActivity) context).apiscanStatus.equalsIgnoreCase("Internal")) && (matchResult.statusIQR != MatchResult.MATCH_ABSOLUTE_VERIFIED && matchResult.statusIQR != MatchResult.MATCH_ABSOLUTE_TAMPERED))
                    intent.putExtra("webcred", "External");
                else if (matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_VERIFIED || matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_TAMPERED)
                    intent.putExtra("webcred", "Internal");
                else {
                    if (barcode.length() >= 16) {
                        intent.putExtra("webcred", "External");
                    } else
                        intent.putExtra("webcred", String.valueOf(matchResult.getD1()));
                }
            else if (matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_VERIFIED || matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_TAMPERED)
                intent.putExtra("webcred", "Internal");
            else {
                if (barcode.length() >= 16)
                    intent.putExtra("webcred", "External");
                else
                    intent.putExtra("webcred", String.valueOf(matchResult.getD1()));
            }
        } else
            intent.putExtra("webcred", String.valueOf(matchResult.getD1()));
        intent.putExtra("color_profile", color_profile);
        intent.putExtra("orrcred", orrcred);
        intent.putExtra("status", status);
        intent.putExtra("user", user);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("password", password);
        intent.putExtra("bitmask", bitmask);
        intent.putExtra("productDetails", productDetails);
        intent.putExtra("company_name", companyName);
        intent.putExtra("email_id", "none");
        // Nothing follows the service start, so the calling activity stays open.
        context.startService(intent);
    }

    /**
     * Identical to processAutoScan except that its first registered test for "External" also
     * requires a barcode of at least 16 characters.
     */
    public void processTrackTraceScan(Context context, boolean externalCall, String resultReceiverId, MatchResult matchResult,
                                      int fromWhere, long time, String regTime, SharedPreferences sp, String barcode, String status,
                                      GoogleApiClient mGoogleApiClient, String color_profile, int orrcred, String bitmask, Double fetchedd1,
                                      Double fetchedd2, Double fetchedd3, Double fetchedh1, Double fetchedh2, Double fetchedh3,
                                      Double resulta, Double fetcheda, String user, String password, String productDetails, String companyName,
                                      ArrayList<Integer> fetchedcopy_proof, Double fetchedj1, Double fetchedj2, Double fetchedj3) {
        url = sp.getString("url",
                null) + "/register/";
        latitude = getGeoCodes(mGoogleApiClient, sp).get("latitude");
        longitude = getGeoCodes(mGoogleApiClient, sp).get("longitude");

        Intent intent = new Intent(context, NetworkService.class);
        intent.putExtra("fromWhere", fromWhere);
        intent.putExtra("barcode", barcode);
        intent.putExtra("resultd1", matchResult.getD1());
        intent.putExtra("resultd2", matchResult.getD2());
        intent.putExtra("resultd3", matchResult.getD3());
        intent.putExtra("resulth1", matchResult.getH1());
        intent.putExtra("resulth2", matchResult.getH2());
        intent.putExtra("resulth3", matchResult.getH3());

        intent.putExtra("resultj1", matchResult.getJ1());
        intent.putExtra("resultj2", matchResult.getJ2());
        intent.putExtra("resultj3", matchResult.getJ3());

        intent.putExtra("resultAngle", resulta);
        intent.putExtra("resultCopyProof", MatchResult.copy_proof);
        intent.putExtra("fetchd1", fetchedd1);
        intent.putExtra("fetchd2", fetchedd2);
        intent.putExtra("fetchd3", fetchedd3);

        intent.putExtra("fetchh1", fetchedh1);
        intent.putExtra("fetchh2", fetchedh2);
        intent.putExtra("fetchh3", fetchedh3);

        intent.putExtra("fetchj1", fetchedj1);
        intent.putExtra("fetchj2", fetchedj2);
        intent.putExtra("fetchj3", fetchedj3);

        intent.putExtra("fetchAngle", fetcheda);
        intent.putExtra("url", url);
        intent.putExtra("time", time);
        intent.putExtra("fetchCopyProof", fetchedcopy_proof);

        if (sp.getBoolean("iqr", false)) {
            // Trace: "Registered" with apiscanStatus "Internal", a non-absolute statusIQR and a
            // 12-character barcode fails the first test and the absolute test. The length test
            // then sends D1, where processAutoScan would send "External".
            if (status.equals("Registered"))
                if ((((ScanActivity) context).apiscanStatus.equalsIgnoreCase("Internal")) && (matchResult.statusIQR != MatchResult.MATCH_ABSOLUTE_VERIFIED && matchResult.statusIQR != MatchResult.MATCH_ABSOLUTE_TAMPERED)
                        && barcode.length() >= 16)
                    intent.putExtra("webcred", "External");
                else if (matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_VERIFIED || matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_TAMPERED)
                    intent.putExtra("webcred", "Internal");
                else {
                    if (barcode.length() >= 16)
                        intent.putExtra("webcred", "External");
                    else
                        intent.putExtra("webcred", String.valueOf(matchResult.getD1()));
                }
            else if (matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_VERIFIED || matchResult.statusIQR == MatchResult.MATCH_ABSOLUTE_TAMPERED)
                intent.putExtra("webcred", "Internal");
            else {
                if (barcode.length() >= 16)
                    intent.putExtra("webcred", "External");
                else
                    intent.putExtra("webcred", String.valueOf(matchResult.getD1()));
            }
        } else
            intent.putExtra("webcred", String.valueOf(matchResult.getD1()));
        intent.putExtra("color_profile", color_profile);
        intent.putExtra("orrcred", orrcred);
        intent.putExtra("status", status);
        intent.putExtra("user", user);
        intent.putExtra("latitude", latitude);
        intent.putExtra("longitude", longitude);
        intent.putExtra("password", password);
        intent.putExtra("bitmask", bitmask);
        intent.putExtra("productDetails", productDetails);
        intent.putExtra("company_name", companyName);
        intent.putExtra("email_id", "none");
        context.startService(intent);
    }

    /**
     * Sends the scan record by SMS to selectedCge instead of starting NetworkService, then shows
     * the generic status popup if one applies. It sets msg_values and the position but not url,
     * and has no signature step or broadcast.
     */
    public void processSmsScan(Context context, MatchResult matchResult, long time, String regTime, SharedPreferences sp, String barcode, String mobileNo, String selectedCge, String status, GoogleApiClient mGoogleApiClient, String color_profile, int fromWhere, String user, Double resulta, String password, String productDetails, String companyName, String nfcData) {
        msg_values = new HashMap<String, String>();
        msg_values.put("XXbarcodeXX", barcode);
        msg_values.put("XXstatusXX", status);
        msg_values.put("XXreg_timeXX", regTime);
        msg_values.put("XXproductDetailsXX", sp.getString("regProductDets", "Not found"));
        msg_values.put("XXvrfcn_countXX", sp.getString("vrfcn_count_" + barcode, "0"));

        latitude = getGeoCodes(mGoogleApiClient, sp).get("latitude");
        longitude = getGeoCodes(mGoogleApiClient, sp).get("longitude");

        // The message starts with the mobile number followed by " RGTR", and each later field is
        // prefixed with "&".
        String senderNo = mobileNo + " RGTR";
        String emailId = "none";
        String public_key = "&" + barcode;
        String current_time = "&" + time;
        // D1, D2 and D3 are joined by underscores, encoded as bytes with the platform default
        // charset, and passed through WebserviceHelper.toHexString.
        String biometric_data = "&" + WebserviceHelper.toHexString((String.valueOf(matchResult.getD1()) + "_" + String.valueOf(matchResult.getD2()) + "_" + String.valueOf(matchResult.getD3())).getBytes());
        String sms_status = "&" + status;
        String d1 = "&" + matchResult.getD1();
        String d2 = "&" + matchResult.getD2();
        String d3 = "&" + matchResult.getD3();
        String h1 = "&" + matchResult.getH1();
        String lat = "&" + latitude;
        String lon = "&" + longitude;
        String scnr_id = "&" + user;
        String comp_key = "&" + companyName;
        String nfc_tag = "&" + nfcData;
        // The fields are positional: sender, barcode, time, biometric, status, d1, d2, d3, h1,
        // latitude, longitude, user, company, NFC data and the fixed email "none". A null value is
        // concatenated as the text "null", for example "&null" for missing nfcData.
        SMSUtils.sendSMS(context, selectedCge, senderNo + public_key + current_time + biometric_data + sms_status + d1 + d2 + d3 + h1 + lat + lon + scnr_id + comp_key + nfc_tag + "&" + emailId);
        // Uses the same four-status exclusion as processData but has no separate Valid QR Only or
        // Discrepant Label case, and sends no NFC extras.
        if (!status.equals("Registered") && !status.equals("Unregistered") && !status.equals("Label Error") && !status.equals("Discrepant Label")) {
            Intent statusSMSIntent = new Intent(context, VerificationPopupActivity.class);
            statusSMSIntent.putExtra("status", status);
            statusSMSIntent.putExtra("msg_values", msg_values);
            context.startActivity(statusSMSIntent);
        }
    }

    /**
     * Returns the current position and keeps the stored "lat"/"long" preferences as a cache of the
     * last live fix.
     */
    public Map<String, Double> getGeoCodes(GoogleApiClient mGoogleApiClient, SharedPreferences sp) {
        geoCodes = new HashMap<String, Double>();
        // The scanner_mode preference must be stored, because its value is dereferenced directly.
        // Any value other than "regular" skips the location query.
        if (sp.getString("scanner_mode", null).equals("regular")) {
            try {
                // getLastLocation returns null when the client has no recent fix, and the stored
                // position is used in that case.
                Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                if (mLastLocation != null) {
                    geoCodes.put("latitude", mLastLocation.getLatitude());
                    geoCodes.put("longitude", mLastLocation.getLongitude());
                    SharedPreferences.Editor editor = sp.edit();
                    // The cache is stored as float, so only about seven significant digits
                    // survive: 12.9715987 comes back as roughly 12.971599.
                    editor.putFloat("lat", (float) mLastLocation.getLatitude());
                    editor.putFloat("long", (float) mLastLocation.getLongitude());
                    // commit writes synchronously, so the cache is saved before the map is
                    // returned.
                    editor.commit();
                } else {
                    // With nothing cached, the default 0 yields latitude and longitude 0.0.
                    geoCodes.put("latitude", (double) sp.getFloat("lat", 0));
                    geoCodes.put("longitude", (double) sp.getFloat("long", 0));
                }
            } catch (IllegalStateException e) {
                // An IllegalStateException from the location call falls back to the stored
                // position in the same way.
                geoCodes.put("latitude", (double) sp.getFloat("lat", 0));
                geoCodes.put("longitude", (double) sp.getFloat("long", 0));
            }
        } else {
            geoCodes.put("latitude", (double) sp.getFloat("lat", 0));
            geoCodes.put("longitude", (double) sp.getFloat("long", 0));
        }

        return geoCodes;
    }
}
