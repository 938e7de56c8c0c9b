/*
 * A Runnable that shows a "scan in progress..." warning toast through ContextToastUtils, using the
 * reader's context and its cor field.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class ScanInProgressToast implements Runnable {
   final CredentialReader reader;

   ScanInProgressToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      ContextToastUtils.showToast(this.reader.context.cor, this.reader.context, "scan in progress...", ContextToastUtils.TOAST_TYPE_WARNING, 0);
   }
}
