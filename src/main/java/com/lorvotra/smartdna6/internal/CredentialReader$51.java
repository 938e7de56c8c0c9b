package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.shapes.Circle;

import java.util.Comparator;

class CredentialReader$51 implements Comparator<Circle> {
   final CredentialReader this$0;

   CredentialReader$51(CredentialReader reader) {
      this.this$0 = reader;
   }

   /**
    * Sorts circles by cenDist in descending order, so the farthest comes first. Ties keep their
    * order.
    */
   public int compare(Circle first, Circle second) {
      return first.cenDist < second.cenDist?1:(first.cenDist > second.cenDist?-1:0);
   }
}
