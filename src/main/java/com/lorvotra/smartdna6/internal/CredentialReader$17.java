package com.lorvotra.smartdna6.internal;

import java.util.Comparator;

import org.bytedeco.opencv.opencv_core.CvPoint;

class CredentialReader$17 implements Comparator<CvPoint> {
   final CredentialReader this$0;

   CredentialReader$17(CredentialReader reader) {
      this.this$0 = reader;
   }

   /**
    * Sorts points by x in descending order. For example, x values 2, 8, 5 sort to 8, 5, 2.
    */
   public int compare(CvPoint first, CvPoint second) {
      return first.x() < second.x()?1:(first.x() > second.x()?-1:0);
   }
}
