/*
 * Collects an email address before a scan's data is passed to NetworkService, then moves on to
 * ControllerActivity. onCreate copies many extras from the launching intent into fields. It
 * prefills the address field from the default SharedPreferences key client_mail, and hides the
 * skip control for operator users. Three routes rebuild the same service intent from those fields:
 * submit, skip, and the YES button of the back dialog. They differ mainly in the email_id extra,
 * which is the typed address after validation on submit and the literal none otherwise. Only
 * submit writes the address back to client_mail, so the next visit prefills it.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;

import java.util.ArrayList;

/**
 * The intent-derived fields are assigned only in onCreate. After that, they are only read by the
 * three handlers that start NetworkService, so all three forward the same values.
 */
public class ConfirmationActivity extends Activity {
    EditText emailID;
    Button submit;
    SharedPreferences app_prefs;
    String productDetails, barcode, bitMask, username;
    /**
     * Both lists come from getIntegerArrayListExtra and stay null when the launching intent lacks
     * the extra. They are forwarded as they are and never inspected here.
     */
    ArrayList<Integer> copy_proof, fcopy_proof;
    /**
     * d1 to j3 and angle hold the result-prefixed extras; fd1 to fd3, fh1 to fj3 and fetchAngle
     * hold the fetch-prefixed ones. Each value is forwarded under the key it was read from.
     */
    double d1, d2, d3, h1, h2, h3, j1, j2, j3, angle, fd1, fd2, fd3;
    int fromWhere;
    long current_time;
    double fetchAngle;
    String url, webcred, color_profile,status;
    int orrcred;
    double fh1, fh2, fh3, fj1, fj2, fj3,latitude, longitude;
    String company_name,password;
    String phonenumbers;
    RelativeLayout optical_scan,skip;
    boolean isOpticalTrue;
    String userType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth_confirm);
        Intent intent = getIntent();

        emailID = findViewById(R.id.emailID);
        submit = findViewById(R.id.submitButton);
        skip =findViewById(R.id.skipButton);


        // client_mail is read here and written only by the submit handler. With nothing stored,
        // the field shows the text Email-ID, which has no @. If that text is submitted unchanged,
        // isValidEmail rejects it and the error toast appears.
        app_prefs = PreferenceManager.getDefaultSharedPreferences(ConfirmationActivity.this);
        emailID.setText(app_prefs.getString("client_mail", "Email-ID"));

        // The empty-string default means a missing userType keeps the skip control visible.
        userType=app_prefs.getString("userType","");

        // The match ignores case, so operator, Operator and OPERATOR all hide skip. Once it is
        // gone, the back dialog is the only route that sends email_id as none.
        if(userType!=null && !userType.isEmpty() && userType.equalsIgnoreCase("operator")){
            skip.setVisibility(View.GONE);
        }

        // If no intent were available, every field would keep its Java default, so fromWhere and
        // orrcred would be 0 rather than the 2 and 1000 fallbacks below.
        if (intent != null) {
            // When the extra is absent, fromWhere falls back to 2 and orrcred to 1000,
            // not 0. The service receives these fallbacks as if they had been sent.
            fromWhere = intent.getIntExtra("fromWhere", 2);
            d1 = intent.getDoubleExtra("resultd1", 0.0);
            d2 = intent.getDoubleExtra("resultd2", 0.0);
            d3 = intent.getDoubleExtra("resultd3", 0.0);
            h1 = intent.getDoubleExtra("resulth1", 0.0);
            h2 = intent.getDoubleExtra("resulth2", 0.0);
            h3 = intent.getDoubleExtra("resulth3", 0.0);
            j1 = intent.getDoubleExtra("resultj1", 0.0);
            j2 = intent.getDoubleExtra("resultj2", 0.0);
            j3 = intent.getDoubleExtra("resultj3", 0.0);
            copy_proof = intent.getIntegerArrayListExtra("resultCopyProof");
            angle = intent.getDoubleExtra("resultAngle", 0.0);

            fd1 = intent.getDoubleExtra("fetchd1", 0.0);
            fd2 = intent.getDoubleExtra("fetchd2", 0.0);
            fd3 = intent.getDoubleExtra("fetchd3", 0.0);
            fh1 = intent.getDoubleExtra("fetchh1", 0.0);
            fh2 = intent.getDoubleExtra("fetchh2", 0.0);
            fh3 = intent.getDoubleExtra("fetchh3", 0.0);
            fj1 = intent.getDoubleExtra("fetchj1", 0.0);
            fj2 = intent.getDoubleExtra("fetchj2", 0.0);
            fj3 = intent.getDoubleExtra("fetchj3", 0.0);
            fcopy_proof = intent.getIntegerArrayListExtra("fetchCopyProof");
            fetchAngle = intent.getDoubleExtra("fetchAngle", 0.0);
            url = intent.getStringExtra("url");
            // A missing time extra arrives at the service as 0.
            current_time = intent.getLongExtra("time", 0L);
            webcred = intent.getStringExtra("webcred");
            color_profile = intent.getStringExtra("color_profile");
            orrcred = intent.getIntExtra("orrcred", 1000);
            status = intent.getStringExtra("status");
            username = intent.getStringExtra("user");
            latitude=intent.getDoubleExtra("latitude", 0.0);
            longitude=intent.getDoubleExtra("longitude", 0.0);
            password=intent.getStringExtra("password");
            bitMask=intent.getStringExtra("bitmask");
            productDetails=intent.getStringExtra("productDetails");
            company_name=intent.getStringExtra("company_name");
            Log.i("ConfirmationActivity:", "is valid email:" + company_name);
            barcode=intent.getStringExtra("barcode");
        }

        // Submit is the only route that validates the address and the only one that stores it.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Log.i("ConfirmationActivity:", "is valid email:" + isValidEmail(emailID.getText().toString()) + company_name);
                // The service is started only for an address that passes isValidEmail. Otherwise
                // the user stays on this screen with a toast, and nothing is sent.
                if (isValidEmail(emailID.getText().toString())) {
                    // Every extra is written under the same key it was read with in onCreate. The
                    // service therefore receives the payload as this screen got it, plus email_id.
                    Intent openControllerIntent = new Intent(ConfirmationActivity.this, NetworkService.class);
                    openControllerIntent.putExtra("fromWhere", fromWhere);
                    openControllerIntent.putExtra("barcode", barcode);
                    openControllerIntent.putExtra("resultd1", d1);
                    openControllerIntent.putExtra("resultd2", d2);
                    openControllerIntent.putExtra("resultd3", d3);
                    openControllerIntent.putExtra("resulth1", h1);
                    openControllerIntent.putExtra("resulth2", h2);
                    openControllerIntent.putExtra("resulth3", h3);
                    openControllerIntent.putExtra("resultj1", j1);
                    openControllerIntent.putExtra("resultj2", j2);
                    openControllerIntent.putExtra("resultj3", j3);
                    // An ArrayList<Integer> matches putExtra's Serializable overload, so the lists
                    // travel as Serializable values under their original keys.
                    openControllerIntent.putExtra("resultCopyProof", copy_proof);
                    openControllerIntent.putExtra("resultAngle", angle);
                    openControllerIntent.putExtra("fetchd1", fd1);
                    openControllerIntent.putExtra("fetchd2", fd2);
                    openControllerIntent.putExtra("fetchd3", fd3);
                    openControllerIntent.putExtra("fetchh1", fh1);
                    openControllerIntent.putExtra("fetchh2", fh2);
                    openControllerIntent.putExtra("fetchh3", fh3);
                    openControllerIntent.putExtra("fetchj1", fj1);
                    openControllerIntent.putExtra("fetchj2", fj2);
                    openControllerIntent.putExtra("fetchj3", fj3);
                    openControllerIntent.putExtra("fetchAngle", fetchAngle);
                    openControllerIntent.putExtra("fetchCopyProof", fcopy_proof);
                    openControllerIntent.putExtra("url", url);
                    openControllerIntent.putExtra("time", current_time);
                    openControllerIntent.putExtra("webcred", webcred);
                    openControllerIntent.putExtra("color_profile", color_profile);
                    openControllerIntent.putExtra("orrcred", orrcred);
                    openControllerIntent.putExtra("status", status);
                    openControllerIntent.putExtra("user", username);

                    openControllerIntent.putExtra("latitude", latitude);
                    openControllerIntent.putExtra("longitude", longitude);
                    openControllerIntent.putExtra("password", password);
                    openControllerIntent.putExtra("bitmask", bitMask);
                    openControllerIntent.putExtra("productDetails", productDetails);
                    openControllerIntent.putExtra("company_name", company_name);
                    // The field text is sent exactly as typed. It has already passed isValidEmail,
                    // which requires the whole string to match, so surrounding spaces would have
                    // failed validation.
                    openControllerIntent.putExtra("email_id", emailID.getText().toString());
                    // The service is started before navigating. The upload work therefore does not
                    // depend on this activity staying alive.
                    startService(openControllerIntent);

                    Intent intent = new Intent(ConfirmationActivity.this, ControllerActivity.class);
                    // With FLAG_ACTIVITY_CLEAR_TOP, if a ControllerActivity is already in the
                    // task, the activities above it are removed and it comes to the front.
                    // Otherwise a new one is started on top.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    // This pair slides the next screen in from the left. finish() below uses the
                    // mirror pair.
                    overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
                    // commit() writes synchronously and runs only on this valid path. Skip and the
                    // back dialog leave the stored address unchanged.
                    SharedPreferences.Editor editor = app_prefs.edit();
                    editor.putString("client_mail",emailID.getText().toString());
                    editor.commit();
                } else {
                    ToastUtils.showToast(ConfirmationActivity.this, "Invalid email-id!", ToastUtils.TOAST_TYPE_ERROR, Toast.LENGTH_SHORT);
                }
            }
        });

        // Skip sends the same payload without touching the text field. email_id is set to the
        // literal none, and client_mail is not updated.
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent openControllerIntent = new Intent(ConfirmationActivity.this, NetworkService.class);
                openControllerIntent.putExtra("fromWhere", fromWhere);
                openControllerIntent.putExtra("barcode", barcode);
                openControllerIntent.putExtra("resultd1", d1);
                openControllerIntent.putExtra("resultd2", d2);
                openControllerIntent.putExtra("resultd3", d3);
                openControllerIntent.putExtra("resulth1", h1);
                openControllerIntent.putExtra("resulth2", h2);
                openControllerIntent.putExtra("resulth3", h3);
                openControllerIntent.putExtra("resultj1", j1);
                openControllerIntent.putExtra("resultj2", j2);
                openControllerIntent.putExtra("resultj3", j3);
                openControllerIntent.putExtra("resultAngle", angle);
                openControllerIntent.putExtra("resultCopyProof", copy_proof);
                openControllerIntent.putExtra("fetchd1", fd1);
                openControllerIntent.putExtra("fetchd2", fd2);
                openControllerIntent.putExtra("fetchd3", fd3);
                openControllerIntent.putExtra("fetchh1", fh1);
                openControllerIntent.putExtra("fetchh2", fh2);
                openControllerIntent.putExtra("fetchh3", fh3);
                openControllerIntent.putExtra("fetchj1", fj1);
                openControllerIntent.putExtra("fetchj2", fj2);
                openControllerIntent.putExtra("fetchj3", fj3);
                openControllerIntent.putExtra("fetchAngle", fetchAngle);
                openControllerIntent.putExtra("fetchCopyProof", fcopy_proof);
                openControllerIntent.putExtra("url", url);
                openControllerIntent.putExtra("time", current_time);
                openControllerIntent.putExtra("webcred", webcred);
                openControllerIntent.putExtra("color_profile", color_profile);
                openControllerIntent.putExtra("orrcred", orrcred);
                // Only the skip route adds the angle key, which carries the same value already
                // sent as resultAngle.
                openControllerIntent.putExtra("angle", angle);
                openControllerIntent.putExtra("status", status);
                openControllerIntent.putExtra("user", username);

                openControllerIntent.putExtra("latitude", latitude);
                openControllerIntent.putExtra("longitude", longitude);
                openControllerIntent.putExtra("password", password);
                openControllerIntent.putExtra("bitmask", bitMask);
                openControllerIntent.putExtra("productDetails", productDetails);
                openControllerIntent.putExtra("company_name", company_name);
                // The literal none is sent without validation in place of an address.
                openControllerIntent.putExtra("email_id", "none");
                startService(openControllerIntent);

                Intent intent = new Intent(ConfirmationActivity.this, ControllerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_dialog, null);
        dialog.setView(view);
        TextView textView = view.findViewById(R.id.title);
        TextView msgTextView = view.findViewById(R.id.message);
        // The title and message are set on the inflated layout's own TextViews, not through the
        // builder's setTitle or setMessage.
        textView.setText("Continue without email confirmation");
        msgTextView.setText("Press yes to go back, no to enter email-id.");
        dialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                // YES repeats the skip payload, including email_id none, but without the extra
                // angle key. It also leaves client_mail unchanged.
                Intent openControllerIntent = new Intent(ConfirmationActivity.this, NetworkService.class);
                openControllerIntent.putExtra("fromWhere", fromWhere);
                openControllerIntent.putExtra("barcode", barcode);
                openControllerIntent.putExtra("resultd1", d1);
                openControllerIntent.putExtra("resultd2", d2);
                openControllerIntent.putExtra("resultd3", d3);
                openControllerIntent.putExtra("resulth1", h1);
                openControllerIntent.putExtra("resulth2", h2);
                openControllerIntent.putExtra("resulth3", h3);
                openControllerIntent.putExtra("resultj1", j1);
                openControllerIntent.putExtra("resultj2", j2);
                openControllerIntent.putExtra("resultj3", j3);
                openControllerIntent.putExtra("resultAngle", angle);
                openControllerIntent.putExtra("resultCopyProof", copy_proof);
                openControllerIntent.putExtra("fetchd1", fd1);
                openControllerIntent.putExtra("fetchd2", fd2);
                openControllerIntent.putExtra("fetchd3", fd3);
                openControllerIntent.putExtra("fetchh1", fh1);
                openControllerIntent.putExtra("fetchh2", fh2);
                openControllerIntent.putExtra("fetchh3", fh3);
                openControllerIntent.putExtra("fetchj1", fj1);
                openControllerIntent.putExtra("fetchj2", fj2);
                openControllerIntent.putExtra("fetchj3", fj3);
                openControllerIntent.putExtra("fetchAngle", fetchAngle);
                openControllerIntent.putExtra("fetchCopyProof", fcopy_proof);
                openControllerIntent.putExtra("url", url);
                openControllerIntent.putExtra("time", current_time);
                openControllerIntent.putExtra("webcred", webcred);
                openControllerIntent.putExtra("color_profile", color_profile);
                openControllerIntent.putExtra("orrcred", orrcred);
                openControllerIntent.putExtra("status", status);
                openControllerIntent.putExtra("user", username);

                openControllerIntent.putExtra("latitude", latitude);
                openControllerIntent.putExtra("longitude", longitude);
                openControllerIntent.putExtra("password", password);
                openControllerIntent.putExtra("bitmask", bitMask);
                openControllerIntent.putExtra("productDetails", productDetails);
                openControllerIntent.putExtra("company_name", company_name);
                openControllerIntent.putExtra("email_id", "none");
                startService(openControllerIntent);

                Intent intent = new Intent(ConfirmationActivity.this, ControllerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.enter_from_left, R.anim.exit_to_right);
            }
        });

        // Cancel only closes the dialog, leaving the user on this screen to type an address.
        dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alert = dialog.create();
        // With setCancelable(false), pressing back or touching outside does not close the dialog,
        // so the user must choose YES or Cancel.
        alert.setCancelable(false);
        alert.show();
    }

    public boolean isValidEmail(String email) {
        if(!TextUtils.isEmpty(email) && email!=null){
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }else{
            return false;
        }

    }

    /**
     * The transition is set right after super.finish() so this pair replaces the default closing
     * animation. It mirrors the enter_from_left and exit_to_right pair used when moving forward.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.enter_from_right, R.anim.exit_to_left);
    }
}
