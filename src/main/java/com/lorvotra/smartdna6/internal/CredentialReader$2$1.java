package com.lorvotra.smartdna6.internal;

import android.content.DialogInterface;

class CredentialReader$2$1 implements DialogInterface.OnClickListener {
   final CredentialReader$2 this$1;

   CredentialReader$2$1(CredentialReader$2 outer) {
      this.this$1 = outer;
   }

   /**
    * Dismisses the dialog and goes home, then clears the flag so a later license dialog can show.
    */
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      this.this$1.this$0.context.launchHome();
      CredentialReader.showdialogbox = 0;
   }
}
