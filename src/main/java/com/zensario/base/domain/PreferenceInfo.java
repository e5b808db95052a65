/*
 * A named string preference stored in the PREFERENCE table, with its kind kept as an R_TYPE
 * attribute.
 */
package com.zensario.base.domain;

import com.zensario.model.Model;
import com.zensario.model.TableName;
import com.zensario.util.AppUtils;

@TableName(tableName = "PREFERENCE")
public class PreferenceInfo extends Model {

   private static final long serialVersionUID = -6843534205189744862L;
   private String name;
   private String value;

   public PreferenceInfo() {
      super();
   }

   public PreferenceInfo(final String name, final String value) {
      super();
      this.name = name;
      this.value = value;
   }

   public String get() {
      return value;
   }

   /**
    * Null becomes an empty string. The comparison runs before trimming, so " x" against "x" counts
    * as a change and stores "x". The value is saved only on a Tomcat deployment; otherwise it
    * changes only in memory.
    */
   public final void setValue(String value) {
      if (value == null) {
         value = "";
      }
      if (!value.equals(this.value)) {
         this.value = value.trim();
         final Model thisEntity = this;
         if (AppUtils.isTomcatDeployment()) {
            thisEntity.save();
         }
      }
   }

   public PreferenceType getType() {
      String type = getStringAttribute("R_TYPE");
      // A missing attribute defaults to OPTION, and an unknown name throws.
      return type == null ? PreferenceType.OPTION : PreferenceType.valueOf(type);
   }

   public final void setType(PreferenceType type) {
      this.setAttribute("R_TYPE", type.toString());
   }

   public Long getLong() {
      // Throws NumberFormatException for a non-numeric value, including the empty string.
      return new Long(get());
   }

   @Override
   public String toString() {
      return name;
   }
}
