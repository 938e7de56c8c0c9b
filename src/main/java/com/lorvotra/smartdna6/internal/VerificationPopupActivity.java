/*
 * Shows the outcome of a label verification and reports it to the host app as a ScanData through
 * SmartDnaLibrary. onCreate reads the status, barcode, NFC data and the msg_values map from the
 * launching intent, and maps the status to a ScanCodes value, a message and a brand text. It then
 * branches on the popupToggle preference. When the preference is off, it sends the result at once
 * and finishes. When it is on, it inflates either a track-and-trace layout or the regular layout
 * and sends the result only from the OK or dismiss button. The regular layout can also open a
 * brand link in a full-screen WebView dialog via loadWebview, trigger a retry broadcast, or hand
 * NFC data to SmartTrackingActivity, with shared state kept in appconfig and the static
 * ScanActivity.isDuplicate flag.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvotra.smartdna6.Communicators.ScanCodes;
import com.lorvotra.smartdna6.Communicators.ScanData;
import com.lorvotra.smartdna6.Communicators.SmartDnaLibrary;
import com.lorvotra.smartdna6.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.HashMap;

public class VerificationPopupActivity extends Activity {

    TextView brand_msg, verification_msg, smart_txt;
    TextView brand_link;
    ImageView comp_logo;
    ImageView ver_resp;
    File logo_img;
    File ver_img;
    Button dismiss;
    Bitmap vimg;
    SharedPreferences appconfig;
    String ver_msg;
    String brand_message;
    String AUTH_WORK_DIR;
    /**
     * Keyed by placeholder names such as XXbarcodeXX, XXreg_timeXX and XXvrfcn_countXX; supplies
     * fallbacks for missing intent extras and the verification count.
     */
    HashMap<String, String> msg_values;
    ViewGroup track_trace_result;
    LinearLayout normal_result;
    private String parentChilds = "";
    private String parentchildArray[];
    private String assetcode = "";
    private String assetstatus = "";
    private String regtime = "";
    private String productdetail = "";
    private String verificationCount = "";
    private String smartID = "";
    private String smartData = "";
    private String smart_data;
    private String smart_nfcuid;
    /**
     * Stays 0 until a status branch assigns a ScanCodes value.
     */
    private int code = 0;
    private String msg = "";

    String status;
    private Boolean popupToggle = true;
    String brand_txt;
    String brand_url;
    LinearLayout centerLayout;
    ImageView forensicInstruction;
    Button try_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences supply the popup switch, scanner mode, brand texts, link settings, server
        // URL and credentials, and the child_parent list used below.
        appconfig = PreferenceManager.getDefaultSharedPreferences(this);
        status = getIntent().getStringExtra("status");
        // Defaults to true, so the popup is shown unless false was explicitly stored under
        // popupToggle.
        popupToggle = appconfig.getBoolean("popupToggle",true);

        if( popupToggle== false)
        {
            popupToggle = false;
        }
        if( popupToggle== false)
        {
            // With popups off, the result is built from the same intent data as the popup path but
            // sent straight away, with no layout inflated.
            Intent intent = getIntent();
            if (intent != null)
            {
                // msg_values has to be present here, because the verification count is always read
                // from it and formattedVerMsg takes it.
                msg_values = (HashMap<String, String>) intent.getSerializableExtra("msg_values");

                ver_msg = Utils.formattedVerMsg(VerificationPopupActivity.this, appconfig, msg_values);
                status = intent.getStringExtra("status");
                assetstatus = status;
                assetcode = intent.getStringExtra("barcode");
                smartData =  intent.getStringExtra("nfcData");
                smartID =  intent.getStringExtra("nfcUID");
                if (assetcode == null) {

                    // The barcode extra takes precedence; the XXbarcodeXX entry is only the
                    // fallback.
                    assetcode = msg_values.get("XXbarcodeXX");
                }
                regtime = intent.getStringExtra("reg_time");
                productdetail = intent.getStringExtra("productDetails");
                // nothing sends reg_time: the senders pass it and the count in msg_values only
                if (regtime == null) {
                    regtime = msg_values.get("XXreg_timeXX");
                }
                verificationCount = msg_values.get("XXvrfcn_countXX");
                // Matching is case-insensitive. Verified maps to ASSET_VERIFIED and Duplicate to
                // DISCREPANT_LABEL. Discrepant Label maps to DISCREPANT_LABEL only while
                // CredentialReader.iqrmode is set, and Valid QR Only maps to ASSET_VALID_QR. Any
                // other text, for example Discrepant Label with iqrmode off, falls to
                // ASSET_TAMPERED.
                if (status.equalsIgnoreCase("Verified")) {
                    code = ScanCodes.ASSET_VERIFIED;
                    msg = "Asset Verified/original";
                    // If no original_msg is stored, the raw status string becomes the brand
                    // message.
                    brand_message = appconfig.getString("original_msg", status);
                } else if (status.equalsIgnoreCase("Duplicate")) {
                    code = ScanCodes.DISCREPANT_LABEL;
                    msg = "Label found Discrepant";
                    brand_message = "Duplicate";
                } else if (status.equalsIgnoreCase("Discrepant Label") && CredentialReader.iqrmode) {
                    code = ScanCodes.DISCREPANT_LABEL;
                    msg = "Label found Discrepant";
                    brand_message = "Duplicate";
                }
                else if (status.equalsIgnoreCase("Valid QR Only")) {
                    code = ScanCodes.ASSET_VALID_QR;
                    msg = "QR code found Valid. Phone configuration not suitable to detect photocopy";
                    brand_message = "";
                }
                else {
                    code = ScanCodes.ASSET_TAMPERED;
                    msg = "Asset Found tampered/fake";
                    brand_message = appconfig.getString("tampered_msg", status);
                }
            }
            // Unlike the popup path, which sends productdetail, this path reports the details
            // stored under regProductDets, or Not found when none are stored.
            String regProductDets = appconfig.getString("regProductDets", "Not found");
            parentChilds = appconfig.getString("child_parent", "");
            // Reset here because no dismiss or retry button runs on this path to clear it.
            ScanActivity.isDuplicate = false;
            ScanData result = new ScanData(code, msg, assetcode, assetstatus, regtime, regProductDets, verificationCount, smartID, smartData,parentChilds);
            SmartDnaLibrary.getInstance().sendData(result);

            finish();
        }
        else {
            // check scanner mode
            String scannerMode = appconfig.getString("scanner_mode", "regular");
            // Only a Verified status in track_trace mode gets the track-and-trace layout; every
            // other combination uses the regular popup. The same test at 234 decides which views
            // are filled, so the two conditions must stay identical.
            if (scannerMode.equals("track_trace") && status.equalsIgnoreCase("Verified")) {
                setContentView(R.layout.verification_popup);
            }
            else {
                setContentView(R.layout.regular_verification_popup);
            }

            centerLayout = findViewById(R.id.centerLayout);

            track_trace_result = findViewById(R.id.track_trace_result);
            normal_result = findViewById(R.id.normal_result);


            dismiss = findViewById(R.id.dismiss_btn);
            brand_msg = findViewById(R.id.brand_msg);
            verification_msg = findViewById(R.id.ver_msg);

            brand_link = findViewById(R.id.brandLink);
            comp_logo = findViewById(R.id.company_logo);
            ver_resp = findViewById(R.id.ver_resp);
            forensicInstruction = findViewById(R.id.fsinst);
            try_btn = findViewById(R.id.try_btn);

            brand_txt = appconfig.getString("link_txt", "na");
            brand_url = appconfig.getString("link_url", "na");
            // Custom logo and result images are looked up under Lorvotra/auth on external storage,
            // and each lookup falls back to a bundled asset when the file is absent.
            AUTH_WORK_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Lorvotra" + File.separator + "auth";
            Intent intent = getIntent();
            if (intent != null) {
                msg_values = (HashMap<String, String>) intent.getSerializableExtra("msg_values");

                ver_msg = Utils.formattedVerMsg(VerificationPopupActivity.this, appconfig, msg_values);
                status = intent.getStringExtra("status");
                assetstatus = status;
                assetcode = intent.getStringExtra("barcode");
                smartData = intent.getStringExtra("nfcData");
                smartID = intent.getStringExtra("nfcUID");

                if (assetcode == null) {
                    assetcode = msg_values.get("XXbarcodeXX");
                }
                regtime = intent.getStringExtra("reg_time");
                productdetail = intent.getStringExtra("productDetails");
                // nothing sends reg_time or productDetails: the senders pass them in msg_values only
                if (regtime == null) {
                    regtime = msg_values.get("XXreg_timeXX");
                }
                if (productdetail == null) {
                    productdetail = msg_values.get("XXproductDetailsXX");
                }
                verificationCount = msg_values.get("XXvrfcn_countXX");
                // Same status mapping as the popup-off path, plus a choice of result image file.
                // Every status except Verified and Valid QR Only also makes the retry button
                // visible.
                if (status.equalsIgnoreCase("Verified")) {
                    code = ScanCodes.ASSET_VERIFIED;
                    msg = "Asset Verified/original";
                    brand_message = appconfig.getString("original_msg", status);
                    ver_img = new File(AUTH_WORK_DIR + File.separator + "verified_img.png");
                } else if (status.equalsIgnoreCase("Duplicate")) {
                    // DISCREPANT_LABEL as with popups off, so the host does not show a duplicate as Tampered
                    code = ScanCodes.DISCREPANT_LABEL;
                    msg = "Label found Discrepant";
                    brand_message = "Duplicate" ;
                    try_btn.setVisibility(View.VISIBLE);
                    ver_img = new File(AUTH_WORK_DIR + File.separator + "tampered_img.png");
                } else if (status.equalsIgnoreCase("Discrepant Label") && CredentialReader.iqrmode) {
                    code = ScanCodes.DISCREPANT_LABEL;
                    msg = "Label found Discrepant";
                    brand_message = "Duplicate";
                    try_btn.setVisibility(View.VISIBLE);
                    ver_img = new File(AUTH_WORK_DIR + File.separator + "tampered_img.png");
                }  else if (status.equalsIgnoreCase("Valid QR Only")) {
                    code = ScanCodes.ASSET_VALID_QR;
                    msg = "QR code found Valid. Phone configuration not suitable to detect photocopy";
                    brand_message = "";
                    ver_img = new File(AUTH_WORK_DIR + File.separator + "validQR.png");
                } else {
                    code = ScanCodes.ASSET_TAMPERED;
                    msg = "Asset Found tampered/fake";
                    brand_message = appconfig.getString("tampered_msg", status);
                    try_btn = findViewById(R.id.try_btn);
                    try_btn.setVisibility(View.VISIBLE);
                    ver_img = new File(AUTH_WORK_DIR + File.separator + "tampered_img.png");
                }
            }

            // Copied into the field now because the track-and-trace branch clears the preference
            // later, and the OK handler still sends this copy.
            parentChilds = appconfig.getString("child_parent", "");

            if (scannerMode.equals("track_trace") && status.equalsIgnoreCase("Verified")) {
                centerLayout = findViewById(R.id.centerLayout);

                track_trace_result = findViewById(R.id.track_trace_result);
                normal_result = findViewById(R.id.normal_result);


                dismiss = findViewById(R.id.dismiss_btn);
                brand_msg = findViewById(R.id.brand_msg);
                verification_msg = findViewById(R.id.ver_msg);

                brand_link = findViewById(R.id.brandLink);
                comp_logo = findViewById(R.id.company_logo);
                ver_resp = findViewById(R.id.ver_resp);
                forensicInstruction = findViewById(R.id.fsinst);
                try_btn = findViewById(R.id.try_btn);


                // A verified track-and-trace result offers no retry.
                try_btn.setVisibility(View.GONE);


                ListView listView = findViewById(R.id.list_view);


                ImageView logoView = findViewById(R.id.logoimg);
                ImageView resultImage = findViewById(R.id.verimg);
                TextView resultText = findViewById(R.id.vertext);

                logo_img = new File(AUTH_WORK_DIR + File.separator + "verification_logo.png");
                if (logo_img.exists()) {
                    Bitmap limg = BitmapFactory.decodeFile(logo_img.getAbsolutePath());
                    logoView.setImageBitmap(limg);
                } else {
                    try (InputStream logo = getAssets().open("verification_logo.png")) {
                        Log.i("smartLabel", " Load image from asset verification_logo.png");
                        Drawable drawable = Drawable.createFromStream(logo, null);
                        logoView.setImageDrawable(drawable);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //setting verification image
                if (ver_img.exists()) {
                    vimg = BitmapFactory.decodeFile(ver_img.getAbsolutePath());
                    resultImage.setImageBitmap(vimg);
                } else {
                    try {
                        InputStream istr;
                        if (status.equalsIgnoreCase("Verified")) {
                            istr = getAssets().open("original.png");

                            resultText.setText("Original");
                        } else if (status.equalsIgnoreCase("Valid QR Only")) {
                            istr = getAssets().open("validQR.png");

                            resultText.setText("with Valid QR");
                        } else {
                            istr = getAssets().open("fake.png");
                            resultText.setText("Fake");
                        }
                        Drawable vdrawable = Drawable.createFromStream(istr, null);
                        istr.close();
                        resultImage.setImageDrawable(vdrawable);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                TextView titleView = findViewById(R.id.title);

                normal_result.setVisibility(View.GONE);
                track_trace_result.setVisibility(View.VISIBLE);

                // child_parent holds dash-separated entries, including the headers Parent Asset
                // and Child Assets; the list adapter shows all of them as they are.
                parentchildArray = parentChilds.split("-");
                // header entries are not counted as associated assets
                int count = 0;
                for (int i = 0; i < parentchildArray.length; i++) {
                    if (parentchildArray[i].equalsIgnoreCase("Parent Asset") || parentchildArray[i].equalsIgnoreCase("Child Assets")) {
                        count++;
                    }
                }
                // With no headers the count becomes 1, so one entry is still subtracted. An empty
                // child_parent splits into one empty string and gives 1 - 1 = 0 associated assets,
                // while Parent Asset-P1-Child Assets-C1-C2 gives 5 - 2 = 3.
                if(count == 0){ count = 1;}

                if (status.equalsIgnoreCase("Verified")) {
                    resultText.setText("Original");
                    titleView.setBackgroundResource(R.color.toast_success_bg);
                } else if (status.equalsIgnoreCase("Duplicate")) {
                    titleView.setBackgroundResource(R.color.toast_error_bg);
                    resultText.setText("Duplicate");
                } else  if (status.equalsIgnoreCase("Discrepant Label") && CredentialReader.iqrmode) {
                    titleView.setBackgroundResource(R.color.toast_error_bg);
                    resultText.setText("Duplicate");
                }
                else  {
                    titleView.setBackgroundResource(R.color.toast_error_bg);
                    resultText.setText("Fake");
                }
                titleView.setText(Html.fromHtml(ver_msg));

                TextView ok = findViewById(R.id.okBtn);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In this layout the OK button reports the result; the host gets it before
                        // the activity closes.
                        ScanData result = new ScanData(code, msg, assetcode, assetstatus, regtime, productdetail, verificationCount, smartID, smartData,parentChilds);
                        SmartDnaLibrary.getInstance().sendData(result);
                        finish();
                    }
                });



                ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.simple_list_item, parentchildArray);
                listView.setAdapter(adapter);

                TextView text = findViewById(R.id.tt_count);
                text.setText((parentchildArray.length-count) + " - Associated parent and child assets");
                
                // Cleared after display so the next verification does not list this scan's assets;
                // commit writes synchronously.
                appconfig.edit().putString("child_parent","").commit();
            } else {
                brand_msg.setText(brand_message);
                verification_msg.setText(Html.fromHtml(ver_msg));

                // The na default means no brand link is configured, so the link is hidden.
                if (brand_txt.equalsIgnoreCase("na")) {
                    brand_link.setVisibility(View.GONE);
                } else {
                    brand_link.setClickable(true);
                    // Rendered as an HTML anchor, but taps go to the listener below, which opens
                    // the details page in the in-app WebView.
                    String text = String.format("<a href='%s'> %s </a>", brand_url, brand_txt);
                    brand_link.setText(Html.fromHtml(text));

                    // Captured once, so the click handler uses the msg_values barcode even when
                    // assetcode came from the barcode extra.
                    final String asset_code = msg_values.get("XXbarcodeXX");

                    brand_link.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {


                            loadWebview(asset_code);
                        }
                    });


                }

                logo_img = new File(AUTH_WORK_DIR + File.separator + "verification_logo.png");


                //Smart Tracking ID
                smart_txt = findViewById(R.id.smart_txt);
                // Read again from the intent; these are the same nfcUID and nfcData extras held in
                // smartID and smartData.
                smart_nfcuid = getIntent().getStringExtra("nfcUID");
                smart_data = getIntent().getStringExtra("nfcData");
                // The Smart ID line appears only when NFC data is non-empty. Tapping it opens
                // SmartTrackingActivity with that data and closes the popup without sending a
                // ScanData.
                if (smart_data != null && !smart_data.isEmpty()) {
                    smart_txt.setVisibility(View.VISIBLE);
                    smart_txt.setText("Smart ID: " + smart_nfcuid + "\n" + smart_data + "\nClick to load more >>\n");

                    smart_txt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(VerificationPopupActivity.this, SmartTrackingActivity.class).putExtra("data", smart_data));
                            finish();
                        }
                    });

                }

                if (logo_img.exists()) {
                    Bitmap limg = BitmapFactory.decodeFile(logo_img.getAbsolutePath());
                    comp_logo.setImageBitmap(limg);
                } else {
                    try (InputStream logo = getAssets().open("verification_logo.png")) {
                        Log.i("smartLabel", " Load image from asset verification_logo.png");
                        Drawable drawable = Drawable.createFromStream(logo, null);
                        comp_logo.setImageDrawable(drawable);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                //setting verification image
                if (ver_img.exists()) {
                    vimg = BitmapFactory.decodeFile(ver_img.getAbsolutePath());
                    ver_resp.setImageBitmap(vimg);
                } else {
                    try {
                        InputStream istr;
                        if (status.equalsIgnoreCase("Verified")) {
                            istr = getAssets().open("original.png");

                        } else if (status.equalsIgnoreCase("Valid QR Only")) {
                            istr = getAssets().open("validQR.png");

                        } else {
                            istr = getAssets().open("fake.png");
                        }
                        Drawable vdrawable = Drawable.createFromStream(istr, null);
                        istr.close();
                        ver_resp.setImageDrawable(vdrawable);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }


                // A duplicate flagged by ScanActivity sets the centre area's height to 300
                // converted through Utils.dpi2Pixel and shows the forensic instruction drawable.
                if (ScanActivity.isDuplicate) {
                    ViewGroup.LayoutParams params = centerLayout.getLayoutParams();
                    params.height = Math.round(Utils.dpi2Pixel(this, 300));
                    centerLayout.setLayoutParams(params);
                    forensicInstruction.setBackgroundResource(R.drawable.foren);
                }

                // Retry closes the popup, broadcasts the com.smartdna.verify action and clears the
                // duplicate flag; no ScanData is sent on this path.
                try_btn.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View v) {

                        finish();
                        Intent intent = new Intent();
                        intent.setAction("com.smartdna.verify");
                        sendBroadcast(intent);

                        ScanActivity.isDuplicate=false;
                    }
                });

                dismiss.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // Clearing the flag first keeps the next popup from opening with the
                        // enlarged forensic layout.
                        ScanActivity.isDuplicate = false;
                        ScanData result = new ScanData(code, msg, assetcode, assetstatus, regtime, productdetail, verificationCount, smartID, smartData,parentChilds);
                        SmartDnaLibrary.getInstance().sendData(result);
                        finish();

                    }
                });
               
            }

        }
    }

    /**
     * Opens a full-screen dialog that back cannot cancel, so its close button is the way out. Its
     * WebView POSTs the stored user name and password as form fields to the configured url plus
     * /verification_details/<assetCode>/. The spinner closes once a page finishes loading.
     */
    private void loadWebview(final String assetCode) {

        SharedPreferences appconfig = PreferenceManager.getDefaultSharedPreferences(this);
        final ProgressDialog progressBar = new ProgressDialog(this);
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_map);

        final WebView wv = dialog.findViewById(R.id.webview);
        wv.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
                progressBar.dismiss();
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Any load error replaces the page with the bundled additional_details_error.html.
                wv.loadUrl("file:///android_asset/additional_details_error.html");
            }

        });


        wv.getSettings().setJavaScriptEnabled(true);
        wv.setVerticalScrollBarEnabled(false);
        wv.setHorizontalScrollBarEnabled(false);

        dialog.findViewById(R.id.closeButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
        progressBar.show();

        try {

            // Names and values are URL-encoded as UTF-8 and joined with = and &, forming a
            // form-encoded body.
            String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(appconfig.getString("userName", ""), "UTF-8");

            data += "&" + URLEncoder.encode("password", "UTF-8") + "=" + URLEncoder.encode(appconfig.getString("password", ""), "UTF-8");

            // Uri.encode escapes the asset code, so slashes or spaces in it stay inside one path
            // segment. An empty url preference leaves only the relative path.
            String URL = appconfig.getString("url", "") + "/verification_details/" + Uri.encode(assetCode) + "/";
            wv.postUrl(URL, data.getBytes());

        } catch (Exception exception) {
            // Encoding failures are only logged, and no POST is made then.
            exception.printStackTrace();
        }
    }


}
