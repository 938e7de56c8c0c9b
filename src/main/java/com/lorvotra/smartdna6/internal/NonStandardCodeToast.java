/*
 * A Runnable that shows a warning toast through ContextToastUtils, using the reader's context and
 * its cor field, asking the user to check whether the code is non-standard.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class NonStandardCodeToast implements Runnable {
   final CredentialReader reader;

   NonStandardCodeToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      ContextToastUtils.showToast(this.reader.context.cor, this.reader.context, "Check If barcode/qrcode Falls in Non-Standard Category", ContextToastUtils.TOAST_TYPE_WARNING, 0);
   }
}
