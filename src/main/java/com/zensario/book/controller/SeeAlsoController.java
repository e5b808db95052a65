/*
 * Manages the "see also" entries of a chapter: book references, named groups and web links, stored
 * as SeeAlso rows keyed by R_CHAPTER_ID, nested through R_PARENT_ID and ordered by R_SORT. get
 * turns the flat rows into a tree, and label builds a BookTree. The write methods run in a
 * transaction, and the three add methods invalidate the owning book through refreshBook. Changes
 * to existing entries go through checkEdit, which requires the current user to be able to edit the
 * entry's book.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.SeeAlso;
import com.zensario.book.domain.SeeAlsoType;
import com.zensario.book.html.BookTree;
import com.zensario.editor.controller.EditorAccessHandler;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

public class SeeAlsoController extends BaseController {

   @AccessControl2(roles = Role.WRITER)
   public ViewResult load(String bookId) {
      JsonObject json = new JsonObject();
      json.putString("id", bookId);
      return new ViewResult("SeeAlso", json);
   }

   @AccessControl2(allowAnonymous = true)
   public JsonArray label(String chapterId) {
      BookTree labels = new BookTree(chapterId);
      return labels.buildTree();
   }

   /**
    * Builds the tree in two passes. First every entry of the chapter is collected by id, and the
    * LinkedHashMap keeps query order. Then each entry with a parentId is appended to its parent's
    * "children" array, and the rest become roots. Children are appended to objects already in the
    * map, so any depth works even when a child comes before its parent. An entry whose parentId
    * names no entry of this chapter is dropped.
    */
   public JsonArray get(String chapterId) {
      final Map<String, JsonObject> allSeeAlsoMap = new LinkedHashMap<>();
      ModelQueries.forEach(SeeAlso.class, cond -> cond.addEqual("R_CHAPTER_ID", chapterId), p -> {
         JsonObject item = p.toJson(JsonMode.SIMPLE);
         // Entries whose SIMPLE JSON is null are left out, so their children also find no parent
         // and drop out.
         if (item != null) {
            allSeeAlsoMap.put(p.getId(), item);
         }
      });

      JsonArray output = new JsonArray();
      allSeeAlsoMap.values().forEach(p -> {
         String parentId = p.getString("parentId");
         if (StringUtils.isNotBlank(parentId)) {
            JsonObject parent = allSeeAlsoMap.get(parentId);
            if (parent != null) {
               parent.getOrCreateArray("children").addValue(p);
            }
         } else {
            output.addValue(p);
         }
      });
      return output;
   }

   @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
   @Transactional
   public JsonObject add(String chapterId, JsonObject form) {
      String link = form.getString("link");

      // A BOOK entry is added only if this chapter has no entry with the same R_LINK; a duplicate
      // throws ALREADY_ADDED.
      long count = ModelQueries.count(SeeAlso.class, cond -> {
         cond.addEqual("R_CHAPTER_ID", chapterId);
         cond.addEqual("R_LINK", link);
      });
      if (count == 0) {
         SeeAlso p = new SeeAlso();
         p.setType(SeeAlsoType.BOOK);
         p.setAttribute("R_CHAPTER_ID", chapterId);
         p.setLink(link);
         p.save();
         refreshBook(chapterId);
         return p.toJson(JsonMode.SIMPLE);
      }
      throw ErrorType.ALREADY_ADDED.newException();
   }

   @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
   @Transactional
   public JsonObject addGroup(String chapterId, JsonObject form) {
      SeeAlso p = new SeeAlso();
      p.setType(SeeAlsoType.GROUP);
      p.setAttribute("R_CHAPTER_ID", chapterId);
      p.setTitle(form.getString("name"));
      p.save();
      refreshBook(chapterId);
      return p.toJson(JsonMode.SIMPLE);
   }

   @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
   @Transactional
   public JsonObject addLink(String chapterId, JsonObject form) {
      SeeAlso p = new SeeAlso();
      p.setType(SeeAlsoType.WEB);
      p.setAttribute("R_CHAPTER_ID", chapterId);
      p.setTitle(form.getString("name"));
      p.setLink(form.getString("href"));
      p.save();
      refreshBook(chapterId);
      return p.toJson(JsonMode.SIMPLE);
   }

   @AccessControl2(roles = Role.WRITER)
   @Transactional
   public JsonObject update(String seeAlsoId, JsonObject form) {
      SeeAlso p = SeeAlso.findById(seeAlsoId);
      checkEdit(p);
      SeeAlsoType type = p.getType();

      // Only GROUP and WEB entries are changed; a BOOK entry is returned as it is, unsaved.
      if (type == SeeAlsoType.GROUP) {
         p.setTitle(form.getString("name"));
         p.save();
      } else if (type == SeeAlsoType.WEB) {
         p.setTitle(form.getString("name"));
         p.setLink(form.getString("href"));
         p.save();
      }
      return p.toJson(JsonMode.SIMPLE);
   }

   @AccessControl2(roles = Role.WRITER)
   @Transactional
   public void remove(String seeAlsoId) {
      checkEdit(SeeAlso.findById(seeAlsoId));
      ModelQueries.delete(SeeAlso.class, seeAlsoId);
   }

   @Transactional
   public void sort(JsonArray idOrders) {
      sortChildren(null, idOrders);
   }

   /**
    * Each level numbers its items from 1 in array order, so R_SORT restarts under each parent. For
    * [{id:a,children:[{id:c}]},{id:b}], a gets 1 and b gets 2 with no parent, and c gets 1 under
    * a. Unknown ids are skipped without using a number. Each item passes checkEdit before it
    * changes.
    */
   private void sortChildren(SeeAlso parentSeeAlso, JsonArray idOrders) {
      final AtomicInteger sorter = new AtomicInteger();
      idOrders.forEachObject(idOrder -> {
         SeeAlso seeAlso = SeeAlso.findById(idOrder.getString("id"));
         if (seeAlso == null) {
            return;
         }
         checkEdit(seeAlso);
         seeAlso.setAttribute("R_SORT", sorter.incrementAndGet());
         if (parentSeeAlso == null) {
            seeAlso.setAttribute("R_PARENT_ID", null);
         } else {
            seeAlso.setAttribute("R_PARENT_ID", parentSeeAlso.getId());
         }
         seeAlso.save();
         JsonArray children = idOrder.getArray("children");
         if (children != null && children.isEmpty() == false) {
            sortChildren(seeAlso, children);
         }
      });
   }

   /**
    * A null entry passes silently. Otherwise the entry's stored chapter id is used to find the
    * book, and a missing book or one the user cannot edit throws ERROR_401.
    */
   private void checkEdit(SeeAlso p) {
      if (p == null) {
         return;
      }
      Book book = BookUtils.findBookByIdOrChapterId(p.getStringAttribute("R_CHAPTER_ID"));
      if (book == null || !book.canEdit(currentUser())) {
         throw ErrorType.ERROR_401.newException();
      }
   }

   /**
    * The value is tried as a chapter id first; if no chapter matches, it is passed to
    * invalidateBook as a book id.
    */
   private static void refreshBook(String chapterId) {
      Chapter chapter = Chapter.findById(chapterId);
      if (chapter != null) {
         BookUtils.invalidateBook(chapter.getBookId());
      } else {
         BookUtils.invalidateBook(chapterId);
      }
   }
}
