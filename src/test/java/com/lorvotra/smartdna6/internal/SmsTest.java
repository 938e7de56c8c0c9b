package com.lorvotra.smartdna6.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.android.internal.telephony.ISms;
import com.lorvotra.smartdna6.LibraryHost;
import com.lorvotra.smartdna6.Communicators.ScanCodes;
import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.TestHost;
import com.quatano.tracker.DecodeHandler;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SmsTest.Radio.class)
public class SmsTest {

    /** SmsManager with the phone's SMS service, which Robolectric lacks (a service that answers with defaults). */
    @Implements(SmsManager.class)
    public static class Radio extends ShadowSmsManager {
        @Implementation
        protected static ISms getISmsServiceOrThrow() {
            return ReflectionHelpers.createNullProxy(ISms.class);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final ScanDriver driver = new ScanDriver(context);

    @Test
    public void aRegistrationSentByPeerSmsVerifiesOfflineAndTheVerificationGoesToTheGatewayBySms() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("scanner_mode", "regular").putString("dep_name", "examplecorp").commit();
        DecodeHandler.prevBarcode = "";
        DecodeHandler.prevBarcode1 = "";
        CredentialReader.showdialogbox = 0;
        // two phones without network: one registers, the other verifies from what the SMS brings
        TestHost.startServer(context).stop();
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LibraryHost host = driver.host();
        LabelFrames.Label label = LabelFrames.Label.sample();
        long time = driver.scan(101, label).getLongExtra("time", 0);

        // after a registration the SMS screen sends the label to the numbers typed
        // with the product's details the text is longer than one SMS
        Intent toSms = new Intent(driver.started).putExtra("productDetails", "Organic Basmati Rice 5 kg, batch 42, best before March 2027");
        ActivityController<SMSActivity> smsScreen = Robolectric.buildActivity(SMSActivity.class, toSms).setup();
        SMSActivity screen = smsScreen.get();
        ((CheckBox) screen.findViewById(R.id.noSMS)).setChecked(true);
        assertTrue(prefs.getBoolean("no_sms_screen", false));
        ((EditText) screen.findViewById(R.id.smsNumbers)).setText("+919800000001,+919800000002");
        screen.findViewById(R.id.sendButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // sent again (a second confirmation): one receiver all the same
        screen.findViewById(R.id.sendButton).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScanDriver.idle();
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals("+919800000002", sent.getDestinationAddress());
        String text = String.join("", sent.getParts());
        assertTrue(text, sent.getParts().size() > 1 && text.startsWith("Barcode=" + ScanDriver.CODE + "-d1="));
        assertTrue(text, text.contains("-co=examplecorp-st=" + Utils.formattedTime(String.valueOf(time))));
        // the radio reports it sent: back home, once
        sent.getSentIntents().get(0).send(Activity.RESULT_OK);
        ScanDriver.idle();
        assertEquals(ControllerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(screen).getNextStartedActivity());
        smsScreen.destroy();
        assertTrue(noSentReceiverLeft());

        // it arrives on the verifying phone, which keeps it in its cache
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("+919800000000", text)}));
        ScanDriver.idle();
        assertEquals("SMS Data registered in cache", ShadowToast.getTextOfLatestToast());

        // verified from it; offline with an SMS gateway the verification is texted to the gateway
        prefs.edit().putString("gateway_id", "+919900000000").putString("MOBILE_NUMBER", "+919800000000").commit();
        assertNull(driver.scan(103, label));
        assertEquals("Verified", driver.started.getStringExtra("status"));
        assertEquals(ScanCodes.ASSET_VERIFIED, host.last().getResponseCode());
        ShadowSmsManager.TextMultipartParams report = sms.getLastSentMultipartTextMessageParams();
        assertEquals("+919900000000", report.getDestinationAddress());
        assertTrue(String.join("", report.getParts()).startsWith("+919800000000 RGTR&" + ScanDriver.CODE + "&"));
        report.getDeliveryIntents().get(0).send(Activity.RESULT_OK);
        ScanDriver.idle();
        assertEquals("SMS delivered", ShadowToast.getTextOfLatestToast());
        // each part's result comes; then the gateway send leaves no receiver behind
        for (PendingIntent part : report.getSentIntents()) {
            part.send(Activity.RESULT_OK);
        }
        ScanDriver.idle();
        assertEquals("SMS Sent", ShadowToast.getTextOfLatestToast());
        assertTrue(noSentReceiverLeft());
    }

    @Test
    public void textsOutOfFormAreNotCachedAndAStatusTextIsTaken() {
        String st = "-st=" + Utils.formattedTime(String.valueOf(System.currentTimeMillis())) + " https://app.example/get";
        // a value left empty, a company name with dashes (more fields than the form has)
        receive("Barcode=LBL1-d1=1.0-d2=2.0-d3=3.0-ag=0.5-pd=-co=examplecorp" + st);
        receive("Barcode=LBL1-d1=1.0-d2=2.0-d3=3.0-ag=0.5-pd=Not found-co=north-east-traders" + st);
        assertNull(ShadowToast.getTextOfLatestToast());
        // a status text: its values are words
        receive("Barcode=LBL1-company_name=examplecorp-status=Verified");
        assertEquals("LBL1_examplecorp_Verified", SMSReceiver.barcode_token);
        // from a phone in another language the text's date is in English, as it is read
        Locale language = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        st = "-st=" + Utils.formattedTime(String.valueOf(System.currentTimeMillis())) + " https://app.example/get";
        Locale.setDefault(language);
        receive("Barcode=LBL2-d1=1.0-d2=2.0-d3=3.0-ag=0.5-pd=Rice-co=examplecorp" + st);
        assertEquals("SMS Data registered in cache", ShadowToast.getTextOfLatestToast());
    }

    /** Nothing but the manifest's SmsSentReceiver takes the send results. */
    private boolean noSentReceiverLeft() {
        return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent("SMS_SENT")).stream()
                .allMatch(r -> r instanceof SmsSentReceiver);
    }

    private void receive(String text) {
        context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu("+919800000000", text)}));
        ScanDriver.idle();
    }

    /** An SMS-DELIVER PDU from the number, the text in the GSM 7-bit alphabet (ASCII letters, digits, signs; '_' is 0x11). */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        String digits = from.substring(1);
        out.write(0);
        out.write(0x04);
        out.write(digits.length());
        out.write(0x91);
        for (int i = 0; i < digits.length(); i += 2) {
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | (digits.charAt(i) - '0'));
        }
        out.write(0);
        out.write(0);
        out.write(new byte[]{0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00}, 0, 7);
        out.write(text.length());
        byte[] ud = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) == '_' ? 0x11 : text.charAt(i), bit = i * 7;
            ud[bit / 8] |= (byte) (c << (bit % 8));
            if (bit % 8 > 1) {
                ud[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        out.write(ud, 0, ud.length);
        return out.toByteArray();
    }
}
