/*
 * A Runnable that shows an error-type toast through ContextToastUtils, using the reader's context
 * and its cor field, telling the user to restart because settings failed to load.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

class SettingsLoadErrorToast implements Runnable {
   final CredentialReader reader;

   SettingsLoadErrorToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      ContextToastUtils.showToast(this.reader.context.cor, this.reader.context, "Restart the application -  Error in loading of setting", ContextToastUtils.TOAST_TYPE_ERROR, 0);
   }
}
