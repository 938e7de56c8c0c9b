/*
 * A Runnable that shows a short warning toast through ToastUtils with the reader's context,
 * telling the user to reduce the scanning height.
 */
package com.lorvotra.smartdna6.internal;

import android.widget.Toast;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class ReduceHeightToast implements Runnable {
   final CredentialReader reader;

   ReduceHeightToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      ToastUtils.showToast(this.reader.context, "Reduce Height of Scanning ", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
   }
}
