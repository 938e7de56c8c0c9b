/*
 * Posted by execute to the UI thread after three blurred label frames in a row; calls showHelp on
 * the scan activity, then shows a dirty-lens warning toast.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class DirtyLensToast implements Runnable {
   final CredentialReader reader;

   DirtyLensToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      this.reader.context.showHelp();
      ContextToastUtils.showToast(this.reader.context.cor, this.reader.context, "Camera Lens or Label is dirty", ContextToastUtils.TOAST_TYPE_WARNING, 0);
   }
}
