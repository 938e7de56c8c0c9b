/*
 * Shows readings passed in the "data" intent extra as a list. onCreate parses the JSON into
 * SmartDataModel rows, each given a time derived from one base timestamp and a place label chosen
 * by its index, then shows them through a SmartTracking adapter. getTime and getCity only look at
 * the row index, so rows past the third share the third row's offset and label.
 */
package com.lorvotra.smartdna6.internal;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvotra.smartdna6.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartTrackingActivity extends AppCompatActivity{

    private ImageView back_button;
    private ListView listView;
    private SmartTracking adapter;
    private ArrayList<SmartDataModel> dataModels;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_tracking);
        listView = findViewById(R.id.list_view);
        dataModels = new ArrayList<>();


        back_button = findViewById(R.id.back_button);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Parses the "data" extra as JSON with a millisecond timestamp "t" and an array "n" of
        // entries holding "l" and "d". A missing "t" or "n" leaves the list empty.
        Intent intent =  getIntent();
        String values =  intent.getStringExtra("data");
        try {
            //convert string to json
            JSONObject jsonObject = new JSONObject(values);
            //Fetch values from json
            String tTime = jsonObject.getString("t");
            JSONArray data = jsonObject.getJSONArray("n");
            // Rows added before a JSONException stay: if the third entry lacks "l", the first two
            // are still shown.
            for (int i = 0; i < data.length(); i++) {
                JSONObject nObject = data.getJSONObject(i);

                SmartDataModel model = new SmartDataModel();
                model.time = getTime(tTime, i);
                model.latlng = getCity(i) + nObject.getString("l");
                model.temp = nObject.getString("d") + "°C";

                dataModels.add(model);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter = new SmartTracking(dataModels, getApplicationContext());

        listView.setAdapter(adapter);


    }

    /**
     * Formats the base millisecond timestamp in India time, adding 3 hours for index 1 and 6 hours
     * for every index from 2. For "t" = "0" the rows read "01,Jan (05:30)", "01,Jan (08:30)" and
     * "01,Jan (11:30)", with month names following the default locale.
     */
    private String getTime(String tTime,  int i){
        Date now = new Date(Long.parseLong(tTime));
        DateFormat dateFormat=new SimpleDateFormat("dd,MMM (HH:mm)");
        // zone ids are case-sensitive: "asia/kolkata" is unknown and gave GMT
        dateFormat.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        String text=dateFormat.format(now);
        if (i == 0) return text;
        if (i == 1) {
            Date newDate = new Date(now.getTime() + TimeUnit.HOURS.toMillis(3));
            return dateFormat.format(newDate);
        } else {
            Date newDate = new Date(now.getTime() + TimeUnit.HOURS.toMillis(6));
            return dateFormat.format(newDate);
        }
    }

    /**
     * Index 0 and 1 get their own labels and every later index gets the third; each ends in " - "
     * so the "l" value follows it.
     */
    private String getCity(int i){
        if (i == 0) return "Bengaluru - ";
        if (i == 1) return "Mysore - ";
        else return "madikeri - ";
    }
}
