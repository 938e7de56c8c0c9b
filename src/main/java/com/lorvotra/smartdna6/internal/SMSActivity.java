/*
 * Shows the screen that follows a scan: it takes the scan's values from the launching intent, lets
 * the user type comma-separated phone numbers, and after a confirm dialog texts a one-line summary
 * of the scan to each number. A single broadcast receiver reports the send result. It is replaced
 * on every send and dropped in onDestroy. On success, like the home button and the back key, it
 * either hands the result to ResultProvider (EXTERNAL_CALL set) or returns to ControllerActivity.
 * The checkbox only writes the no_sms_screen preference for later scans.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Collections;

public class SMSActivity extends Activity {

    RelativeLayout optical_scan, home;
    CheckBox  noSMS;
    Button send;
    EditText numbers;

    String phonenumbers;
    SharedPreferences app_prefs;

    /**
     * Filled from intent extras in onCreate. A missing double extra leaves Double.MIN_VALUE, which
     * is the smallest positive double (4.9E-324), not a negative number, and that value then
     * appears as-is in the SMS text.
     */
    double d1,d2,d3,angle;
    String productDetails, company_name,barcode,status,time_millis;
    String resultReceiverID;
    /**
     * externalCall picks where every exit goes: true broadcasts the scan result through
     * ResultProvider, false opens ControllerActivity.
     */
    boolean externalCall,isOpticalTrue;
    Intent upIntent;
    /**
     * The receiver from the latest send, kept so the next send and onDestroy can unregister it;
     * null until the first send.
     */
    BroadcastReceiver sentReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms);

        app_prefs = PreferenceManager.getDefaultSharedPreferences(this);

        upIntent = getIntent();

        // With no launching intent every scan field keeps its Java default, null for the strings
        // and 0.0 for the doubles.
        if (upIntent != null) {
            resultReceiverID = upIntent.getStringExtra("RESULT_RECEIVER_ID");
            externalCall = upIntent.getBooleanExtra("EXTERNAL_CALL",false);
            barcode = upIntent.getStringExtra("barcode");
            status = upIntent.getStringExtra("status");
            d1 = upIntent.getDoubleExtra("d1",Double.MIN_VALUE);
            d2 = upIntent.getDoubleExtra("d2",Double.MIN_VALUE);
            d3 = upIntent.getDoubleExtra("d3",Double.MIN_VALUE);
            angle = upIntent.getDoubleExtra("resultAngle", Double.MIN_VALUE);
            productDetails = upIntent.getStringExtra("productDetails");
            company_name = upIntent.getStringExtra("company_name");
            time_millis = upIntent.getStringExtra("current_time");
            Log.i("SMSActivity","Scan time millis "+upIntent.getStringExtra("current_time")+"! and d1:"+d1);
        }
        Log.i("SMSActivity","Scan time millis "+time_millis+"!");
        numbers = findViewById(R.id.smsNumbers);
        send = findViewById(R.id.sendButton);

        home = findViewById(R.id.toHome);
        noSMS = findViewById(R.id.noSMS);

        noSMS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked)
            {
                // Both branches store isChecked under no_sms_screen. commit writes synchronously,
                // so the value is persisted before the callback returns.
                SharedPreferences.Editor editor = app_prefs.edit();
                if(isChecked)
                {
                    // checked: no SMS screen after the next registrations (ProcessScanResults)
                    editor.putBoolean("no_sms_screen", true);
                    editor.commit();
                }
                else
                {
                    editor.putBoolean("no_sms_screen", false);
                    editor.commit();
                }
            }
        });



        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Builds a custom confirm dialog from item_dialog so the user sees the typed
                // numbers before anything is sent.
                AlertDialog.Builder dialog = new AlertDialog.Builder(SMSActivity.this, R.style.AlertDialogCustom);
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View promptView = inflater.inflate(R.layout.item_dialog, null);
                dialog.setView(promptView);

                TextView title = promptView.findViewById(R.id.title);
                TextView message = promptView.findViewById(R.id.message);

                title.setText("Confirm");
                message.setText("I agree to SMS secret code to: " + numbers.getText().toString());

                dialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        // The field is read again on Yes rather than reused from the prompt text.
                        // An empty field gets an error toast and sends nothing, while any
                        // non-empty text, even spaces only, goes to sendSMS.
                        phonenumbers= numbers.getText().toString();
                        if(phonenumbers==null || phonenumbers.isEmpty()){
                            ToastUtils.showToast(SMSActivity.this,"Phone Numbers field should not be empty",ToastUtils.TOAST_TYPE_ERROR,Toast.LENGTH_LONG);
                        }else {
                            sendSMS(phonenumbers);
                        }
                    }
                });

                dialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog dia = dialog.create();
                // Not cancelable, so the back key and outside taps cannot close it; only Yes or No
                // can.
                dia.setCancelable(false);
                dia.show();

            }
        });


        home.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With externalCall the scan result is broadcast and this activity is neither
                // finished nor left here. Otherwise FLAG_ACTIVITY_CLEAR_TOP returns to an existing
                // ControllerActivity by clearing the activities above it.
                if(externalCall){
                    ResultProvider.broadcastResult(SMSActivity.this, barcode,status, resultReceiverID);
                }
                else {
                    Intent home = new Intent(SMSActivity.this, ControllerActivity.class);
                    home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(home);
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                }

            }
        });




    }

    /**
     * Sends the scan summary to each comma-separated number in numberList and installs the
     * receiver that reacts to the send results. Numbers are not trimmed: "111,222" gives two sends
     * and "111, 222" sends to " 222". A trailing comma is dropped by split, while a leading comma
     * gives an empty first number.
     */
    private void sendSMS(String numberList){
        String[] phoneNumbers= numberList.split(",");
        //---sends an SMS message to another device---
        String SENT = "SMS_SENT";

        // One immutable PendingIntent with action SMS_SENT is reused for every part and every
        // number, so each part's result arrives as its own broadcast. SMSUtils uses the same
        // action string, so a receiver registered there also sees these results while it is alive.
        PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,new Intent(SENT), PendingIntent.FLAG_IMMUTABLE);


        //---when the SMS has been sent (one receiver: an earlier send's goes, the last at destroy)---
        if (sentReceiver != null) {
            unregisterReceiver(sentReceiver);
        }
        // Registered on the activity, so it lives only as long as this screen. Each broadcast is
        // handled on its own: with two numbers and a two-part message up to four results arrive,
        // and every RESULT_OK shows a toast and runs the exit path again.
        registerReceiver(sentReceiver = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                // The code the SMS layer set for this part; codes other than the five below are
                // ignored.
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        ToastUtils.showToast(getBaseContext(), "SMS sent",
                                ToastUtils.TOAST_TYPE_SUCCESS,Toast.LENGTH_LONG);

                        if(externalCall){
                            ResultProvider.broadcastResult(SMSActivity.this, barcode,status, resultReceiverID);
                        }
                        else {

                            Intent home = new Intent(SMSActivity.this, ControllerActivity.class);
                            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(home);
                            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                        }

                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                        ToastUtils.showToast(getBaseContext(), "Generic failure",
                                ToastUtils.TOAST_TYPE_ERROR,Toast.LENGTH_SHORT);
                        break;
                    case SmsManager.RESULT_ERROR_NO_SERVICE:
                        ToastUtils.showToast(getBaseContext(), "No service",
                                ToastUtils.TOAST_TYPE_ERROR,Toast.LENGTH_SHORT);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                        ToastUtils.showToast(getBaseContext(), "Null PDU",
                                ToastUtils.TOAST_TYPE_ERROR,Toast.LENGTH_SHORT);
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                        ToastUtils.showToast(getBaseContext(), "Radio off",
                                ToastUtils.TOAST_TYPE_ERROR,Toast.LENGTH_SHORT);
                        break;
                }
            }
        }, new IntentFilter(SENT));



        SmsManager sms = SmsManager.getDefault();


        // Fields are key=value pairs joined by "-", with the formatted scan time followed by a
        // space and a link. SMSReceiver splits on the same "-" and reads fields by position, so a
        // "-" inside any value, such as a negative number or an exponent like 4.9E-324, adds a
        // part there.
        String message = "Barcode="+barcode+"-d1="+d1+"-d2="+d2+"-d3="+d3+
                "-ag="+angle+"-pd="+productDetails+"-co="+company_name+
                "-st="+Utils.formattedTime(time_millis)+" "+"https://app.example/get";

        Log.i("SMSActivity","Scan time millis "+time_millis);



        Log.i("Message",message);
        // longer than one SMS: sent in parts, each reporting to sentPI
        ArrayList<String> messageParts = sms.divideMessage(message);
        // nCopies gives one sent intent per part, so the list size matches messageParts.
        ArrayList<PendingIntent> sentPIList = new ArrayList<PendingIntent>(Collections.nCopies(messageParts.size(), sentPI));

        for(int i = 0; i < phoneNumbers.length; i++)
        {
            Log.i("Numbers",phoneNumbers[i]);
            // Delivery-report intents are null, so only sent results come back; each number
            // receives all parts.
            sms.sendMultipartTextMessage(phoneNumbers[i], null, messageParts, sentPIList, null);

        }
    }

    @Override
    public void onBackPressed(){
        // Does not call super, so back never finishes this activity directly; it takes the same
        // exit path as the home button.
        if(externalCall){
            ResultProvider.broadcastResult(SMSActivity.this, barcode,status, resultReceiverID);
        }
        else {
            Intent home = new Intent(SMSActivity.this, ControllerActivity.class);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
            overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);

        }
    }

    @Override
    protected void onDestroy() {
        // Needed because the receiver is registered on this activity; the null check covers a
        // screen closed before any send. sendSMS replaces the reference right after unregistering,
        // so the same receiver is never unregistered twice.
        if (sentReceiver != null) {
            unregisterReceiver(sentReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Plays enter_from_right/exit_to_left on every finish, the opposite direction from the
        // animation used when opening ControllerActivity.
        super.finish();
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }



}
