package com.lorvotra.smartdna6.internal;

import com.lorvotra.smartdna6.internal.shapes.Circle;

import java.util.Comparator;

class MediumDotsByAngle implements Comparator<Circle> {
   final CredentialReader reader;

   MediumDotsByAngle(CredentialReader reader) {
      this.reader = reader;
   }

   /**
    * Sorts circles by centerAngle in ascending order. Equal angles return 0, so sorting keeps
    * their existing order.
    */
   public int compare(Circle first, Circle second) {
      return first.centerAngle > second.centerAngle?1:(first.centerAngle < second.centerAngle?-1:0);
   }
}
