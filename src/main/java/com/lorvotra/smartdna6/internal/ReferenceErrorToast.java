/*
 * Shows a "Reference Error" warning toast only while the reader's warningToastCount is below 10,
 * then raises that count. Because the count is shared with other warnings, this toast is skipped
 * once it reaches 10.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class ReferenceErrorToast implements Runnable {
   final CredentialReader reader;

   ReferenceErrorToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      if(this.reader.warningToastCount < 10) {
         ContextToastUtils.showToast(this.reader.context.cor, this.reader.context, "Reference Error", ContextToastUtils.TOAST_TYPE_WARNING, 0);
         ++this.reader.warningToastCount;
      }

   }
}
