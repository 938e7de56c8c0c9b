/*
 * Listens for incoming SMS broadcasts, joins the bodies of all PDUs in one broadcast into a single
 * text, and sorts it into one of three kinds by the keys it contains. A scan record is split on
 * "-" into 8 or 9 key=value parts read by position. Each field is checked, and when every check
 * passes and no matching label is cached, the record is stored through DatabaseLabel. A status
 * text only sets the static barcode_token. An activation text sets the static numberConfigured
 * and, when its code matches the ACT_CODE preference, activationCode.
 */
package com.lorvotra.smartdna6.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsMessage;
import android.widget.Toast;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class SMSReceiver extends BroadcastReceiver {
    /**
     * Set to barcode_company (scan record) or barcode_company_status (status text) whenever the
     * fields parsed so far are valid. Being static, it keeps the last value across broadcasts and
     * receiver instances.
     */
    public static String barcode_token;
    public String originatingAdress;
    double d1,d2,d3;
    /**
     * h1..h3 and j1..j3 are only assigned here, so registerLabel always receives zeros for them.
     */
    double h1=0,h2=0,h3=0;
    double j1=0,j2=0,j3=0;
    String barcode,productDetails, company_name, scan_time, mobileNumber,vrfcn_count;

    /**
     * volatile, so other threads reading it see the latest write made in onReceive.
     */
    public static volatile String activationCode;
    private SharedPreferences app_prefs;
    public static volatile boolean numberConfigured;
    String status;
    /**
     * One failed field must spoil only the broadcast it came in, hence the reset at the start of
     * onReceive.
     */
    private boolean validValues = true;
    double angle;
    private static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    /**
     * Set true once a record's fields pass; this class never sets it back to false.
     */
    public static boolean SMS_SAVED = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without this reset a failure left by an earlier broadcast on the same instance would
        // reject every later message.
        validValues = true;
        Log.i("SMS", "*********************************");
        app_prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (intent.getAction().equals(SMS_RECEIVED)) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {


                // "pdus" holds one byte array per PDU of a possibly multipart SMS; an empty array
                // ends the call.
                Object[] pdus = (Object[]) bundle.get("pdus");
                if(pdus.length ==0){
                    return;
                }

                final SmsMessage[] message = new SmsMessage[pdus.length];
                StringBuilder bodyText = new StringBuilder();
                boolean registered = false;
                // Bodies are appended in PDU order to rebuild the full text; originatingAdress
                // ends as the sender of the last PDU.
                for (int i = 0; i < pdus.length; i++) {
                    message[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    originatingAdress = message[i].getOriginatingAddress();
                    bodyText.append(message[i].getMessageBody());
                }
                String Message = bodyText.toString();

                // Checked first, so a text with all eight keys counts as a scan record even if it
                // also holds the status keys below. contains finds the keys anywhere, so their
                // order is only enforced by the positional split below.
                if (Message.contains("Barcode=") && Message.contains("d1=") && Message.contains("d2=")
                        && Message.contains("d3=") && Message.contains("ag=")&& Message.contains("pd=")
                        && Message.contains("co=")&& Message.contains("st=")) {

                    // The text SMSActivity builds splits into 8 parts, and a 9th part carries a
                    // verification count. Any other count leaves the record invalid, and a "-"
                    // inside a value adds a part and moves every later field one position along.
                    String[] object_text = Message.split("-");
                    Log.i("SMSReader","barcode value during SMS cache parsing:"+object_text+" length "+object_text.length);
                    if(object_text.length ==8) {
                        Log.i("SMSReader","barcode value during SMS cache parsing:"+object_text);
                        for (int i = 0; i < object_text.length; i++) {
                            // Splitting with limit -1 keeps a trailing empty value, and copyOf
                            // pads to two slots. "Barcode=" gives ["Barcode", ""], and a part with
                            // no "=" gives [part, null]; both fail the checks. A part like "a=b=c"
                            // keeps only "b".
                            String[] text = Arrays.copyOf(object_text[i].split("=", -1), 2);
                            // The key before "=" is never compared, so the order must be Barcode,
                            // d1, d2, d3, ag, pd, co, st.
                            switch (i) {

                                case 0:
                                    if (isValidString(text[1])) {
                                        barcode = text[1];
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 1:

                                    if (isValidDouble(text[1])) {
                                        d1 = Double.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 2:
                                    if (isValidDouble(text[1])) {
                                        d2 = Double.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 3:
                                    if (isValidDouble(text[1])) {
                                        d3 = Double.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 4:
                                    if (isValidDouble(text[1])) {
                                        angle = Double.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 5:
                                    if (isValidString(text[1])) {
                                        productDetails = String.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;
                                case 6:
                                    if (isValidString(text[1])) {
                                        company_name = String.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;
                                case 7:
                                    if(isValidString(text[1])) {
                                        // The st value must hold at least two space-separated
                                        // tokens. Only the first two become scan_time, dropping
                                        // any later tokens such as the link SMSActivity appends.
                                        String[] date_time = text[1].split(Pattern.quote(" "));
                                        scan_time = date_time[0]+" "+date_time[1];

                                        // A scan 15 or more days old, or a scan_time that does not
                                        // parse, makes the whole record invalid.
                                        boolean recent = isRecentScan(scan_time);
                                        if (!recent) {
                                            validValues = false;
                                        }
                                    }else {
                                        validValues = false;
                                    }
                                    break;
                            }

                            // Runs after every field, not once at the end. Once a field fails,
                            // validValues stays false for the rest of the loop. Until then,
                            // SMS_SAVED and barcode_token are updated from the fields parsed so
                            // far, so they can be set before the date is checked.
                            if (validValues) {

                                // "N/A" is stored when the PDU carried no sender address.
                                if (originatingAdress != null)
                                    mobileNumber = originatingAdress;
                                else
                                    mobileNumber = "N/A";
                                SMS_SAVED = true;

                                barcode_token = barcode+"_"+company_name;
                            }
                            else {
                                Log.e("SMS-----","Parse Error");
                            }

                        }

                    }else if(object_text.length ==9){
                        // Reads the same eight fields in the same order as the 8-part form, then
                        // vrfcn_count from the last part.
                        Log.i("SMSReader","barcode value during SMS cache parsing:"+object_text);
                        for (int i = 0; i < object_text.length; i++) {
                            String[] text = Arrays.copyOf(object_text[i].split("=", -1), 2);
                            switch (i) {

                                case 0:
                                    if (isValidString(text[1])) {
                                        barcode = text[1];
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 1:

                                    if (isValidDouble(text[1])) {
                                        d1 = Double.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 2:
                                    if (isValidDouble(text[1])) {
                                        d2 = Double.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 3:
                                    if (isValidDouble(text[1])) {
                                        d3 = Double.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 4:
                                    if (isValidDouble(text[1])) {
                                        angle = Double.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 5:
                                    if (isValidString(text[1])) {
                                        productDetails = String.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;
                                case 6:
                                    if (isValidString(text[1])) {
                                        company_name = String.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;
                                case 7:
                                    if(isValidString(text[1])) {
                                        String[] date_time = text[1].split(Pattern.quote(" "));
                                        scan_time = date_time[0]+" "+date_time[1];

                                        boolean recent = isRecentScan(scan_time);
                                        if (!recent) {
                                            validValues = false;
                                        }
                                    }else {
                                        validValues = false;
                                    }
                                    break;

                                case 8:
                                    if (isValidString(text[1])) {
                                        vrfcn_count = String.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                            }

                            if (validValues) {

                                if (originatingAdress != null)
                                    mobileNumber = originatingAdress;
                                else
                                    mobileNumber = "N/A";
                                SMS_SAVED = true;

                                barcode_token = barcode+"_"+company_name;
                            }
                            else {
                                Log.e("SMS-----","Parse Error");
                            }

                        }

                    } else {
                        // With no parsing done, barcode and company_name keep whatever this
                        // instance held before (null on a fresh one) for the lookup below.
                        validValues = false;
                    }

                    // Opened whatever the outcome, and closed in both branches below.
                    DatabaseLabel databaseHandler = new DatabaseLabel(context);

                    databaseHandler.open();
                    // Looked up before the validity check; a non-null label means the record is
                    // already cached and blocks storing it again.
                    SmartLabel label = databaseHandler.fetchLabel(barcode, company_name);

                    if (validValues) {
                        if(label == null) {
                        SharedPreferences.Editor editor = app_prefs.edit();
                        // The count is saved under "vrfcn_count_" + barcode, e.g. key
                        // vrfcn_count_ABC for barcode ABC. In the 8-part form this call never sets
                        // vrfcn_count, so the value written is whatever the instance held before.
                        editor.putString("vrfcn_count_" + barcode, vrfcn_count);
                        editor.commit();

                        // Skip if a label with the same barcode already exists
                            if (!databaseHandler.isLabelExists(barcode, company_name))
                                registered = databaseHandler.registerLabel(barcode, d1, d2, d3, h1, h2, h3, angle, productDetails, company_name
                                        , mobileNumber, scan_time, "", "", null, j1, j2, j3);
                            else
                                ToastUtils.showToast(context, "Data skipped, it already exists in Cache",
                                        ToastUtils.TOAST_TYPE_NEUTRAL, Toast.LENGTH_LONG);
                        }
                            // registered is true only when registerLabel succeeded in this call. A
                            // failed insert with no cached label shows no toast, and a label found
                            // by fetchLabel gives the skipped toast.
                            if(registered) {
                                ToastUtils.showToast(context, "SMS Data registered in cache",
                                        ToastUtils.TOAST_TYPE_NEUTRAL, Toast.LENGTH_LONG);
                            }else if (label != null) {
                                ToastUtils.showToast(context, "Data skipped, it already exists in Cache",
                                        ToastUtils.TOAST_TYPE_NEUTRAL, Toast.LENGTH_LONG);
                            }

                        databaseHandler.close();
                    } else {
                        Log.e("SMS-----","Parse Error");
                        databaseHandler.close();
                    }

                } else if (Message.contains("Barcode") && Message.contains("company_name") && Message.contains("status")) {

                    // Status texts are Barcode, company_name and status key=value parts joined by
                    // "-" in that order. Any other part count is ignored without a log or toast.
                    String[] object_text = Message.split("-");
                    if (object_text.length == 3) {
                        for (int i = 0; i < object_text.length; i++) {
                            String[] text = Arrays.copyOf(object_text[i].split("=", -1), 2);
                            switch (i) {

                                case 0:
                                    if (isValidString(text[1])) {
                                        barcode = text[1];
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 1:
                                    if (isValidString(text[1])) {
                                        company_name = String.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;

                                case 2:
                                    if (isValidString(text[1])) {
                                        status = String.valueOf(text[1]);
                                    } else {
                                        validValues = false;
                                    }
                                    break;
                            }

                            if (validValues) {
                                SMS_SAVED = true;

                                // Updated after each valid part, so early parts combine with
                                // company_name and status left from earlier messages on this
                                // instance.
                                barcode_token = barcode+"_"+company_name+"_"+status;
                            }
                            else {
                                Log.e("SMS-----","Parse Error");
                            }
                        }

                    }
                }
                else if (Message.contains("smartDNA activation code:")) {



                    // parts[1] is the text between the first and second colon and is compared
                    // exactly with the stored ACT_CODE, so a space after the colon prevents a
                    // match.
                    String [] parts  = Message.split(":");
                    // Set as soon as such a text arrives, whether or not the code matches.
                    numberConfigured = true;

                    String confSms = app_prefs.getString("ACT_CODE", "");
                    if (confSms.equals(parts[1])) {
                        activationCode = parts[1];
                    }
                }

            }
        }
    }

    private boolean isValidString(String str) {
        if (str == null) {
            return false;
        }
        return !str.isEmpty();
    }


    /**
     * Accepts whatever Double.parseDouble accepts, including "NaN" and "Infinity"; null throws
     * inside the try and returns false.
     */
    public boolean isValidDouble(String str) {
        try {
            double v = Double.parseDouble(str);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    // calculate no of days between current time and [scan_time]. If it is less than
    // 15 days then the product is still fresh to store in database.
    //if it reaches 15 days [scan_time] is old and we shall not store
    private boolean isRecentScan(String scan_time) {
        DateFormat format = new SimpleDateFormat("MMMM dd,yyyy", Locale.US);
        try {
            // scan_time must be at least 8 characters long; the rest after cutting the last 8 is
            // parsed as "MMMM dd,yyyy" at day precision.
            Date date = format.parse(scan_time.substring(0, scan_time.length() - 8));
            long scan_time_millis = date.getTime();
            long difference_in_sec = (System.currentTimeMillis() - scan_time_millis)/1000;
            long hh = 60, dd = 24;
            // Truncating division: 14 days and 23 hours gives 14 and passes, while a future date
            // gives a negative count and also passes.
            long no_of_days = difference_in_sec/hh/hh/dd;
            if (no_of_days < 15) {
                return true;
            } else {
                return false;
            }
        } catch (ParseException e) {
            Log.e("log", e.getMessage(), e);
            return false;
        }
    }

}
