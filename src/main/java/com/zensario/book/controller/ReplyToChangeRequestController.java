package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.task.domain.Todo;
import com.zensario.task.domain.TodoType;
import com.zensario.util.AppUtils;

import org.apache.commons.lang3.StringUtils;

public class ReplyToChangeRequestController extends BaseController
{
  public JsonObject get(User currentUser, Todo change)
  {
    if(change.getType() != TodoType.CHANGE_REQUEST) throw ErrorType.ERROR_400.newException();

    Book doc = change.getBook();

    // With no linked book, only the creator gets past this check.
    if(!change.isCreator(currentUser) && (doc == null || !doc.canAccess(currentUser)))
    {
      throw ErrorType.ERROR_401.newException();
    }

    Model user = StringUtils.isBlank(change.getCreator()) ? null : Users.findUser(change.getCreator());

    JsonObject data = new JsonObject();

    // A blank or unknown creator yields an empty object with no replies at all.
    if(user != null)
    {
      data.putValue("requester", user.toJson(JsonMode.SIMPLE));

      data.putArray("replies",
          array -> change.getReplies().forEach(r ->
      {
        // The display name is resolved from the stored userid and written onto the reply object
        // under creator before it joins the array.
        r.putString("creator", Users.getDisplayName(r.getString("userid")));

        array.addValue(r);
      }));
    }

    return data;
  }

  @Transactional
  public void send(User currentUser, Todo req, JsonObject param)
  {
    if(req.getType() != TodoType.CHANGE_REQUEST) throw ErrorType.ERROR_400.newException();

    Book doc = req.getBook();

    if(!req.isCreator(currentUser) && (doc == null || !doc.canAccess(currentUser)))
    {
      throw ErrorType.ERROR_401.newException();
    }

    String replyId = AppUtils.generateRandomHex();

    JsonObject reply = new JsonObject();

    reply.putString("id", replyId);

    reply.putString("content", param.getString("content"));

    reply.putString("userid", currentUser().getUserid());

    // Stored as epoch milliseconds.
    reply.putLong("time", AppUtils.currentTimestamp().getTime());

    req.addReply(reply);

    req.save();

    req.setAttribute("_EVENT_REPLY_ID_", replyId);

    EventRegistry.dispatch(req, EventType.REPLY_TO_CHANGE_REQUEST);
  }
}
