/*
 * Orders ellipses largest area first: compare returns 1 when the first area is smaller, -1 when it
 * is larger, 0 when equal.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.shapes.Ellipse;

import java.util.Comparator;

class LargestEllipseFirst2 implements Comparator<Ellipse> {
   final CredentialReader reader;

   LargestEllipseFirst2(CredentialReader reader) {
      this.reader = reader;
   }

   public int compare(Ellipse first, Ellipse second) {
      return first.area < second.area?1:(first.area > second.area?-1:0);
   }
}
