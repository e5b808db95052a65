/*
 * Holds named link destinations and keeps the first one registered for each name. Later
 * registrations under the same name are ignored, and lookups of unknown names return null.
 */
package com.zensario.pdf.syntax.interactive;

import java.util.HashMap;
import java.util.Map;

public final class DestinationMap {

   private final Map<String, Destination> destinations = new HashMap<>();

   public final Destination find(final String name) {
      return destinations.get(name);
   }

   public final void addIfAbsent(final String name, final Destination destination) {
      if(!destinations.containsKey(name)) {
         destinations.put(name, destination);
      }
   }


}
