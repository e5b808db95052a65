/*
 * Turns a book's cached navigation index into a trimmed JSON tree for the web view, holding entry
 * ids, types, display names and, for chapters, their presentation fields. The constructor runs
 * first and records which list chapters (tables, codes) are web-exportable, and later decides
 * whether table and code entries are carried. buildNavigation then walks the index from its root:
 * appendHeadings handles chapter-level entries, recursing into parts, and appendSubHeadings
 * handles nested headings. Names are shortened by a prefix that findParentPrefix and commonPrefix
 * derive from sibling texts, and textOf prepends any numbering.
 */
package com.zensario.book.domain;

import com.zensario.api.domain.LabelManager;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.navigation.NavigationIndex;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the navigation JSON array for a book from its navigation index.
 */
public final class ChapterNavigationBuilder {

  /**
   * Source of the export type, source book id and the cached navigation index.
   */
  private final BookHolder m_holder;
  /**
   * List chapter types found web-exportable in the constructor; appendLists reads only the tables
   * and codes types from it.
   */
  private final Set<ChapterType> m_listTypes = new HashSet<ChapterType>();


  /**
   * Creates a new navigation builder for the given book holder.
   *
   * @param a_holder the book holder containing navigation and chapter data
   */
  public ChapterNavigationBuilder(BookHolder a_holder) {
    m_holder = a_holder;

    // For exports that are not HTML-based the set stays empty, so no tables or codes are ever
    // added to navigation.
    if(m_holder.getExportType().isHtmlBased()) {
      ModelQueries.forEach(Chapter.class, p_condition -> {
        p_condition.addEqual("R_BOOK_ID", a_holder.getSourceId());
        p_condition.addInValues("R_TYPE", ChapterType.LIST_OF_FIGURES, ChapterType.LIST_OF_TABLES, ChapterType.LIST_OF_CODES);
      }, p_chapter -> {
        // A list chapter counts only when it is exportable to web; otherwise its list type is
        // left out and the matching entries are dropped from navigation.
        if(p_chapter.isWebExportable()) {
          m_listTypes.add(p_chapter.getType());
        }
      });
    }
  }


  /**
   * Builds and returns the complete navigation structure as a JSON array.
   */
  public final JsonArray buildNavigation() {
    // The index comes from a shared cache keyed by the holder, so this builder does not rebuild
    // it.
    NavigationIndex l_navigation = NavigatorCache.INSTANCE.navigatorForHolder(m_holder);
    JsonArray la_target = new JsonArray();
    appendHeadings(la_target, l_navigation.getRoot());
    return la_target;
  }

  /**
   * Emits one flat entry per child of a_parent into a_result; a_parent's own trim prefix is worked
   * out once and applied to every child name.
   */
  private void appendHeadings(final JsonArray a_result, final JsonObject a_parent) {
    String l_parentPrefix = findParentPrefix(a_parent);

    // Entries without chapter children fall back to their headings, so a parent with an empty
    // chapters array is still walked.
    JsonArray l_chapters = a_parent.getArray("chapters");
    if(l_chapters == null || l_chapters.isEmpty()) {
      l_chapters = a_parent.getArray("headings");
    }
    if(l_chapters == null) {
      return;
    }

    l_chapters.forEachObject(p_object -> {
      String l_type = p_object.getString("type");

      JsonObject lp_addObject = new JsonObject();
      lp_addObject.putString("id", p_object.getString("contextId"));
      lp_addObject.putString("type", l_type);
      lp_addObject.putString("name", textOf(p_object, TextMode.PLAIN, l_parentPrefix));
      a_result.addValue(lp_addObject);

      // Only chapter entries carry subject, color, icon, labels and external link; plain headings
      // get id, type and name only.
      if(p_object.isTrue("isChapter")) {
        lp_addObject.putString("subject", p_object.getString("subject"));
        lp_addObject.putString("color", p_object.getString("color"));
        lp_addObject.putString("icon", p_object.getString("icon"));
        LabelManager.putLabelsForId(lp_addObject, p_object.getString("originalId"), true);
        lp_addObject.putString("externalUrl", p_object.getString("externalUrl"));
      }

      // Parts recurse through appendHeadings so their chapters keep the full chapter fields; the
      // lists are attached to the part entry itself from inside the array callback.
      if("PART".equals(l_type)) {
        //parts nest their chapters and carry the lists
        lp_addObject.putArray("chapters", lp_chapterArray -> {
          appendHeadings(lp_chapterArray, p_object);
          appendLists(lp_addObject, p_object);
        });
      } else {
        //other entries nest their sub-headings and carry the lists
        appendSubHeadings(lp_addObject, p_object, 1);
        appendLists(lp_addObject, p_object);
      }
    });
  }

  /**
   * Builds the nested headings array under a_target, recursing once per heading level with
   * Markdown names rather than the plain text used at chapter level.
   */
  private void appendSubHeadings(final JsonObject a_target, JsonObject a_parent, final int a_nestingLevel) {
    String l_parentPrefix = findParentPrefix(a_parent);

    JsonArray l_headings = a_parent.getArray("headings");
    if(l_headings == null) {
      return;
    }

    //add all types from heading as nav-entries, except images, tables and codes
    List<JsonObject> l_headingList = new ArrayList<JsonObject>();
    // Figures, tables and codes are left out here because appendLists emits them as separate
    // arrays.
    l_headings.forEachObject(p_object -> {
      String l_type = p_object.getString("type");
      if(!"image".equals(l_type) && !"table".equals(l_type) && !"code".equals(l_type)) {
        l_headingList.add(p_object);
      }
    });
    // No headings key is written when every heading was filtered out, so consumers see no empty
    // array.
    if(l_headingList.isEmpty()) {
      return;
    }

    a_target.putArray("headings", p_headingArray -> {
      l_headingList.forEach(p_headingObject -> {
        p_headingArray.addObject(p_object -> {
          p_object.putString("id", p_headingObject.getString("contextId"));
          p_object.putString("type", p_headingObject.getString("type"));
          p_object.putString("name", textOf(p_headingObject, TextMode.MD, l_parentPrefix));
          appendSubHeadings(p_object, p_headingObject, a_nestingLevel + 1);
        });
      });

    });

  }

