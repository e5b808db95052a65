/*
 * Manages publication of blog, static, video and mandalart books, libraries and channels, and on
 * save also web pages. load and save resolve the id by trying a book, then a library, then a
 * channel (save then falls back to a web page), and apply that kind's rule: an owning writer for
 * books, an editor for libraries, the owner for channels, an editor with page access for web
 * pages. load returns the current publication for the form; save validates the link and replaces
 * the id's publications with one new public entry, or only deletes them when not public.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.LinkValidator;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.PublishingType;
import com.zensario.book.page.WebPage;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Channel;
import com.zensario.util.AppUtils;

import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class PublishingManagerController extends BaseController
{
  private static final Logger logger = Logger.getLogger(
      PublishingManagerController.class.getName());

  @AccessControl2(roles = {Role.WRITER, Role.EDITOR})
  public ViewResult load(User user, String id)
  {
    Book book;
    Library library;
    Channel channel;

    Model model = null;

    PublishingType type = null;

    if((book = BookUtils.findBookById(id)) != null)
    {
      // Books of any other kind are rejected with 400.
      if(!book.isBlog() && !book.isStatic() && !book.isVideo() &&
        !book.isMandalart())
      {
        throw ErrorType.ERROR_400.newException();
      }

      if(!(book.isOwner(user) && user.isWriter()))
      {
        throw ErrorType.ERROR_401.newException();
      }

      // The publishing type is the book type's name; valueOf throws if no PublishingType has that
      // name.
      type = PublishingType.valueOf(book.getType().toString());

      if(book.isBlog())
      {
        Condition cond = new Condition();

        cond.addEqual("R_BOOK_ID", book.getId());

        cond.addEqual("R_TYPE", PublishingType.BLOG);

        List<Publishing> blogs;

        // The first blog publication found, or null when the book has none.
        model = !(blogs = ModelQueries.findAll(Publishing.class, cond)).isEmpty() ?
            blogs.get(0) : null;
      }
      else if(book.isStatic())
      {
        model = PublishingLookup.findStaticByBook(book);
      }
      else if(book.isVideo())
      {
        model = PublishingLookup.findVideoByBook(book);
      }
      else if(book.isMandalart())
      {
        model = PublishingLookup.findMandalartByBook(book);
      }
    }
    else if((library = Library.findById(id)) != null)
    {
      // Libraries and channels look up their publication by passing their own id where a book id
      // is expected.
      if(!user.isEditor()) throw ErrorType.ERROR_401.newException();

      type = PublishingType.LIBRARY;

      model = PublishingLookup.findPublicOrAlwaysPresentByBookId(id);
    }
    else if((channel = Channel.findById(id)) != null)
    {
      if(!channel.isOwner(user))
      {
        throw ErrorType.ERROR_401.newException();
      }

      type = PublishingType.SUPPORT;

      model = PublishingLookup.findPublicOrAlwaysPresentByBookId(id);
    }

    // If the id matches no book, library or channel, type and model stay null and the form is
    // still returned.
    JsonObject data = new JsonObject();

    data.putString("baseLink", AppUtils.getPublishingUrlFor(type));

    data.putString("id", id);
    data.putEnum("type", type);

    data.putBoolean("disablePublishing", Preference.DISABLE_PUBLISHING.getBoolean());

    if(model != null) data.putValue("publishing", model.toJson(JsonMode.SIMPLE));

    return new ViewResult("PublishingManagerForm", data);
  }

  @AccessControl2(roles = {Role.WRITER, Role.EDITOR})
  @Transactional
  public JsonObject save(User user, JsonObject param)
  {
    String id = param.getString("id");
    // The type comes from the request, not from the resolved object; an unknown name throws.
    PublishingType type = PublishingType.valueOf(param.getString("type"));

    String name;

    Book book;
    Library library;
    Channel channel;

    if((book = BookUtils.findBookById(id)) != null)
    {
      if(!book.isBlog() && !book.isStatic() && !book.isVideo() &&
          !book.isMandalart())
      {
        throw ErrorType.ERROR_400.newException();
      }

      if(!(book.isOwner(user) && user.isWriter()))
      {
        throw ErrorType.ERROR_401.newException();
      }

      name = book.getTitle();
    }
    else if((library = Library.findById(id)) != null)
    {
      if(!user.isEditor()) throw ErrorType.ERROR_401.newException();

      name = library.getName();
    }
    else if((channel = Channel.findById(id)) != null)
    {
      if(!channel.isOwner(user))
      {
        throw ErrorType.ERROR_401.newException();
      }

      name = channel.getName();
    }
    else
    {
      // An id matching none of the other three is treated as a web page; a missing page gives 404.
      WebPage webPage = WebPage.findById(id);

      if(webPage == null)
      {
        throw ErrorType.ERROR_404.newException();
      }

      if(!(user.isEditor() && webPage.canAccess(user)))
      {
        throw ErrorType.ERROR_401.newException();
      }

      name = webPage.getName();
    }

    if(param.isTrue("isPublic"))
    {
      String link;

      // A public request needs a non-blank link; problems are returned as error JSON rather than
      // thrown.
      if(StringUtils.isBlank(link = param.getString("link")))
      {
        return errorJson("message.invalid_document_link");
      }

      String msg = new LinkValidator().validate(link, id);

      // Only the validator result "ok" proceeds; any other result is a message key, translated
      // into the error. Existing publications for the id are deleted before the new one is saved.
      if("ok".equals(msg))
      {
        PublishingLookup.deleteByBookId(id);

        Publishing p = new Publishing();

        p.setBookId(id);

        p.setType(type);

        p.setPublicAccessible(true);
        p.setLink(link);

        p.save();
      }
      else
      {
        return errorJson(I18n.translate(msg));
      }
    }
    else
    {
      PublishingLookup.deleteByBookId(id);
    }

    // Only a book gets its cached state invalidated.
    if(book != null)
    {
      BookUtils.invalidateBook(book.getId());
    }

    logger.info(String.format("%s{%s/%s}_publishing%s_updated_by_%s",
        type, id, name, param.render(), user));

    // A null result means success; failures return the errorJson output instead.
    return null;
  }
}
