/*
 * Runnable for the UI thread that shows a warning, through ContextToastUtils with the activity's
 * cor, to keep the label near the screen centre during a forensic scan.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class ForensicCentreToast implements Runnable {
   final CredentialReader reader;

   ForensicCentreToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      ContextToastUtils.showToast(this.reader.context.cor, this.reader.context, "Forensic scan- Keep label around center of screen", ContextToastUtils.TOAST_TYPE_WARNING, 0);
   }
}
