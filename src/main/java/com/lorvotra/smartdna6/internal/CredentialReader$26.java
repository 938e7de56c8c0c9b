package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class CredentialReader$26 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$26(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // The same height hint as the sibling runnable, but shown through ContextToastUtils with
      // context.cor.
      ContextToastUtils.showToast(this.this$0.context.cor, this.this$0.context, "Reduce Height of Scanning ", 3, 0);
   }
}
