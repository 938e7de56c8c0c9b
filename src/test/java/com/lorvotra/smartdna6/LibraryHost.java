package com.lorvotra.smartdna6;

import android.app.Activity;

import com.lorvotra.smartdna6.Communicators.ScanData;
import com.lorvotra.smartdna6.Communicators.ScanResultsCallBack;

import java.util.ArrayList;
import java.util.List;

/** A host app's screen for the library calls the app itself never makes: it keeps the results sent to it. */
public class LibraryHost extends Activity implements ScanResultsCallBack {

    public final List<ScanData> results = new ArrayList<>();

    @Override
    public void scanData(ScanData scanResults) {
        results.add(scanResults);
    }

    public ScanData last() {
        return results.get(results.size() - 1);
    }
}
