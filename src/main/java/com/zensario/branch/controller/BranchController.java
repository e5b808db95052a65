/*
 * Web endpoints for book branches: listing a book's branches and pull requests, and viewing,
 * creating, renaming, deleting, diffing and previewing a branch. Read endpoints go through
 * BranchAccessGuard, while update and remove need branch ownership through authorizeBranch. create
 * resolves the chapter from the request, checks that the user can edit its book and hands off to
 * newBranch. newBranch saves a DRAFT branch, copies the chapter into the branch's own book as a
 * hidden BRANCH chapter, and writes a mapping from source to copy.
 */
package com.zensario.branch.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.ChapterJsonBuilder;
import com.zensario.book.imports.BookImporter;
import com.zensario.branch.domain.Branch;
import com.zensario.branch.domain.BranchDiffer;
import com.zensario.branch.domain.BranchHelper;
import com.zensario.branch.domain.BranchService;
import com.zensario.branch.domain.BranchStatus;
import com.zensario.branch.domain.ChapterFileReader;
import com.zensario.branch.domain.ChapterMappingWriter;
import com.zensario.branch.domain.PullRequestService;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ChapterTables;
import com.zensario.model.Model;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BranchController extends BaseController {

    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {
            AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR})
    public ViewResult list(User user, Book book) {
        JsonObject result = new JsonObject();
        result.putValue("book", book.toJson(JsonMode.SIMPLE));

        // When the book's split key is not current, the view returns only the book, a flag and a
        // migration message, and no branches or pull requests are queried.
        if (!ChapterTables.isSplitKeyCurrent(book)) {
            result.putBoolean("tableSplitRequired", true);
            result.putString("message", I18n.translate("label.migrate_document"));
            return new ViewResult("BranchList", result);
        }

        result.putList("branches", BranchService.findBranchesByBook(book), JsonMode.LIST);
        result.putList("pullRequests", PullRequestService.findPullRequests(book), JsonMode.LIST);
        return new ViewResult("BranchList", result);
    }

    @AccessControl2(roles = Role.WRITER)
    public ViewResult view(User user, Branch branch) {
        Branch target = BranchAccessGuard.requireBranchAccess(user, branch);
        Book branchBook = target.getBook();
        RequestContext.cacheModel(branchBook);

        JsonObject result = new JsonObject();
        result.putValue("branch", target.toJson(JsonMode.VIEW));

        Model pullRequest = PullRequestService.findOpenPullRequest(target);
        if (pullRequest != null) {
            result.putValue("pullRequest", pullRequest.toJson(JsonMode.VIEW));
        }
        result.putList("pullRequests", PullRequestService.findBranchPullRequests(target), JsonMode.LIST);

        // Looked up separately through getBookId; when no book is found the book key is left out.
        Model book = BookUtils.findBookById(target.getBookId());
        if (book != null) {
            result.putValue("book", book.toJson(JsonMode.SIMPLE));
        }

        JsonArray chapterList = ChapterJsonBuilder.buildChapterList(branchBook, user);
        JsonObject branchData = new ChapterFileReader().readChapterJson(target);
        // When the branch's chapter JSON exists, the first listed chapter whose id equals
        // branchChapterId gets the source chapter's id and title. The title falls back to the
        // stored sourceTitle when the source chapter no longer resolves.
        if (branchData != null) {
            String branchChapterId = branchData.getString("branchChapterId");
            for (int i = 0; i < chapterList.size(); i++) {
                JsonObject chapter = chapterList.getObjectAt(i);
                if (branchChapterId != null && branchChapterId.equals(chapter.getString("id"))) {
                    String sourceChapterId = branchData.getString("sourceChapterId");
                    Chapter sourceChapter = Chapter.findById(sourceChapterId);
                    chapter.putString("sourceChapterId", sourceChapterId);
                    chapter.putString("sourceChapterTitle", sourceChapter == null ? branchData.getString("sourceTitle") : sourceChapter.getTitle());
                    break;
                }
            }
        }
        result.putValue("chapters", chapterList);
        result.putBoolean("owner", target.isOwner(user));
        return new ViewResult("Branch", result);
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public JsonObject create(User user, JsonObject data) {
        Chapter chapter;
        // An unknown chapter id gives 404; a book the user cannot edit gives 401.
        if ((chapter = Chapter.findById(data.getString("chapter"))) == null) {
            throw ErrorType.ERROR_404.newException();
        }

        Book book;
        if (!(book = chapter.getBook()).canEdit(user)) {
            throw ErrorType.ERROR_401.newException();
        }

        String name = data.getString("name");
        // newBranch accepts exactly one chapter id, so a single-element list is passed.
        List<String> chapters = Collections.singletonList(chapter.getId());

        return newBranch(book, name, chapters).toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public JsonObject update(User user, Branch branch, JsonObject data) {
        // Only the branch owner may rename; the name from the request is saved as given.
        Branch model = authorizeBranch(user, branch);

        String name = data.getString("name");
        model.setName(name);
        model.save();

        return model.toJson(JsonMode.VIEW);
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void remove(User user, Branch branch) {
        Branch model = authorizeBranch(user, branch);
        BranchService.deleteBranch(model, user);
    }

    @AccessControl2(roles = Role.WRITER)
    public JsonObject diff(User user, Branch branch) {
        Branch target = BranchAccessGuard.requireBranchAccess(user, branch);
        RequestContext.cacheModel(target.getBook());
        return new BranchDiffer().diffBranch(target);
    }

    @AccessControl2(roles = Role.WRITER)
    public void preview(User user, Branch branch) {
        Branch target = BranchAccessGuard.requireBranchAccess(user, branch);
        Book book = target.getBook();
        RequestContext.cacheModel(book);

        // The page title is the localized compare label, a dash, and the book title with markdown
        // removed.
        Page page = new Page(String.format("%s - %s", I18n.translate("label.compare"), book.formatTitle(TextMode.PLAIN_TITLE,
                TextMode.REMOVE_MD)), book.getLocale());
        page.addWebStyles(Web.WEB, Web.DOC, Web.EDITOR, Web.BRANCH);
        page.addWebScripts(Web.WEB, Web.DOC, Web.BOOK);

        JsonObject viewOptions = new JsonObject();
        viewOptions.putString("id", target.getId());
        viewOptions.putString("name", target.getName());
        viewOptions.putString("diffUrl", "/r/branch/diff/" + target.getId());
        // The client previewer is started with this branch's diff endpoint path, which serves the
        // diff method above.
        page.addFormattedScript("Applications.init(() => new BranchReviewPreviewer(%s));", viewOptions);
        WebUtils.writePage(response, page);
    }

    private static Branch authorizeBranch(User user, Branch branch) {
        // Checks ownership only, which is stricter than the access check used by the read
        // endpoints.
        if (!branch.isOwner(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        return branch;
    }

    private static Branch newBranch(Book book, String name, List<String> chapters) {
        // More or fewer than one chapter id raises ILLEGAL_STATE, and an id that does not resolve
        // raises NullPointerException.
        if (chapters == null || chapters.size() != 1) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }

        Chapter sourceChapter = Chapter.findById(chapters.get(0));
        if (sourceChapter == null) {
            throw new NullPointerException("sourceChapter");
        }

        Branch branch = new Branch();
        Model model = branch;
        String chapterId = sourceChapter.getId();
        // A blank name falls back to the source chapter's title: a name of "  " with a chapter
        // titled Intro gives Intro.
        String resolvedName = StringUtils.defaultIfBlank(name, sourceChapter.getTitle());
        model.setAttribute("R_CHAPTER_ID", chapterId);
        branch.setName(resolvedName);
        branch.setStatus(BranchStatus.DRAFT);
        branch.save();
        branch.getStorageDirectory();
        new BranchHelper();

        // copy the selected chapters of the book into the branch's own book
        long currentTimeMillis = System.currentTimeMillis();
        Set<String> chapterIds = new LinkedHashSet<>(chapters);
        Book branchBook = branch.getBook();
        BookImporter importer = new BookImporter();
        importer.addBook(branchBook);
        // Book chapters are walked in the book's own order, and only those whose id is in the set
        // are copied. Each copy is typed BRANCH, hidden and saved before its mapping to the source
        // chapter is written.
        for (Chapter bookChapter : book.getChapters()) {
            if (chapterIds.contains(bookChapter.getId())) {
                Chapter copy = bookChapter.copyChapter(branchBook, true, importer);
                copy.setType(ChapterType.BRANCH);
                copy.setVisible(false);
                copy.save();
                new ChapterMappingWriter().writeChapterMapping(branch, bookChapter, copy, currentTimeMillis);
            }
        }
        return branch;
    }
}
