/*
 * Orders circles by cenDist, largest first: distances 3, 9 and 5 sort to 9, 5, 3.
 */
package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.shapes.Circle;

import java.util.Comparator;

class FarthestCircleFirst5 implements Comparator<Circle> {
   final CredentialReader reader;

   FarthestCircleFirst5(CredentialReader reader) {
      this.reader = reader;
   }

   public int compare(Circle first, Circle second) {
      return first.cenDist < second.cenDist?1:(first.cenDist > second.cenDist?-1:0);
   }
}
