/*
 * Orders circles by area, largest first; equal areas compare as 0, so a stable sort such as
 * Collections.sort keeps their input order.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.shapes.Circle;

import java.util.Comparator;

class LargestCircleFirst2 implements Comparator<Circle> {
   final CredentialReader reader;

   LargestCircleFirst2(CredentialReader reader) {
      this.reader = reader;
   }

   public int compare(Circle first, Circle second) {
      return first.area < second.area?1:(first.area > second.area?-1:0);
   }
}
