package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.shapes.Circle;

import java.util.Comparator;

class SmallestAngleFirst4 implements Comparator<Circle> {
   final CredentialReader reader;

   SmallestAngleFirst4(CredentialReader reader) {
      this.reader = reader;
   }

   /**
    * Sorts circles by centerAngle in ascending order, so the smallest comes first. Ties keep their
    * order.
    */
   public int compare(Circle first, Circle second) {
      return first.centerAngle > second.centerAngle?1:(first.centerAngle < second.centerAngle?-1:0);
   }
}
