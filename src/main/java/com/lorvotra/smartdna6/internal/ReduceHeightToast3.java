/*
 * A Runnable that shows a warning toast through ContextToastUtils, using the reader's context and
 * its cor field, telling the user to reduce scanning height.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class ReduceHeightToast3 implements Runnable {
   final CredentialReader reader;

   ReduceHeightToast3(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      ContextToastUtils.showToast(this.reader.context.cor, this.reader.context, "Reduce Height of Scanning ", ContextToastUtils.TOAST_TYPE_WARNING, 0);
   }
}
