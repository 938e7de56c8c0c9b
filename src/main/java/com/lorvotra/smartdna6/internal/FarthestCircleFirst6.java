/*
 * Orders circles by cenDist, farthest first; equal distances compare as 0, so a stable sort such
 * as Collections.sort keeps their input order.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.shapes.Circle;

import java.util.Comparator;

class FarthestCircleFirst6 implements Comparator<Circle> {
   final CredentialReader reader;

   FarthestCircleFirst6(CredentialReader reader) {
      this.reader = reader;
   }

   public int compare(Circle first, Circle second) {
      return first.cenDist < second.cenDist?1:(first.cenDist > second.cenDist?-1:0);
   }
}
