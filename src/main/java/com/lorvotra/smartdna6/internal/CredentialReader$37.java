package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class CredentialReader$37 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$37(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Shares warningToastCount with the "Reference not found" warning, so both together are
      // capped at 10 shows.
      if(this.this$0.warningToastCount < 10) {
         ContextToastUtils.showToast(this.this$0.context.cor, this.this$0.context, "Reference Error", 3, 0);
         ++this.this$0.warningToastCount;
      }

   }
}
