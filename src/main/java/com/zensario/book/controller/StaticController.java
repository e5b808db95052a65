/*
 * Serves a book's static files over HTTP and lets owners manage them. load resolves the request
 * path under the StaticFileManager root directory. It then redirects to a public publishing link,
 * renders a library page, serves an index file, streams a file, or redirects into a directory. The
 * other endpoints build a StaticFileManager for the book and hand listing, upload, directory
 * creation, rename, move and clearing to it.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.archive.ZipExtractor;
import com.zensario.base.web.MimeTypes;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.ApiRequest;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.Publishing;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.book.domain.StaticFileManager;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.library.StaticLibraryPage;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

import org.apache.commons.lang3.StringUtils;

public class StaticController extends BaseController {

   @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
   @SneakyThrows
   public void load() {
      Book book = BookUtils.findBookById(pathSegment(2));
      if (book == null) {
         throw ErrorType.ERROR_404.newException();
      }
      String uri = request.getServletPath();

      // Normal requests for a book with a publicly accessible static publishing are redirected to
      // the same path under the publishing link; ApiRequest instances skip this and are served
      // here.
      if ((request instanceof ApiRequest) == false) {
         Publishing publishing = PublishingLookup.findStaticByBook(book);
         if (publishing != null && publishing.isPublicAccessible()) {
            uri = uri.replaceFirst("r/static/load/" + book.getId(), publishing.getLink());
            redirect(uri);
            return;
         }
      }

      // A Publishing model already in the request context lets the request through even if the
      // user cannot access the book. Otherwise, lack of access answers 404.
      Publishing publishing = RequestContext.getModel(Publishing.class);

      User user = currentUser();
      if (publishing == null && book.canAccess(user) == false) {
         throw ErrorType.ERROR_404.newException();
      }

      // With no file segment, a library found for the book, refreshed and given the "_l"
      // parameter, is rendered as a page instead of a file.
      if (StringUtils.isBlank(pathSegment(3))) {
         Library library = Library.findByBookAndRefresh(book, true, stringParameter("_l"));
         if (library != null) {
            WebUtils.writePage(response, new StaticLibraryPage(book, library, ExportType.WEB).buildPage());
            return;
         }
      }

      final StaticFileManager fileManager = new StaticFileManager(book);
      final File rootDir = fileManager.getRootDirectory();

      // A "/_library" marker is noted and removed from the path. When it was present, a directory
      // is served through its index file even without a trailing slash.
      boolean staticIncluded = uri.contains("/_library");
      uri = uri.replace("/_library", "");

      // Removing the "/r/static/load/{bookId}" prefix leaves the file path, so
      // "/r/static/load/b1/img/a%20b.png" gives "/img/a b.png". Paths containing "+" are not
      // URL-decoded, so the "+" stays literal instead of becoming a space.
      String file = uri.replaceAll("/r/static/load/" + book.getId(), "");
      if (file.contains("+") == false) {
         file = URLDecoder.decode(file, "UTF-8");
      }
      File resource = new File(rootDir, AppUtils.sanitizePath(file));
      // A directory requested without a trailing slash is redirected to the same path plus "/",
      // using the raw servlet path for API requests.
      if (resource.isDirectory()) {
         if (staticIncluded == true || uri.endsWith("/")) {
            resource = StaticFileManager.findIndexFile(resource);
         } else {
            String redirectPath = request instanceof ApiRequest ? ((ApiRequest) request).getRawServletPath() : request.getServletPath();
            redirect(redirectPath + "/");
            return;
         }
      }

      if (resource != null && resource.isDirectory() == false) {
         // Requests with a Range header go through sendFileDirect; others get a MimeTypes content
         // type and are streamed.
         String range = request.getHeader("Range");
         if (StringUtils.isNotBlank(range)) {
            sendFileDirect(resource);
         } else {
            response.setContentType(MimeTypes.getContentType(resource));
            streamFile(resource);
         }
      } else if (resource == null) {
         throw ErrorType.ERROR_404.newException();
      } else {
         // When findIndexFile returns a directory, the reply redirects to the first entry
         // listFiles gives, in no guaranteed order, with its name URL-encoded; an empty directory
         // gives 404.
         File[] childList = resource.listFiles();
         if (childList != null && childList.length > 0) {
            if (uri.endsWith("/") == false) {
               uri += "/";
            }
            redirect(uri + URLEncoder.encode(childList[0].getName(), "UTF-8"));
         } else {
            throw ErrorType.ERROR_404.newException();
         }
      }
   }

   @AccessControl2(roles = {Role.WRITER, Role.READER}, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
   public JsonArray getDirectories(String bookId) {
      Book book = BookUtils.findBookById(bookId);
      StaticFileManager fileManager = new StaticFileManager(book);
      return fileManager.listFileTree();
   }

   @AccessControl2(roles = {Role.WRITER, Role.READER}, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
   public JsonArray getFiles(Book book, JsonObject param) {
      StaticFileManager fileManager = new StaticFileManager(book);
      return fileManager.listDirectory(param.getString("path"));
   }

   @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
   public void upload(Book book, HttpServletRequest uploadRequest) {
      StaticFileManager fileManager = new StaticFileManager(book);
      fileManager.upload(uploadRequest);
   }

   @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
   public JsonObject makeDirectory(Book book, JsonObject param) {
      StaticFileManager fileManager = new StaticFileManager(book);
      return fileManager.createDirectory(param.getString("path"), param.getString("name"));
   }

   @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
   public JsonObject rename(Book book, JsonObject param) {
      StaticFileManager fileManager = new StaticFileManager(book);
      return fileManager.rename(param.getString("path"), param.getString("name"));
   }

   @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
   public void unzip(String bookId, JsonObject param) {
      StaticFileManager fileManager = new StaticFileManager(BookUtils.findBookById(bookId));
      String filePath = param.getString("path");
      File file = fileManager.getFile(filePath);
      // Only an existing file whose name ends in ".zip" is extracted; anything else is ignored
      // without error.
      if (file.exists() && file.getName().endsWith(".zip")) {
         new ZipExtractor().extract(file);
      }
   }

   @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
   public JsonObject move(Book book, JsonObject param) {
      StaticFileManager fileManager = new StaticFileManager(book);
      return fileManager.moveToDirectory(param.getString("file"), param.getString("directory"));
   }

   @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
   public void remove(Book book, JsonObject param) {
      String filePath = param.getString("path");
      StaticFileManager fileManager = new StaticFileManager(book);

      File file = fileManager.getFile(filePath);
      if (file.exists()) {
         // A directory with children is refused; files and empty directories are deleted.
         if (file.isFile() == false && FileOps.hasChildFiles(file)) {
            throw ErrorType.ONLY_EMPTY_DIRECTORY_CAN_BE_REMOVED.newException();
         }
         // The delete target is rebuilt from the raw path with commas and every ".." removed, so
         // "a/../b,c.txt" becomes "a//bc.txt" under the root.
         filePath = filePath.replace(",", "").replaceAll(Pattern.quote(".."), "");
         FileOps.deleteFile(new File(fileManager.getRootDirectory(), filePath));
      }
   }

   @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = AccessControlType.BOOK_OWNER)
   public void removeAllFiles(Book book) {
      StaticFileManager fileManager = new StaticFileManager(book);
      fileManager.clearDirectory();
   }
}
