/*
 * Orders circles by refDist ascending, so the circle with the smallest refDist sorts first, for
 * example 3 before 7; equal values compare as 0.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.shapes.Circle;

import java.util.Comparator;

class NearestToReferenceFirst implements Comparator<Circle> {
   final CredentialReader reader;

   NearestToReferenceFirst(CredentialReader reader) {
      this.reader = reader;
   }

   public int compare(Circle first, Circle second) {
      return first.refDist > second.refDist?1:(first.refDist < second.refDist?-1:0);
   }
}
