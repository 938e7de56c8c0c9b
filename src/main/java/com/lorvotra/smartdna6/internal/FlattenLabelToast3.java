/*
 * Runnable for the UI thread that shows a short warning asking the user to flatten the QR code
 * label and hold the phone parallel to it.
 */
package com.lorvotra.smartdna6.internal;

import android.widget.Toast;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class FlattenLabelToast3 implements Runnable {
   final CredentialReader reader;

   FlattenLabelToast3(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      ToastUtils.showToast(this.reader.context, " Please Flatten the QRcode Label & Keep Phone Parallel  ", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
   }
}
