/*
 * Posted by execute when the mean of the blurred grey frame falls below DARK (50); shows a short
 * warning to check that the flash is on.
 */
package com.lorvotra.smartdna6.internal;

import android.widget.Toast;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class FlashHintToast implements Runnable {
   final CredentialReader reader;

   FlashHintToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      ToastUtils.showToast(this.reader.context, " Check if Flash is On ", ToastUtils.TOAST_TYPE_WARNING, Toast.LENGTH_SHORT);
   }
}