  /**
   * Figures are added whenever the index entry has images; tables and codes need both the entry
   * key and a matching web-exportable list chapter.
   */
  private void appendLists(final JsonObject a_target, JsonObject a_parent) {
    //add images if present
    if(a_parent.hasKey("images")) {
      a_target.putArray("figures", p_target -> {
        a_parent.forEachObject("images", p_entity -> {
          p_target.addObject(po_imageObject -> {
            po_imageObject.putString("id", p_entity.getString("contextId"));
            // elementId keeps the element's own id while id holds its context id.
            po_imageObject.putString("elementId", p_entity.getString("id"));
            po_imageObject.putString("name", markdownText(p_entity));
            po_imageObject.putString("src", p_entity.getString("src"));
          });
        });
      });
    }
    //add tables if present and the book has a list of tables
    if(m_listTypes.contains(ChapterType.LIST_OF_TABLES) && a_parent.hasKey("tables")) {
      a_target.putArray("tables", p_target -> {
        a_parent.forEachObject("tables", p_entity -> {
          p_target.addObject(po_imageObject -> {
            po_imageObject.putString("id", p_entity.getString("contextId"));
            po_imageObject.putString("elementId", p_entity.getString("id"));
            po_imageObject.putString("name", markdownText(p_entity));
          });
        });
      });
    }
    //add codes if present and the book has a list of codes
    if(m_listTypes.contains(ChapterType.LIST_OF_CODES) && a_parent.hasKey("codes")) {
      a_target.putArray("codes", p_target -> {
        a_parent.forEachObject("codes", p_entity -> {
          p_target.addObject(po_imageObject -> {
            po_imageObject.putString("id", p_entity.getString("contextId"));
            po_imageObject.putString("elementId", p_entity.getString("id"));
            po_imageObject.putString("name", markdownText(p_entity));
          });
        });
      });
    }
  }


  /**
   * Returns the text to strip from children's names, or null when the entry is not flagged for
   * trimming or no usable prefix exists.
   */
  private String findParentPrefix(final JsonObject a_object) {
    if(!a_object.isTrue("trimParentPrefix")) {
      return null;
    }

    String l_parentPrefix = TextMode.PLAIN.get(a_object.getString("content"));
    if(l_parentPrefix == null || l_parentPrefix.isEmpty()) {
      return null;
    }

    // Children are taken in the same order as in appendHeadings: chapters first, headings when
    // chapters are absent or empty.
    JsonArray l_chapters = a_object.getArray("chapters");
    if(l_chapters == null || l_chapters.isEmpty()) {
      l_chapters = a_object.getArray("headings");
    }
    if(l_chapters == null || l_chapters.isEmpty()) {
      return null;
    }

    // The shared prefix must also start the parent's own text: parent "Setup guide" with children
    // "Setup a" and "Setup b" gives prefix "Setup ", so the children show as "a" and "b".
    String l_commonPrefix = commonPrefix(l_chapters);
    if(l_commonPrefix != null && l_parentPrefix.startsWith(l_commonPrefix)) {
      return l_commonPrefix;
    }

    return null;
  }

  /**
   * Callers pass only non-empty arrays, since the first text is read unchecked.
   */
  private static String commonPrefix(final JsonArray a_children) {
    List<String> l_texts = new ArrayList<String>();
    a_children.forEachObject(po_object -> {
      String l_text = TextMode.PLAIN.get(po_object.getString("content"));
      if(l_text != null) {
        l_texts.add(TextMode.PLAIN.get(po_object.getString("content")));
      }
    });
    // A child without content makes the counts differ, so no prefix is trimmed at all.
    if(l_texts.size() != a_children.size()) {
      return null;
    }

    // The first text is shortened one character at a time until every later text starts with it;
    // "Intro 1" and "Intro 2" shrink to "Intro ", and one child alone yields its whole text.
    String l_prefix = l_texts.get(0);
    for(int i = 1; i < l_texts.size(); i++) {
      while(l_texts.get(i).indexOf(l_prefix) != 0) {
        l_prefix = l_prefix.substring(0, l_prefix.length() - 1);
        // Reaching the empty string means the children share nothing, reported as null.
        if(l_prefix.isEmpty()) {
          return null;
        }
      }
    }

    return l_prefix;
  }

  private String markdownText(JsonObject a_object) {
    return textOf(a_object, TextMode.MD, null);
  }

  /**
   * Converts content with the given mode, strips the prefix and trims what remains, then prepends
   * any numbering.
   */
  private static String textOf(JsonObject a_object, final TextMode a_mode, final String a_parentPrefix) {
    String l_text = a_mode.get(a_object.getString("content"));

    if(a_parentPrefix != null && l_text != null && l_text.startsWith(a_parentPrefix)) {
      l_text = l_text.substring(a_parentPrefix.length()).trim();
    }

    String l_numbering = a_object.getString("numbering");
    if(l_numbering != null) {
      // Numbering is joined directly with no separator, and yields the string "null" before it
      // when the content is missing.
      l_text = l_numbering + l_text;
    }
    return l_text;
  }

}
