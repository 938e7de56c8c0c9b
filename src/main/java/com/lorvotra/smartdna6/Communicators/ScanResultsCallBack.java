/*
 * Callback through which the library hands back a scan result; VerifyQrCodeActivity implements it.
 */
package com.lorvotra.smartdna6.Communicators;

public interface ScanResultsCallBack {

    void scanData(ScanData scanResults);

}
