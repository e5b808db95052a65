/*
 * Picks a display unit for a byte count and converts bytes into it, rounded to two decimals.
 */
package com.zensario.base.domain;

import java.math.BigDecimal;
import java.math.RoundingMode;

public enum SizeUnit {
   PT, PX, EM, REM, GB, MB, KB;

   /**
    * Below 10 MiB (10485760) the default is kept; below 10 GiB the result is MB unless the default
    * is GB; above that it is GB.
    */
   public static SizeUnit getUnit(long size, SizeUnit defaultUnit) {
      if (size < 10485760L) {
         return defaultUnit;
      } else if (size < 10737418240L) {
         return defaultUnit == GB ? defaultUnit : MB;
      } else {
         return GB;
      }
   }

   /**
    * Any unit other than KB or MB is divided as GB; 1572864 bytes in MB gives 1.5.
    */
   public final double get(long bytes) {
      double value;
      if (this == KB) {
         value = bytes / 1024f;
      } else if (this == MB) {
         value = bytes / 1024f / 1024;
      } else {
         value = bytes / 1024f / 1024 / 1024;
      }
      return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
   }
}
