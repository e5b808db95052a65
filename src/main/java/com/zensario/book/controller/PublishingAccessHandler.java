/*
 * Decides access to a publishing URL by taking the publishing id from the servlet path, loading
 * that publishing, caching its book in the request context and checking the requested access types
 * against that book.
 */
package com.zensario.book.controller;

import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessHandler;
import com.zensario.base.domain.AccessControlType;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Publishing;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;

import javax.servlet.http.HttpServletRequest;

public class PublishingAccessHandler extends AccessHandler
{
  @Override
  public final boolean check(final HttpServletRequest req,
      final AccessControlType...accessTypes)
  {
    String path = req.getServletPath();

    // A path with fewer than five parts after splitting makes the index below throw.
    String[] paths = path.split("/");

    // The publishing id is the fifth segment of the servlet path
    String publishingId = paths[4];

    Publishing publishing = ModelQueries.findById(Publishing.class, publishingId);

    Book b = publishing.getBook();

    RequestContext.cacheModel(b);

    return AccessControlHelper.hasAccess(b, accessTypes);
  }
}
