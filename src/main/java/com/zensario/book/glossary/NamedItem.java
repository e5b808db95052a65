/*
 * Contract for JSON-serializable items with a name, as grouped by GlossaryIndex.
 */
package com.zensario.book.glossary;

import com.zensario.json.JsonSerializable;

public interface NamedItem extends JsonSerializable {

    String getName();
    
}
