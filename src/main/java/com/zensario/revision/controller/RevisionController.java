/*
 * Renders HTML revision pages by building a RevisionPage and writing it to the response. load
 * accepts either a chapter id or a book id and shows the edit history. diff, diffBook and
 * chapterView compare or view content at given points. These three admit anonymous callers only
 * when revision access is enabled app-wide, and signed-in callers only when book.canAccess passes.
 * Each of them uses a different RevisionPage constructor.
 */
package com.zensario.revision.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.revision.RevisionPage;
import com.zensario.util.AppUtils;

/**
 * 修訂歷程 Controller
 */
public class RevisionController extends BaseController {
    /**
     * 顯示編輯歷程
     */
    @AccessControl2(roles = {Role.WRITER, Role.READER})
    public void load(User user, String id) {
        Book book;
        Chapter chapter;
        // The id is tried as a chapter first and only then as a book; when it names a book,
        // chapter stays null and RevisionPage gets the whole book with no chapter.
        if ((chapter = Chapter.findById(id)) == null) {
            book = BookUtils.findBookById(id);
        } else {
            book = chapter.getBook();
        }

        if (book == null) {
            throw ErrorType.ERROR_404.newException();
        }

        // 檢查權限
        if (!book.canAccess(user)) {
            throw ErrorType.ERROR_401.newException();
        }

        RevisionPage page = new RevisionPage(book, chapter);
        WebUtils.writePage(response, page.toPage());
    }

    /**
     * 比較兩個時間點之間的差異
     */
    @AccessControl2(allowAnonymous = true)
    public void diff(User user, Chapter chapter, String from, String to) {
        // The owning book is read before the access check because canAccess is decided per book,
        // not per chapter.
        Book book = chapter.getBook();

        if (user == null) {
            if (!AppUtils.isRevisionAccessEnabled()) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            // 檢查權限
            if (!book.canAccess(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        RevisionPage page = new RevisionPage(chapter, from, to);
        WebUtils.writePage(response, page.toPage());
    }

    /**
     * 比較全書之間的差異
     */
    @AccessControl2(allowAnonymous = true)
    public void diffBook(User user, Book book, String from, String to) {
        if (user == null) {
            if (!AppUtils.isRevisionAccessEnabled()) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            if (!book.canAccess(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        RevisionPage page = new RevisionPage(book, from, to);
        WebUtils.writePage(response, page.toPage());
    }

    /**
     * 依截至編輯時間與播布時間來查看章節內容
     */
    @AccessControl2(allowAnonymous = true)
    public void chapterView(User user, Chapter chapter, String to) {
        Book book;

        // A chapter with no book answers 404 before any access check runs.
        if ((book = chapter.getBook()) == null) {
            throw ErrorType.ERROR_404.newException();
        }

        if (user == null) {
            if (!AppUtils.isRevisionAccessEnabled()) {
                throw ErrorType.ERROR_401.newException();
            }
        } else {
            if (!book.canAccess(user)) {
                throw ErrorType.ERROR_401.newException();
            }
        }

        // Only an end point is given, passed in the from position with null as the third argument,
        // to view the chapter as of that point rather than diff two points.
        RevisionPage page = new RevisionPage(chapter, to, null);
        WebUtils.writePage(response, page.toPage());
    }
}
