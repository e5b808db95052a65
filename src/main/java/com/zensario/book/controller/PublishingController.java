/*
 * Manages how a book is published: listing its public time tags, loading the publishing form,
 * replacing the current publication, validating links, describing a web page's publication and
 * unpublishing. update first retires the book's current public or always-present publication (a
 * time tag is hidden, any other type deleted), then, when tag publishing is off, clears other
 * entries of the book that use the same link, and finally publishes either a chosen time tag or a
 * new always-present entry before invalidating the book. unpublish deletes the non-tag
 * publications and hides the tags.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.license.MethodDescription;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.LinkValidator;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.PublishingType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.util.AppUtils;

import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class PublishingController extends BaseController
{
  private static final Logger logger = Logger.getLogger(
      PublishingController.class.getName());

  @AccessControl2(roles = {Role.WRITER, Role.READER},
      handler = BookAccessHandler.class,
      accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR,
          AccessControlType.BOOK_REVIEWER})
  public JsonArray find(Book doc)
  {
    // Only the book's time tags that are public are returned.
    return ModelQueries.toJsonArray(Publishing.class, p -> {
      p.addEqual("R_BOOK_ID", doc.getId());
      p.addEqual("R_IS_PUBLIC", true);
      p.addEqual("R_TYPE", PublishingType.TIME_TAG);
    });
  }

  @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class,
      accessTypes = AccessControlType.BOOK_OWNER)
  @MethodDescription(description = "book")
  public ViewResult load(Book doc)
  {
    JsonObject data = new JsonObject();

    data.putValue("book", doc.toJson(JsonMode.SIMPLE));

    data.putBoolean("disableFileExport", Preference.DISABLE_FILE_EXPORT.getBoolean());
    data.putBoolean("disablePublishing", Preference.DISABLE_PUBLISHING.getBoolean());
    data.putBoolean("supportTagPublishing", Preference.SUPPORT_TAG_PUBLISHING.getBoolean());
    data.putString("baseLink", AppUtils.getPublishingUrl());

    Model p;

    // The current public or always-present publication, if any, fills the form.
    if((p = PublishingLookup.findPublicOrAlwaysPresentByBookId(doc.getId())) != null)
    {
      data.putValue("publishing", p.toJson(JsonMode.FORM));
    }

    // Each load sends a fresh random hex value and the current time.
    data.putString("uuid", AppUtils.generateRandomHex());
    data.putLong("time", System.currentTimeMillis());

    // All time tags of the book, newest tag time first, feed the tag dropdown.
    data.putValue("tags", ModelQueries.toJsonArray(Publishing.class,
        cond -> {cond.addEqual("R_BOOK_ID", doc);
          cond.addEqual("R_TYPE", PublishingType.TIME_TAG);},
        OrderBy.desc("R_TIME_TAG"), JsonMode.DROPDOWN));

    return new ViewResult("PublishingForm", data);
  }

  @Transactional
  public void update(User user, Book doc, JsonObject param)
  {
    // This method has no access annotation, so ownership is checked here.
    if(!doc.isOwner(user))
    {
      throw ErrorType.ERROR_401.newException();
    }

    Publishing p;

    if((p = PublishingLookup.findPublicOrAlwaysPresentByBookId(doc.getId())) != null)
    {
      // A time tag is kept but hidden, and loses its link only when tag publishing is off; any
      // other type is evicted from the lookup cache before it is deleted.
      if(p.isTimeTag())
      {
        p.setPublicAccessible(false);

        if(!Preference.SUPPORT_TAG_PUBLISHING.getBoolean())
        {
          p.setLink(null);
        }

        p.save();
      }
      else
      {
        PublishingLookup.evictCache(p);

        p.delete();
      }
    }

    PublishingType type;

    // A non-public request always becomes ALWAYS_PRESENT; a public one parses "type" with valueOf,
    // which throws for a missing or unknown name.
    type = !param.isTrue("isPublic") ?
        PublishingType.ALWAYS_PRESENT :
            PublishingType.valueOf(param.getString("type"));

    // The "default" link type uses the book id as the link.
    String link = "default".equals(param.getString("linkType")) ?
        doc.getId() :
          param.getString("link");

    // Without tag publishing, other entries of this book with the same link lose it, so the link
    // ends up on the entry created below.
    if(!Preference.SUPPORT_TAG_PUBLISHING.getBoolean())
    {
      final String linkCopy = link;

      Condition cond = new Condition();

      cond.addEqual("R_BOOK_ID", doc.getId());
      cond.addEqual("R_LINK", linkCopy);

      ModelQueries.findAll(Publishing.class, cond).forEach(t ->
        {t.setLink(null); t.save();});
    }

    if(type == PublishingType.TIME_TAG)
    {
      p = PublishingLookup.findById(param.getString("tag"));

      // The tag must exist and belong to this book.
      if(p == null || !doc.getId().equals(p.getBookId()))
      {
        throw ErrorType.ERROR_401.newException();
      }

      p.setPublicAccessible(true);

      p.setLink(link);

      p.save();
    }
    else if(type == PublishingType.ALWAYS_PRESENT && StringUtils.isNotBlank(link))
    {
      // A new always-present entry is made only with a non-blank link; its public flag copies
      // "isPublic", so it is true only when the caller chose ALWAYS_PRESENT explicitly.
      p = new Publishing();

      p.setBook(doc);
      p.setType(PublishingType.ALWAYS_PRESENT);
      p.setPublicAccessible(param.isTrue("isPublic"));
      p.setLink(link);

      p.save();
    }

    BookUtils.invalidateBook(doc.getId());

    logger.info(String.format("%s{%s}_publishing%s_updated_by_%s",
        type, doc, param.render(), user));
  }

  @AccessControl2(roles = Role.WRITER)
  public JsonObject checkLink(JsonObject param)
  {
    // The validator sees the link with the publishing prefix prepended, along with the "id"
    // parameter.
    final String link = AppUtils.getPublishingPrefix() + param.getString("link");

    return JsonConverter.buildObject(d -> d.putString("msg",
        new LinkValidator().validate(link, param.getString("id"))));
  }

  /**
   * Only the first publication found for the web page is returned; "publishing" is absent when
   * there is none.
   */
  public JsonObject getWithTarget(String webPageId)
  {
    JsonObject data = new JsonObject();

    data.putString("baseLink", AppUtils.getPublishingUrlFor(PublishingType.WEB_PAGE));

    List<Publishing> result;

    if(!(result = PublishingLookup.findByWebPageId(webPageId)).isEmpty())
    {
      data.putValue("publishing", result.get(0).toJson(JsonMode.SIMPLE));
    }

    data.putBoolean("disablePublishing", Preference.DISABLE_PUBLISHING.getBoolean());

    return data;
  }

  @AccessControl2(roles = Role.WRITER, method = HttpMethod.POST, handler = BookAccessHandler.class,
      accessTypes = AccessControlType.BOOK_OWNER)
  @Transactional
  public void unpublish(Book doc)
  {
    // Everything except time tags is deleted
    ModelQueries.delete(Publishing.class, p ->
    {
      p.addEqual("R_BOOK_ID", doc.getId());

      p.addNotEqual("R_TYPE", PublishingType.TIME_TAG);
    });

    // Time tags are kept but no longer published
    ModelQueries.forEach(Publishing.class, p -> {
      p.addEqual("R_BOOK_ID", doc.getId());
      p.addEqual("R_TYPE", PublishingType.TIME_TAG);},
      t ->
    {
      // Only tags that are public or still carry a link are changed and saved; the rest are not
      // written.
      if(t.isPublicAccessible() || StringUtils.isNotBlank(t.getLink()))
      {
        t.setLink(null);
        t.setPublicAccessible(false);

        t.save();
      }
    });
  }
}
