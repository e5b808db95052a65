/*
 * Returns autocomplete terms for the chapter named by path segment 2. AutocompleteTerms builds
 * them and they are written as JSON, for book owners and collaborators editing that chapter.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.AutocompleteTerms;
import com.zensario.book.domain.Chapter;
import com.zensario.editor.controller.EditorAccessHandler;

public class SuggestionController extends BaseController {

   @AccessControl2(roles = Role.WRITER, handler = EditorAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
   @Transactional
   public void get() {
      Chapter chapter = Chapter.findById(pathSegment(2));
      AutocompleteTerms terms = new AutocompleteTerms(chapter);
      writeJson(terms.buildTerms());
   }
}
