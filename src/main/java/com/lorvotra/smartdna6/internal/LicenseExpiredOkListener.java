/*
 * Handles OK on the expired alert: it closes the dialog, calls launchHome on the reader's context,
 * then sets the shared flag back to 0 so either license dialog can show again.
 */
package com.lorvotra.smartdna6.internal;

import android.content.DialogInterface;

class LicenseExpiredOkListener implements DialogInterface.OnClickListener {
   final LicenseExpiredDialog outer;

   LicenseExpiredOkListener(LicenseExpiredDialog outer) {
      this.outer = outer;
   }

   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      this.outer.reader.context.launchHome();
      CredentialReader.showdialogbox = 0;
   }
}
