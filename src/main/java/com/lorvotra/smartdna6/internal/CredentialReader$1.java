package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class CredentialReader$1 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$1(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Shown when settings fail to load. It only shows the toast; it does not recover or retry
      // anything.
      ContextToastUtils.showToast(this.this$0.context.cor, this.this$0.context, "Restart the application -  Error in loading of setting", 1, 0);
   }
}
