package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class CredentialReader$21 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$21(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Positioning hint toast. Its text differs from the sibling toasts only in trailing spaces.
      ToastUtils.showToast(this.this$0.context, " Please Flatten the QRcode Label & Keep Phone Parallel ", 3, 0);
   }
}
