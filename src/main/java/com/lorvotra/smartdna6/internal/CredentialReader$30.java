package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class CredentialReader$30 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$30(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Opens help first, then shows the dirty lens or label toast on top of it.
      this.this$0.context.showHelp();
      ContextToastUtils.showToast(this.this$0.context.cor, this.this$0.context, "Camera Lens or Label is dirty", 3, 0);
   }
}
