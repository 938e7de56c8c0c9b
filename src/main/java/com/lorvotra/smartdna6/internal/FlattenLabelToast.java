package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class FlattenLabelToast implements Runnable {
   final CredentialReader reader;

   FlattenLabelToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      // Positioning hint toast. Its text differs from the sibling toasts only in trailing spaces.
      ToastUtils.showToast(this.reader.context, " Please Flatten the QRcode Label & Keep Phone Parallel ", 3, 0);
   }
}
