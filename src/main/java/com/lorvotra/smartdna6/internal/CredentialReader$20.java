package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class CredentialReader$20 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$20(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Scan hint toast. It is the opposite advice to the "Reduce Height" toast elsewhere.
      ToastUtils.showToast(this.this$0.context, "Increase Height of Scanning ", 3, 0);
   }
}
