package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class CredentialReader$28 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$28(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Hint toast telling the user to keep the label centered on screen during a forensic scan.
      ContextToastUtils.showToast(this.this$0.context.cor, this.this$0.context, "Forensic scan- Keep label around center of screen", 3, 0);
   }
}
