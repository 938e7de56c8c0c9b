/*
 * Orders circles by cenDist ascending, so the smallest distance sorts first, for example 2 before
 * 5; equal distances compare as 0.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.shapes.Circle;

import java.util.Comparator;

class NearestCircleFirst implements Comparator<Circle> {
   final CredentialReader reader;

   NearestCircleFirst(CredentialReader reader) {
      this.reader = reader;
   }

   public int compare(Circle first, Circle second) {
      return first.cenDist > second.cenDist?1:(first.cenDist < second.cenDist?-1:0);
   }
}
