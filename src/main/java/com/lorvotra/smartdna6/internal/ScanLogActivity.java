/*
 * Lists the scan log read from the local label database and lets the user clear it. onCreate opens
 * a DatabaseLabel held in dbHelper and binds its log cursor to monitoring_info rows through a
 * SimpleCursorAdapter; onDestroy closes that helper. The toolbar menu and the options menu both
 * lead to onOptionsItemSelected, where the delete item starts PurgeTask. That task opens its own
 * DatabaseLabel off the main thread, purges the log and then shows a toast.
 */
package com.lorvotra.smartdna6.internal;

import android.app.Activity;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.lorvotra.smartdna6.R;
import com.lorvotra.smartdna6.internal.utils.ToastUtils;

public class ScanLogActivity extends Activity {
    ListView error_log;
    DatabaseLabel dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_log);

        error_log = findViewById(R.id.error_log);

        Toolbar myToolbar = findViewById(R.id.toolbar);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // the screen has no action bar: its toolbar offers the menu (Delete logs)
        myToolbar.inflateMenu(R.menu.log);
        // Sending toolbar items to onOptionsItemSelected keeps one handler for both menu paths.
        myToolbar.setOnMenuItemClickListener(this::onOptionsItemSelected);


        // Columns and view ids pair by position: barcode goes to checkPoint and status to
        // checkStatus.
        String[] columns = new String[]{"barcode", "status"};

        int[] to = new int[]{R.id.checkPoint, R.id.checkStatus};

        // This helper stays open for the cursor's whole life and is closed only in onDestroy.
        dbHelper = new DatabaseLabel(ScanLogActivity.this);
        dbHelper.open();
        Cursor cur = dbHelper.getLog();

        if (cur != null) cur.moveToFirst();

        // Hands the cursor's lifecycle to the activity so it is deactivated and closed with it;
        // dbHelper is closed after it in onDestroy.
        startManagingCursor(cur);

        SimpleCursorAdapter labelAdapter = new SimpleCursorAdapter(this, R.layout.monitoring_info,
                cur, columns, to, 0);
        labelAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
                // Only the cursor column at index 4 is rewritten, with its stored string passed
                // through Utils.formattedTime; returning true tells the adapter the view is
                // already set.
                if (columnIndex == 4) {
                    String timestamp = cursor.getString(columnIndex);
                    TextView text = (TextView) view;
                    text.setText(Utils.formattedTime(timestamp));
                    return true;
                }
                // False lets SimpleCursorAdapter bind the column's text itself.
                return false;
            }
        });

        error_log.setAdapter(labelAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dbHelper.close();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.log, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_delete) {
            // The purge runs on a background thread; returning true marks the item as handled.
            new PurgeTask().execute();
            return true;
        } else if (id == android.R.id.home) {
            // There is no return here, so the home item still reaches the superclass call below.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    private class PurgeTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // A separate helper is opened and closed inside the task, so the activity's dbHelper
            // and its cursor are not used from this thread.
            DatabaseLabel dbHelper = new DatabaseLabel(ScanLogActivity.this);
            dbHelper.open();
            dbHelper.purgeLog();
            dbHelper.close();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // onPostExecute runs on the main thread once the purge has finished.
            ToastUtils.showToast(ScanLogActivity.this, "Log Cleared!", ToastUtils.TOAST_TYPE_NEUTRAL, Toast.LENGTH_LONG);
        }
    }
}
