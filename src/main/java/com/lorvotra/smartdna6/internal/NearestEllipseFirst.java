/*
 * Orders ellipses by cendist ascending, so the smallest distance sorts first, for example 2 before
 * 5; equal distances compare as 0.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.shapes.Ellipse;

import java.util.Comparator;

class NearestEllipseFirst implements Comparator<Ellipse> {
   final CredentialReader reader;

   NearestEllipseFirst(CredentialReader reader) {
      this.reader = reader;
   }

   public int compare(Ellipse first, Ellipse second) {
      return first.cendist > second.cendist?1:(first.cendist < second.cendist?-1:0);
   }
}
