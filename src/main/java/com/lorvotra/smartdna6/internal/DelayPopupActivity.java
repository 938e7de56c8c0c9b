/*
 * Shows a fixed warning screen saying the device is running slowly and asking the user to free
 * memory or restart. The single button closes it.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvotra.smartdna6.R;

public class DelayPopupActivity extends Activity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delay_popup);

        TextView delay_title = findViewById(R.id.title);
        // Set in code, so this overrides any text the layout gives the view; English first, then a
        // second line in another script.
        delay_title.setText("Device running Slow \n \u092b\u093c\u094b\u0928 धीमा चल रहा है");
        TextView delay_msg = findViewById(R.id.msg);
        delay_msg.setText("Please close unused apps or clean memory otherwise restart the phone\n " +
                "कृप्या अनावश्यक ऐप बंद करें या मेमोरी को क्लीन करें अन्यथा फोन को रीस्टार्ट करें ।");
        Button okbtn = findViewById(R.id.dismiss_btn);
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Simply ends this screen; no result is returned.
                finish();
            }
        });


    }


}
