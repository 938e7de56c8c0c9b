/*
 * Posted by execute when the label radius exceeds 0.35 of the frame height, e.g. over 168 px in
 * 480 rows; asks the user to scan from higher up.
 */
package com.lorvotra.smartdna6.internal;

import android.widget.Toast;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class IncreaseHeightToast implements Runnable {
   final CredentialReader reader;

   IncreaseHeightToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      ToastUtils.showToast(this.reader.context, "Increase Height of Scanning ", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
   }
}
