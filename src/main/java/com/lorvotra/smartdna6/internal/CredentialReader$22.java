package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class CredentialReader$22 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$22(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // The same positioning hint as the sibling runnables. Only the trailing whitespace of the
      // text differs.
      ToastUtils.showToast(this.this$0.context, " Please Flatten the QRcode Label & Keep Phone Parallel  ", 3, 0);
   }
}
