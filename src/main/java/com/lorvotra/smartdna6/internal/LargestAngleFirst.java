package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.shapes.Circle;

import java.util.Comparator;

class LargestAngleFirst implements Comparator<Circle> {
   final CredentialReader reader;

   LargestAngleFirst(CredentialReader reader) {
      this.reader = reader;
   }

   /**
    * Sorts circles by centerAngle in descending order, so the largest comes first. Ties keep their
    * order.
    */
   public int compare(Circle first, Circle second) {
      return first.centerAngle < second.centerAngle?1:(first.centerAngle > second.centerAngle?-1:0);
   }
}
