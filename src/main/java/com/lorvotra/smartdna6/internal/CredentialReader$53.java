package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class CredentialReader$53 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$53(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Progress toast. It is not tied to any counter, so it shows every time it runs.
      ContextToastUtils.showToast(this.this$0.context.cor, this.this$0.context, "scan in progress...", 3, 0);
   }
}
