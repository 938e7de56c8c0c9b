/*
 * Shows a "Reference not found" warning toast while the reader's warningToastCount is below 10,
 * and raises that count. In debug mode it also saves the reader's threshold_output image to
 * WORK_DIR.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

import java.io.File;

import org.bytedeco.opencv.helper.opencv_imgcodecs;

class ReferenceNotFoundToast implements Runnable {
   final CredentialReader reader;

   ReferenceNotFoundToast(CredentialReader reader) {
      this.reader = reader;
   }

   public void run() {
      if(this.reader.warningToastCount < 10) {
         ContextToastUtils.showToast(this.reader.context.cor, this.reader.context, " Reference not found!, May try keeping Phone parallel to Label ", ContextToastUtils.TOAST_TYPE_WARNING, 0);
         ++this.reader.warningToastCount;
         // ref_not_found is static, so it counts across every CredentialReader instance. It only
         // rises when the toast is shown, so misses after the count reaches 10 are not tallied.
         ++CredentialReader.ref_not_found;
         // in debug mode keep the thresholded frame for inspection
         if(CredentialReader.mode) {
            opencv_imgcodecs.cvSaveImage(this.reader.WORK_DIR + File.separator + "labelcirclecheck" + ".png", this.reader.threshold_output);
         }
      }

   }
}
