/*
 * Shows the license-load-error alert the same way as the expired variant; only the title and the
 * OK listener differ. It reads and sets the same static CredentialReader flag, so whichever
 * license dialog runs first keeps the other hidden until its OK is pressed.
 */
package com.lorvotra.smartdna6.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lorvotra.smartdna6.R;

class LicenseLoadErrorDialog implements Runnable {
   final CredentialReader reader;

   LicenseLoadErrorDialog(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.reader.context, R.style.AlertDialogCustom);
      LayoutInflater inflater = (LayoutInflater)this.reader.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View view = inflater.inflate(R.layout.item_dialog, null);
      builder.setView(view);
      TextView titleView = view.findViewById(R.id.title);
      titleView.setText("LICENSE LOAD ERROR");
      TextView messageView = view.findViewById(R.id.message);
      messageView.setText("Contact Northwind Labs for Assistance");
      builder.setPositiveButton("OK", new LicenseLoadErrorOkListener(this));
      // only one license dialog is shown at a time
      if(CredentialReader.showdialogbox == 0) {
         AlertDialog dialog = builder.create();
         dialog.setCancelable(false);
         dialog.show();
         // The flag is set after show. A second run of either dialog still builds its view but
         // does not display it until the flag returns to 0.
         CredentialReader.showdialogbox = 1;
      }

   }
}
