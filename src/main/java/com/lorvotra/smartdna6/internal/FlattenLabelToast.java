/*
 * Posted by execute when the label's fitted ellipse is over 1.06 times as long as it is wide, e.g.
 * axes of 107 and 100 px; asks to flatten the label.
 */
package com.lorvotra.smartdna6.internal;

import android.widget.Toast;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class FlattenLabelToast implements Runnable {
   final CredentialReader reader;

   FlattenLabelToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      ToastUtils.showToast(this.reader.context, " Please Flatten the QRcode Label & Keep Phone Parallel ", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
   }
}
