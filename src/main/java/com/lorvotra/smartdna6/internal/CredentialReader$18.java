package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class CredentialReader$18 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$18(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Scan hint toast. The same duration and flag arguments are used by the sibling hint toasts.
      ToastUtils.showToast(this.this$0.context, " Check if Flash is On ", 3, 0);
   }
}
