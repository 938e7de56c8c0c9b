package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class CredentialReader$19 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$19(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Scan hint toast. It is the opposite advice to the "Increase Height" toast elsewhere.
      ToastUtils.showToast(this.this$0.context, "Reduce Height of Scanning ", 3, 0);
   }
}
