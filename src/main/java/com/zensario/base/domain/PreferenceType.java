/*
 * Preference kinds; PreferenceInfo falls back to OPTION when none is set.
 */
package com.zensario.base.domain;

public enum PreferenceType {
   APPLICATION, USER, OPTION
}
