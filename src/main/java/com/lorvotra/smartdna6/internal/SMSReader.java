/*
 * Holds a context and slots for one scan record's values, plus the checks such a record is judged
 * by: non-empty text, text that parses as a double, and a scan date less than 15 days old.
 */
package com.lorvotra.smartdna6.internal;

import android.content.Context;
import android.net.Uri;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SMSReader {
    /**
     * Content URI of the device's SMS inbox in the Android SMS provider.
     */
    public final static Uri SMS_Inbox = Uri.parse("content://sms/inbox");
    public String originatingAdress;
    private Context mContext;
    double d1,d2,d3;
    double h1=0,h2=0,h3=0;
    boolean smsSaved = false, validValues = true;
    double angle;
    String barcode,productDetails, company_name, scan_time, mobileNumber;
    String SMSTAG = "SMS-----";

    public SMSReader(Context context) {
        mContext = context;
    }

    public void saveMessage2Cache() {

    }

    private boolean isValidString(String str) {
        if (str == null) {
            return false;
        }
        return !str.isEmpty();
    }


    /**
     * Any text Double.parseDouble accepts counts, including "NaN", "Infinity" and surrounding
     * whitespace. A null argument throws inside the try and so returns false.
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
        // scan_time must be at least 8 characters long. Its last 8 are cut off and the rest is
        // parsed from the start as "MMMM dd,yyyy", so the result has day precision only.
        DateFormat format = new SimpleDateFormat("MMMM dd,yyyy", Locale.US);
        try {
            Date date = format.parse(scan_time.substring(0, scan_time.length() - 8));
            long scan_time_millis = date.getTime();
            long difference_in_sec = (System.currentTimeMillis() - scan_time_millis)/1000;
            long hh = 60, dd = 24;
            // Integer division truncates. For example, a scan 14 days and 23 hours old gives
            // 1,292,400 s / 3600 / 24 = 14 and counts as recent, while exactly 15 days does not. A
            // future date gives a negative count and also counts as recent.
            long no_of_days = difference_in_sec/hh/hh/dd;
            Log.e(SMSTAG, "  " + no_of_days);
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
