package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class CredentialReader$38 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$38(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // Toast shown when the code may be non-standard. It has no counter or cap.
      ContextToastUtils.showToast(this.this$0.context.cor, this.this$0.context, "Check If barcode/qrcode Falls in Non-Standard Category", 3, 0);
   }
}
