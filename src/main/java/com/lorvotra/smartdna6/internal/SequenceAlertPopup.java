package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvotra.smartdna6.R;

/**
 * Popup raised for a scanned barcode: shows a found-status message, an out-of-sequence warning,
 * or, for the last item of a batch, starts the upload.
 */
public class SequenceAlertPopup extends Activity {

    TextView message;
    Button dismiss;
    String barcode;
    SharedPreferences app_prefs;
    BroadcastReceiver receiver;
    /**
     * When true the popup cannot be dismissed by outside touch or the button, and stays until the
     * processed broadcast arrives.
     */
    boolean sticky = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sequence_alert_popup);

        app_prefs = PreferenceManager.getDefaultSharedPreferences(this);

        message = findViewById(R.id.alert_msg);
        dismiss = findViewById(R.id.dismiss_btn);

        Intent intent = getIntent();

        // Closes the popup once a broadcast reports the request as done
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without this extra makes getStringExtra return null and equals
                // throws, so senders must always include it.
                if (intent.getStringExtra("com.controlj.copame.backend.COPAService.COPA_MSG").equals("done")) {
                    finish();
                }
            }
        };

        if (intent != null)
            barcode = intent.getStringExtra("barcode");

        // Checked before isLast, so an intent carrying "status" always shows the found message
        // even for the last barcode.
        if (intent.hasExtra("status"))
            message.setText("Label for ID- " + barcode + " found " + intent.getStringExtra("status"));
        // the batch's end only once it was taken (recent_id): else it came out of sequence
        else if (Utils.isLast(this, barcode) && Utils.barcodeInt(barcode).equals(app_prefs.getString("recent_id", "0"))) {
            dismiss.setVisibility(View.GONE);
            sticky = true;
            message.setText("Batch completed, uploading data to server.");
            SharedPreferences.Editor editor = app_prefs.edit();
            // Resets the batch start point to "0" so the next scan begins a new batch.
            editor.putString("start_point", "0");
            editor.commit();

            DatabaseLabel dbHelper = new DatabaseLabel(this);
            dbHelper.open();
            // The upload service is only started when the queue has pending rows; with an empty
            // queue no done broadcast comes, so the popup closes at once.
            if (!dbHelper.queueEmpty()) {
                Intent serviceIntent = new Intent(SequenceAlertPopup.this, NetworkService.class);
                serviceIntent.putExtra("fromWhere", 6);
                startService(serviceIntent);
            } else finish();
            dbHelper.close();
        } else message.setText("ID- " + barcode + " is not in sequence.");

        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If we've received a touch notification that the user has touched
        // outside the app, finish the activity.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            if (!sticky) {
                finish();
                return true;
            }
        }

        // Delegate everything else to Activity.
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes by default, so a sticky popup still closes on back.
        if (!sticky) finish();
    }

    @Override
    protected void onStart() {
        // Registered in onStart and removed in onStop, so a done broadcast sent while the popup is
        // stopped is missed.
        super.onStart();
        // Register receiver to receive messages.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.controlj.copame.backend.COPAService.REQUEST_PROCESSED"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unregister since the activity is not visible
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }
}
