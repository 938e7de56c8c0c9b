package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ToastUtils;

class FlattenLabelToast3 implements Runnable {
   final CredentialReader reader;

   FlattenLabelToast3(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      // The same positioning hint as the sibling runnables. Only the trailing whitespace of the
      // text differs.
      ToastUtils.showToast(this.reader.context, " Please Flatten the QRcode Label & Keep Phone Parallel  ", 3, 0);
   }
}
