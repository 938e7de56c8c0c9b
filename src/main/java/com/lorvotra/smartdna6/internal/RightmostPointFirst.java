/*
 * Orders CvPoint values by x descending, so the rightmost point sorts first; equal x values
 * compare as 0, and y is ignored.
 */
package com.lorvotra.smartdna6.internal;

import java.util.Comparator;

import org.bytedeco.opencv.opencv_core.CvPoint;

class RightmostPointFirst implements Comparator<CvPoint> {
   final CredentialReader reader;

   RightmostPointFirst(CredentialReader reader) {
      this.reader = reader;
   }

   public int compare(CvPoint first, CvPoint second) {
      return first.x() < second.x()?1:(first.x() > second.x()?-1:0);
   }
}
