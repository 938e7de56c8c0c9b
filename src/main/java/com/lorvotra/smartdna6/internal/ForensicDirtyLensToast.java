/*
 * Runnable for the UI thread that calls showHelp on the reader's scan activity, then shows a
 * warning toast that the lens or label is dirty in a forensic scan.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class ForensicDirtyLensToast implements Runnable {
   final CredentialReader reader;

   ForensicDirtyLensToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      this.reader.context.showHelp();
      ContextToastUtils.showToast(this.reader.context.cor, this.reader.context, "forensicnew Lens or Label is dirty", ContextToastUtils.TOAST_TYPE_WARNING, 0);
   }
}
