package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class CredentialReader$32 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$32(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Opens help first, then shows the toast. Its text differs from the sibling dirty-lens
      // toasts.
      this.this$0.context.showHelp();
      ContextToastUtils.showToast(this.this$0.context.cor, this.this$0.context, "forensicnew Lens or Label is dirty", 3, 0);
   }
}
