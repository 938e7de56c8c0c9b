/*
 * Static and instance helpers used across the app: number checks, barcode splitting into prefix
 * and digits, and batch-scan validation backed by the default SharedPreferences. Others fill
 * verification-message templates, encrypt Base64 data with AES-GCM, and check version, license and
 * installer. Further helpers read assets and files, track anomalies in their own preference file,
 * and show a performance warning dialog and the measurement tolerance test. The batch methods
 * share state: validateID and insideBatch record the first scanned id as start_point through
 * setStartPoint, and isLast reads it back to decide when a batch ends.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.lorvotra.smartdna6.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
    static final String TAG = "Utils";

    /**
     * Parses a comma list such as "3, 7,12" into [3, 7, 12]. Null, empty or the text "null" give
     * an empty list. A part that is not an integer, such as the empty part in ",5", throws
     * NumberFormatException.
     */
    public static ArrayList<Integer> stringToIntArray(String numbersText) {

        ArrayList<Integer> numbers = new ArrayList<>();
        if (numbersText!= null && !numbersText.isEmpty() && !numbersText.equalsIgnoreCase("null")) {
            String[] parts = numbersText.split(",");
            for (String part : parts) {
                numbers.add(Integer.parseInt(part.trim()));
            }
        }
        return numbers;
    }

    public static final boolean isValidCountryCode(String cc) {
        // Accepts an optional leading plus and one to five digits, so "+91" passes and "+" or
        // "123456" fail.
        return (cc != null) && (cc.matches("^[+]?[0-9]{1,5}$"));
    }

    public static final boolean isValidNumber(String number) {
        // Accepts an optional leading plus and seven to thirteen digits, with no spaces or dashes.
        return (number != null) && (number.matches("^[+]?[0-9]{7,13}$"));
    }

    public static void saveEditTextValue(Context context, String editTextValue, int id) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();

        // Each id gets its own key, edit_text_ followed by the id, which getEditTextValue reads
        // back with "" as the default.
        editor.putString("edit_text_" + id, editTextValue);

        // commit writes synchronously, so the value is stored before this returns.
        editor.commit();
    }

    public static String getEditTextValue(Context context, int id) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("edit_text_" + id, "");
    }

    public static boolean isLowEndPhone(Context c) {
        boolean lowEnd=true;
        ActivityManager actManager = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        if (actManager != null) {
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actManager.getMemoryInfo(memInfo);
            Log.d(TAG, "Total memory:" +memInfo.totalMem);
            // totalMem is in bytes, so two divisions give mebibytes. A phone counts as low end at
            // 3800 MiB or less, or when no ActivityManager is available.
            if(((memInfo.totalMem / 1024) / 1024)>3800) {
                lowEnd=false;
            }
        }
        return lowEnd;
    }

    public static void setStartPoint(Context c, String point) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("start_point", point);
        editor.commit();
    }

    /**
     * Decides whether current_id closes the batch. With no start point saved (still "0") it never
     * does. When scanning started at batch_start, the batch ends when the count reaches
     * batch_size. Example: start 100, size 5, id 104 gives delta 5. Otherwise scanning ran from
     * the other end, and the batch ends back at batch_start.
     */
    public static boolean isLast(Context c, String current_id) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        int batchSize = pref.getInt("batch_size", 0);
        String batch_start = pref.getString("batch_start", "0");

        // Only the digit run of the id is compared, so a prefix like "AB" in "AB104" is ignored. A
        // non-numeric id or setting throws NumberFormatException.
        String current_id2 = barcodeInt(current_id);
        boolean isLast = false;
        int delta = 0;
        if (pref.getString("start_point", "0").equals("0")) {
            isLast = false;
        } else if (pref.getString("start_point", "0").equals(batch_start)) {
            delta = (Integer.parseInt(current_id2) - Integer.parseInt(batch_start)) + 1;
            if (delta == batchSize) {
                isLast = true;
            } else {
                isLast = false;
            }
        } else {
            if (Integer.parseInt(current_id2) == Integer.parseInt(batch_start)) {
                isLast = true;
            } else {
                isLast = false;
            }

        }
        return isLast;
    }

    /**
     * Returns 0 for an accepted scan, 2 for a repeat of the last id and 1 for anything else.
     * Example: start "100", size 10. With last 0, only 100 or 109 is accepted and saved as start
     * point. After that, 101 follows 100 (0), 100 again gives 2, and 103 after 100 gives 1. Ids
     * must be the same length as batch_start and carry the batch prefix.
     */
    public static int validateID(Context c, int batch_size, String batch_start, String current_id, String last_id, String current_prefix, String batch_prefix) {
        int return_code = 0;

        // first time scan of the batch
        if ((Integer.parseInt(last_id) == 0) && (batch_prefix.equals(current_prefix)) &&
                ((current_id.length() == batch_start.length()) &&
                        ((Integer.parseInt(batch_start) == Integer.parseInt(current_id)) ||
                                (Integer.parseInt(batch_start) + batch_size - 1) == Integer.parseInt(current_id)))) {
            return_code = 0;
            // The first scan fixes the start point that isLast later compares against batch_start.
            setStartPoint(c,current_id);
        } else if ((batch_prefix.equals(current_prefix)) &&
                ((current_id.length() == batch_start.length()) &&
                        (Integer.parseInt(batch_start) <= Integer.parseInt(current_id)) &&
                        (((Integer.parseInt(current_id) - Integer.parseInt(batch_start)) + 1) <= batch_size)
                        &&   Math.abs(Integer.parseInt(current_id) - Integer.parseInt(last_id)) == 1
        )) {
            return_code = 0;
        } else if ((batch_prefix.equals(current_prefix)) &&
                ((current_id.length() == batch_start.length()) &&
                        (Integer.parseInt(batch_start) <= Integer.parseInt(current_id)) &&
                        (((Integer.parseInt(current_id) - Integer.parseInt(batch_start)) + 1) <= batch_size) &&
                        (Integer.parseInt(current_id) == Integer.parseInt(last_id))
        )) {
            return_code = 2;
        } else {
            return_code = 1;
        }
        Log.i("Validate ID", "is valid- " + return_code + ",current_prefix- " + current_prefix + ",batch_prefix- " + batch_prefix + ",start_id- " + batch_start + ",current_id- " + current_id + ",recent id-" + last_id +" and size- " + batch_size );
        return return_code;
    }

    /**
     * Unlike validateID, accepts any id within the batch range in any order. Example: start 100,
     * size 10 takes 100 to 109. The first in-range scan, seen as last_id 0, is saved as the start
     * point.
     */
    public static boolean insideBatch(Context c, int batch_size, String batch_start, String current_id, String last_id, String current_prefix, String batch_prefix) {
        boolean is_valid = false;

        if ((batch_prefix.equals(current_prefix)) &&
                ((current_id.length() == batch_start.length()) &&
                        (Integer.parseInt(batch_start) <= Integer.parseInt(current_id)) &&
                        (((Integer.parseInt(current_id) - Integer.parseInt(batch_start)) + 1) <= batch_size) &&
                        (Integer.parseInt(last_id) == 0))) {

            setStartPoint(c,current_id);
            is_valid = true;


        } else if ((batch_prefix.equals(current_prefix)) &&
                ((current_id.length() == batch_start.length()) &&
                        (Integer.parseInt(batch_start) <= Integer.parseInt(current_id)) &&
                        (((Integer.parseInt(current_id) - Integer.parseInt(batch_start)) + 1) <= batch_size))) {
            is_valid = true;
        } else {
            is_valid = false;
        }
        Log.i("Validate ID", "is valid- " + is_valid + ",current_prefix- " + current_prefix + ",batch_prefix- " + batch_prefix + ",start_id- " + batch_start + ",current_id- " + current_id + ",recent id-" + last_id +" and size- " + batch_size );
        return is_valid;
    }

    public static boolean compare(String current_id, String batch_size) {
        if (current_id.length() == batch_size.length()) {
            return true;
        } else return false;

    }

    /**
     * Returns the first run of digits, so "AB123CD" gives "123". An id with no digits gives ""
     * because both bounds stay at its length.
     */
    public static String barcodeInt(String id) {

        int posLeft = id.length();
        int posRight = id.length();
        String out = " ";

        //find left position
        for (int i = 0; i < id.length(); i++) {
            if (Character.isDigit(id.charAt(i))) {
                posLeft = i;
                break;
            }
        }

        //find right bound
        for (int i = posLeft; i < id.length(); i++) {
            if (!Character.isDigit(id.charAt(i))) {
                posRight = i;
                break;
            }
        }
        // make substring
        out = id.substring(posLeft, posRight);

        return out;

    }

    /**
     * Returns everything before the first digit, so "AB123" gives "AB". An id with no digits is
     * returned whole.
     */
    public static String getPrefix(String id) {
        String prefix = "";   //required prefix

        int posLeft = id.length();
        int posRight = 0;

        //find left position
        for (int i = 0; i < id.length(); i++) {
            if (Character.isDigit(id.charAt(i))) {
                posLeft = i;
                break;
            }
        }

        //find right bound
        for (int i = posLeft; i < id.length(); i++) {
            if (!Character.isDigit(id.charAt(i))) {
                posRight = i;
                break;
            }

        }

        prefix = id.substring(0, posLeft);
        return prefix;
    }

    /**
     * Fills the saved txt_msg template, or the default string resource, by looking each
     * placeholder token up in the map under its full name such as XXbarcodeXX.
     */
    public static String formattedVerMsg(Context c, SharedPreferences pref, HashMap<String, String> extraDetailsFinal) {
        String template;
        template = pref.getString("txt_msg", c.getResources().getString(R.string.ver_msg_default));

        Pattern p = Pattern.compile("XXbarcodeXX|XXstatusXX|XXreg_timeXX|XXproductDetailsXX|XXvrfcn_countXX");
        Matcher m = p.matcher(template);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // the value as it reads ($ and \ are no group references); a missing value is left out
            String value = extraDetailsFinal.get(m.group());
            m.appendReplacement(sb, value == null ? "" : Matcher.quoteReplacement(value));
        }
        m.appendTail(sb);
       Log.i("formattedVerMsg",sb.toString());

        return sb.toString();
    }

    public static float dpi2Pixel(Context c,float dpi) {
        float scale = c.getResources().getDisplayMetrics().density;
        // Scales by screen density and adds 0.5 so that a later cast to int rounds to the nearest
        // pixel. Example: 10 at density 2.0 gives 20.5, and the cast makes 20.
        return dpi * scale + 0.5f;
    }

    public static String getVersion(Context context) {
        // Returned unchanged when this package cannot be found.
        String version="none";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
             version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    public static String generatePin() {
        int randomPIN;
        String pin;
        SecureRandom rand = new SecureRandom();
        // nextInt(900000) gives 0 to 899999, so the pin is always 100000 to 999999 and always six
        // digits.
        randomPIN=rand.nextInt(900000) + 100000;
        pin= String.valueOf(randomPIN);
        return pin;
    }

    // AES-GCM under the SHA-256 of the key's bytes; each message starts with its random 12-byte IV.
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    /**
     * The key and the data both come in as Base64. The result is IV followed by the ciphertext
     * with its 16-byte tag, which is the layout decrypt expects.
     */
    public static byte[] encrypt(String audioEncoded,String skey) throws Exception{
        byte[] raw = Base64.decode(skey, Base64.DEFAULT);
        SecretKey sk = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(raw), "AES");
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, sk, new GCMParameterSpec(128, iv));
        byte[] audio_decode = Base64.decode(audioEncoded, Base64.DEFAULT);
        byte[] original = cipher.doFinal(audio_decode);
        return ByteBuffer.allocate(iv.length + original.length).put(iv).put(original).array();

    }
    /**
     * Splits the first 12 bytes off as the IV and checks the tag on the rest. A wrong key or
     * altered bytes make doFinal throw, and input under 12 bytes fails before that. The plaintext
     * is returned as Base64.
     */
    public static String decrypt(byte[] bytesEncrypted, String skey) throws Exception{
        byte[] raw = Base64.decode(skey, Base64.DEFAULT);
        SecretKey sk = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(raw), "AES");
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, sk, new GCMParameterSpec(128, bytesEncrypted, 0, 12));
        byte[] decrypted = cipher.doFinal(bytesEncrypted, 12, bytesEncrypted.length - 12);

        return Base64.encodeToString(decrypted, Base64.DEFAULT);
    }

 /**
  * Takes milliseconds since the epoch as text and formats them as full month name, day, year and
  * 12-hour time with AM or PM in the device time zone. Non-numeric text throws
  * NumberFormatException, a kind of IllegalArgumentException, so it returns "none".
  */
 public static String formattedTime(String string_seconds){
     long seconds;
     String formatted="none";

     try
     {
         seconds= Long.parseLong(string_seconds);
         Date date = new Date(seconds);
         SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM dd,yyyy,hh:mma", Locale.US);
         String dateString = dateFormat.format(date);
         System.out.println("Current Time: " + dateString);
         formatted= dateString;

     } catch(IllegalArgumentException e)
     {
         e.printStackTrace();

     }


      return formatted ;

    }

    /**
     * Lines are joined with no separator, so the result holds no line breaks. A missing asset
     * returns null.
     */
    public static String loadJSONFileFromAsset(Context context,String filename) {
        String  json=null;
        try {

            StringBuilder sb = new StringBuilder();

            InputStream is = context.getAssets().open(filename);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is),1024*8);

                    String str=null ;
                    while ((str=reader.readLine()) != null) {

                        sb.append(str);
                    }


            if (is != null) {
                is.close();
            }

            json = sb.toString();
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    public String loadJSONFromAsset(Context context) {
        String json = null;
        try {

            InputStream is = context.getAssets().open("config.json");

            // The buffer is sized by available() and filled in one read, then decoded as UTF-8.
            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    public void addAnomaly(Context context,String barcode_id,long datetime,String status,String count){
        SharedPreferences preferences= context.getSharedPreferences("AnomalyPref",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor=preferences.edit();
        // Stores barcode, time, status and count joined by '-' under the barcode, replacing any
        // earlier entry for it.
        editor.putString(barcode_id,barcode_id+"-"+datetime+"-"+status+"-"+count);
        editor.commit();
    }
    public String read_anomaly_pref(Context context, String barcode){
        SharedPreferences preferences= context.getSharedPreferences("AnomalyPref",Context.MODE_PRIVATE);
        String val=preferences.getString(barcode,"none");
        return  val;
    }
    /**
     * Returns false only when anomaly checks are on and the stored entry matches this asset code.
     * It must also be newer than anomaly_period minutes and carry a count above 1.
     */
    public Boolean isNotAnomaly(Context c,String asset_code ){
        Boolean not_anomaly=true;
        String stored=read_anomaly_pref(c,asset_code);

        List<String> fields= Arrays.asList(stored.split("-"));

        String barcode;
        long datetime;
        int count;
        int anomaly_period;

        SharedPreferences sharedPreferences_main= PreferenceManager.getDefaultSharedPreferences(c);
        boolean anomaly_pref=sharedPreferences_main.getBoolean("anomaly", true);


        if (anomaly_pref == true) {

            // first scan
            if (stored.equals("none")) {
              not_anomaly=true;
            }

            else {
                // The second field is compared with the current time in whole minutes, so it must
                // have been stored in minutes. Example: stored 1000 and now 1003 give diff 3.
                datetime = Long.parseLong(fields.get(1), 10);
                barcode = fields.get(0);
                // The third field of the stored entry is read as the integer count; text that is
                // not a number throws NumberFormatException.
                count = Integer.parseInt(fields.get(2));
                long diff = System.currentTimeMillis() / 60000 - datetime;
                Log.i("Utils", "Anomaly details :" +stored+ " time difference : " + diff + " asset_code :" + barcode +asset_code+" tamper count :"+count );
                anomaly_period=Integer.parseInt(c.getResources().getString(R.string.anomaly_period));
                if (diff < (long)anomaly_period && count > 1 && asset_code.equals(barcode)) {
                    not_anomaly=false;
                    Log.i("Utils", "Anomaly details to declare :" +stored+ " time difference : " + diff + " asset_code :" + barcode +" tamper count :"+count );
                }
            }

            Log.i("Utils", "Anomaly details :" +stored+ " isNotAnomaly : " + not_anomaly);

        } else {
            not_anomaly=true;
            Log.i("Utils", "Anomaly details :" +stored+ " isNotAnomaly : " + not_anomaly);
        }

            return not_anomaly;
        }

    /**
     * Shows a dialog that cannot be cancelled, so one of its buttons must close it. Both accept
     * buttons save skip_desc as true and decline saves false. The scan accept and decline buttons
     * also finish the activity, so context must be an Activity. When isMain is false the scan
     * accept button is hidden.
     */
    public void showPerformanceWarning(final Context context, final SharedPreferences prefs, boolean isMain) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                context);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.performance_warnig_dialog, null);
        builder.setView(view);

        ListView listDisclaimer = view.findViewById(R.id.listDisclaimer);
        Button listDisclaimerAccept = view.findViewById(R.id.accepCloseDisclaimer);
        Button listDisclaimerScanAccept= view.findViewById(R.id.accepCloseDisclaimer2Scan);

        Button listDisclaimerDecline = view.findViewById(R.id.declineCloseDisclaimer);


        if (!isMain) {
            listDisclaimerScanAccept.setVisibility(View.GONE);
        }else{
            listDisclaimerAccept.setTextSize(12.0f);
            listDisclaimerDecline.setTextSize(12.0f);
            listDisclaimerScanAccept.setTextSize(12.0f);
        }
        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);

        listDisclaimerAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("skip_desc", true);
                editor.commit();
                alertDialog.dismiss();
            }
        });


        listDisclaimerScanAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("skip_desc", true);
                editor.commit();
                alertDialog.dismiss();
                ((Activity) context).finish();
            }
        });

        listDisclaimerDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) context).finish();
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("skip_desc", false);
                editor.commit();
                ((Activity) context).finish();
                alertDialog.dismiss();

            }
        });
        String[] instructions = {"Performance can be impacted if battery running low, too may bulky apps (especially gaming apps) running, free memory below 1 GB and/or defective camera auto-focus",
                "It is recommended to use dedicated phones for registration/bulk scans."};
        ArrayAdapter listAdapter = new ArrayAdapter(context, android.R.layout.simple_list_item_1, instructions);
        listDisclaimer.setAdapter(listAdapter);
        alertDialog.show();

    }

    /**
     * Returns 0 when the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * Counts the app as invalid unless the package manager reports a non-empty installer package
     * name. Any exception keeps it invalid.
     */
    public static boolean invalidApp(Context context) {
        boolean invalid = true;

        try {
            String mInstallerName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            if (mInstallerName != null && !TextUtils.isEmpty(mInstallerName)) {
                invalid = false;
            }
        } catch (Exception e) {
        }
        return invalid;
    }

    /**
     * A missing or empty license date counts as valid, and an unparsable one as invalid. The date
     * parses to local midnight, so on the expiry day itself diff is already negative and the
     * license has run out. With freePeriod, sixty more days are added first.
     */
    public static boolean hasLicenseTime(Context c, boolean freePeriod) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        String licenseTime = pref.getString("license_valid_until", null);
        boolean valid = true;

        // compute
        try {
            if (licenseTime != null && !licenseTime.isEmpty()) {


                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                long diff = (sdf.parse(licenseTime).getTime()) - (new Date().getTime());  //in ms

                if (freePeriod) {
                    diff = diff + (60L * 24 * 60 * 60 * 1000); // 60-day grace period
                }
                //expired
                if (diff <= 0) {
                    valid = false;
                }

            }

        } catch (Exception e) {
            valid = false;
            e.printStackTrace();

        }

        return valid;

    }

    /**
     * Either version missing ("none") counts as supported. Missing parts count as 0, so "1.2"
     * equals "1.2.0". A non-numeric part such as "1.2b" is caught, and the result stays supported.
     */
    public static boolean minSupportedVersion(Context context){
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String app_version=pref.getString("lib_version","none");
        String min_app_version=pref.getString("min_lib_version","none");

        Log.i("Utils","app_version new : "+app_version);
        Log.i("Utils","min_app_version new : "+min_app_version);

        boolean isSupported = true;

        try {
            if (!app_version.equalsIgnoreCase("none") && !min_app_version.equalsIgnoreCase("none")) {
                // compared part by part, so 0.1.37 is below 0.2.0 and 1.10 above 1.9
                String[] app = app_version.split("\\."), min = min_app_version.split("\\.");
                int result = 0;
                for (int i = 0; result == 0 && i < Math.max(app.length, min.length); i++) {
                    result = (i < app.length ? Integer.parseInt(app[i]) : 0) - (i < min.length ? Integer.parseInt(min[i]) : 0);
                }

                isSupported = result >= 0;
            }
        }catch (NumberFormatException e){
            Log.w("NumberFormat","");
        }

        return isSupported;

    }

    /**
     * Returns null when the file cannot be opened or read.
     */
    public static String readFromFile(String path) {
        String ret = null;
        File file = new File(path);
        try {
            FileInputStream inputStream = new FileInputStream(file);
            ret = convertStreamToString(inputStream);
            inputStream.close();
        }  catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
    public static String convertStreamToString(InputStream is) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            // Every line, the last one included, gets a trailing newline. Bytes are decoded in the
            // platform's default charset.
            sb.append(line).append("\n");
        }
        reader.close();

        return sb.toString();
    }


    public static float readCPUUsage(){

        // Always returns 0.
        return 0;
    }

    // Added tolerance of the hybrid distances h1..h3.
    public static final double HYBRID_TOLERANCE = 1.0;

    /**
     * Whether a label measured now matches its registration. Both arrays hold d1, d2, d3, h1, h2,
     * h3 in millimetres. Each difference counts either way: within tolerance for d1..d3 and within
     * tolerance + HYBRID_TOLERANCE for h1..h3. The values carry two decimals, so a difference of
     * exactly the tolerance passes whatever the binary rounding (1e-9 slack). A registration that
     * came by peer-to-peer SMS (SMSActivity sends d1..d3 only, SMSReceiver caches h1..h3 as 0) is
     * matched on d1..d3.
     */
    public static boolean withinTolerance(double[] fetched, double[] measured, double tolerance) {
        // Both arrays need at least six entries, or the loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < 6; i++) {
            if (i >= 3 && fetched[3] == 0 && fetched[4] == 0 && fetched[5] == 0) {
                break;
            }
            double limit = i < 3 ? tolerance : tolerance + HYBRID_TOLERANCE;
            // Example with tolerance 0.5: d1 10.00 against 10.50 passes, and h1 may differ by up
            // to 1.5. Written as a negated test so that a NaN difference fails the match.
            if (!(Math.abs(fetched[i] - measured[i]) <= limit + 1e-9)) {
                return false;
            }
        }
        return true;
    }
}
