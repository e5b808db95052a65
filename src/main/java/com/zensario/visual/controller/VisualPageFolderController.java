/*
 * Serves the write actions on visual pages of a book: creating, renaming and deleting folders,
 * reparenting a page within its book, and moving a folder subtree to another book. Every action
 * requires the WRITER role and book ownership, checked through VisualAccessHandler, and runs in a
 * transaction. Each ends by stamping the times of the affected book. Moves between books are
 * handed to VisualPageMover, which checks the target book and relinks the whole subtree.
 */
package com.zensario.visual.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.visual.domain.VisualPage;
import com.zensario.visual.domain.VisualPageType;

public class VisualPageFolderController extends BaseController {

  @AccessControl2(roles = {Role.WRITER}, handler = VisualAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @Transactional
  public JsonObject create(String book, JsonObject data) {
    // A folder is a VisualPage typed GROUP. It gets a title and a book link but no parent
    // attribute, and its JSON is built only after the save.
    var folder = new VisualPage();
    folder.setTitle(data.getString("title"));
    folder.setType(VisualPageType.GROUP);
    folder.setAttribute("R_BOOK_ID", book);
    folder.saveAndStampBook();
    return folder.toJson(JsonMode.SIMPLE);
  }

  @AccessControl2(roles = {Role.WRITER}, handler = VisualAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @Transactional
  public void update(VisualPage folder, JsonObject data) {
    // Only the title changes; the type, book and parent links stay as they are.
    folder.setTitle(data.getString("title"));
    folder.saveAndStampBook();
  }

  @AccessControl2(roles = {Role.WRITER}, handler = VisualAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @Transactional
  public void remove(VisualPage folder) {
    // Only empty folders can be deleted: any page or subfolder whose R_PARENT_ID is this folder
    // blocks removal. The delete also clears the folder's R_VISUAL_PAGE_R rows.
    var children = ModelQueries.count(VisualPage.class, query -> query.addEqual("R_PARENT_ID", folder.getId()));
    if (children > 0) {
      throw ErrorType.FOLDER_HAS_CHILDREN.newException();
    }
    folder.delete();
    ModelQueries.stampTimes(folder.getBook());
  }

  @AccessControl2(roles = {Role.WRITER}, handler = VisualAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @Transactional
  public void move(VisualPage page, JsonObject data) {
    String targetId = data.getString("targetId");
    // A target in another book, or the page itself or one of its descendants, is refused.
    for (var parent = VisualPage.findById(targetId); parent != null; parent = VisualPage.findById(parent.getParentId())) {
      // Walks from the target up through its parents to the root. Example: moving P into its
      // grandchild G visits G, then G's parent C, then P, whose ID matches, so the move is refused
      // instead of forming a cycle.
      if (parent.getId().equals(page.getId()) || !parent.getStringAttribute("R_BOOK_ID").equals(page.getStringAttribute("R_BOOK_ID"))) {
        throw ErrorType.INVALID_PARAMETER.newException();
      }
    }
    // Otherwise the target is stored as given; a null targetId moves the page to the top level.
    page.setAttribute("R_PARENT_ID", targetId);
    page.saveAndStampBook();
  }

  /**
   * Moves a page folder to another book.
   */
  @AccessControl2(roles = {Role.WRITER}, handler = VisualAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
  @Transactional
  public JsonObject moveToOtherDocument(User user, VisualPage page, JsonObject data) {
    // Only folders can change books; a plain page gets INVALID_PARAMETER.
    if (page.isGroup() == false) {
      throw ErrorType.INVALID_PARAMETER.newException();
    }
    // The source book is read before the move, because getBook looks it up through R_BOOK_ID,
    // which moveToBook overwrites.
    var fromBook = page.getBook();
    var toBook = VisualPageMover.findBookForMove(user, data.getString("targetId"));
    VisualPageMover.moveToBook(page, fromBook, toBook);

    // The response carries only the target book's ID.
    var response = new JsonObject();
    response.putString("id", toBook.getId());
    return response;
  }
}
