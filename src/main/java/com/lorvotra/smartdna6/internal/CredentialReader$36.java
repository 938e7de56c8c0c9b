package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.utils.ContextToastUtils;

import java.io.File;

import org.bytedeco.opencv.helper.opencv_imgcodecs;

class CredentialReader$36 implements Runnable {
   final CredentialReader this$0;

   CredentialReader$36(CredentialReader reader) {
      this.this$0 = reader;
   }

   public void run() {
      // warningToastCount caps this warning at 10 shows. After the cap, ref_not_found stops
      // counting and nothing is saved.
      if(this.this$0.warningToastCount < 10) {
         ContextToastUtils.showToast(this.this$0.context.cor, this.this$0.context, " Reference not found!, May try keeping Phone parallel to Label ", 3, 0);
         ++this.this$0.warningToastCount;
         ++CredentialReader.ref_not_found;
         // in debug mode keep the thresholded frame for inspection
         if(CredentialReader.mode) {
            opencv_imgcodecs.cvSaveImage(this.this$0.WORK_DIR + File.separator + "labelcirclecheck" + ".png", this.this$0.threshold_output);
         }
      }

   }
}
