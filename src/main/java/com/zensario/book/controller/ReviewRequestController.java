/*
 * Creates, reads and updates review requests, which are to-do items of type REVIEW_REQUEST whose
 * "R_SUBJECT" attribute holds a book id. get and update allow the request's creator or anyone who
 * can edit that book, while create and users rely on the book access handler for owners and
 * collaborators. users returns the book's access list from a cached profile, and get embeds that
 * list next to the request.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.app.domain.AccessProfileCache;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.InnerRevisionType;
import com.zensario.task.domain.Status;
import com.zensario.task.domain.Todo;
import com.zensario.task.domain.TodoType;

public class ReviewRequestController extends BaseController
{
  @Transactional
  public JsonObject get(User user, Todo req)
  {
    Book doc = BookUtils.findBookById(req.getStringAttribute("R_SUBJECT"));

    // The book comes from the request's subject; the caller must be the request's creator or able
    // to edit the book.
    if((!req.isCreator(user) && !doc.canEdit(user)))
    {
      throw ErrorType.ERROR_401.newException();
    }

    return JsonConverter.buildObject(data ->
    {
      data.putValue("request", req.toJson(JsonMode.SIMPLE));

      // users is called as a plain method, with the book looked up again from the same subject id.
      data.putValue("users", users(BookUtils.findBookById(
          req.getStringAttribute("R_SUBJECT"))));
    });
  }

  @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class,
      accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  public JsonArray users(Book doc)
  {
    return AccessProfileCache.getInstance().getAccess(doc.getId());
  }

  @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class,
      accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
  public JsonObject create(User user, Book doc, JsonObject param)
  {
    Todo t = new Todo();

    t.setType(TodoType.REVIEW_REQUEST);
    t.setStatus(Status.OPENED);

    t.setAttribute("R_SUBJECT", doc.getId());

    t.setDescription(param.getString("description"));

    // Recipients come from the "users" array parameter.
    t.setUsers(param.getArray("users"));

    // A CREATED revision is recorded before the JSON is built, and the response always carries
    // editable set to true.
    t.addRevision(InnerRevisionType.CREATED);

    JsonObject data = t.toJson(JsonMode.LIST);

    data.putBoolean("editable", true);

    return data;
  }

  @AccessControl2(roles = Role.WRITER)
  public JsonObject update(User user, Todo req, JsonObject param)
  {
    Book doc = BookUtils.findBookById(req.getStringAttribute("R_SUBJECT"));

    if((!req.isCreator(user) && !doc.canEdit(user)))
    {
      throw ErrorType.ERROR_401.newException();
    }

    req.setDescription(param.getString("description"));

    req.setUsers(param.getArray("users"));

    // Each update records an UPDATED revision before the list-mode JSON is returned.
    req.addRevision(InnerRevisionType.UPDATED);

    return req.toJson(JsonMode.LIST);
  }
}
