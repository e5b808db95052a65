/*
 * Roles as single-bit flags that combine into one long mask, with translated labels and a JSON
 * view. ROLE_CASES is filled once when the class loads, for the eight roles listed in the static
 * block.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public enum Role {

   ADMIN(1L),
   EDITOR(2L),
   WRITER(4L),
   HOME(8L),
   OPEN(16L),
   READER(32L),
   VISUAL(64L),
   TASK(128L),
   TRANSLATOR(256L),
   ACCOUNT(512L),
   MCP(1024L);

   /**
    * For each listed role, every nonzero mask holding that role plus any subset of the other
    * seven: 2^7 = 128 masks each, in no set order.
    */
   public static final Map<Role, List<Long>> ROLE_CASES = new HashMap<>();
   private final long bits;

   Role(long bits) {
      this.bits = bits;
   }

   public final long getType() {
      return this.bits;
   }

   /**
    * For ADMIN the key is "label.role_admin".
    */
   public final String getName() {
      return I18n.translate("label.role_" + this.toString().toLowerCase());
   }

   /**
    * ADMIN is always configurable; EDITOR, WRITER, READER, TRANSLATOR and MCP are configurable
    * only when the book app is present.
    */
   public final boolean configurable() {
      if (this == ADMIN) {
         return true;
      } else {
         return AppUtils.hasBookApp() && (this == EDITOR || this == WRITER || this == READER || this == TRANSLATOR || this == MCP);
      }
   }

   public final JsonObject toJson() {
      JsonObject object = new JsonObject();
      object.putString("id", this.name());
      object.putString("name", this.getName());
      object.putString("value", Long.toString(this.getType()));
      return object;
   }

   /**
    * Delegates to AppUtils.hasAllFlags with the role's bit.
    */
   public static boolean hasRole(long type, Role role) {
      return AppUtils.hasAllFlags(type, role.bits);
   }

   /**
    * Each level either ORs in list[level] or skips it, and the mask is recorded at every step, so
    * zero is never added. For ADMIN with [EDITOR], the calls record 1 and 3.
    */
   private static void collectCombinations(Set<Long> set, long type, int level, List<Role> list) {
      if (type != 0) {
         set.add(type);
      }
      if (list.size() > level) {
         collectCombinations(set, type | list.get(level).getType(), level + 1,  list);
         collectCombinations(set, type, level + 1, list);
      }
   }

   static {
      // TASK, OPEN and ACCOUNT are not in this list, so they get no entry in ROLE_CASES.
      List<Role> list = new ArrayList<>();
      list.add(ADMIN);
      list.add(EDITOR);
      list.add(WRITER);
      list.add(READER);
      list.add(HOME);
      list.add(VISUAL);
      list.add(TRANSLATOR);
      list.add(MCP);
      list.forEach(role -> {
         Set<Long> set = new HashSet<>();
         List<Role> otherRoles = list.stream().filter(r -> r != role).collect(Collectors.toList());
         collectCombinations(set, role.getType(), 0, otherRoles);
         ROLE_CASES.put(role, new ArrayList<>(set));
      });
   }
}
