/*
 * Web endpoints for book pull requests: viewing, previewing, diffing, opening, merging, closing
 * and removing. Every endpoint that takes a pull request first runs checkPullRequestAccess, which
 * checks access through the request's branch when it has one and otherwise through its book's
 * owners and collaborators. findBookForRequest prefers the request's own book id and falls back to
 * the branch's book. merge requires the book owner, while close and remove accept either the owner
 * or the request's creator.
 */
package com.zensario.branch.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.WebUtils;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.branch.domain.Branch;
import com.zensario.branch.domain.BranchStatus;
import com.zensario.branch.domain.PullRequest;
import com.zensario.branch.domain.PullRequestMerger;
import com.zensario.branch.domain.PullRequestSnapshot;
import com.zensario.branch.domain.PullRequestService;
import com.zensario.branch.domain.PullRequestStatus;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.util.Locale;

public class PullRequestController extends BaseController {

    @AccessControl2(roles = Role.WRITER)
    public ViewResult view(User user, PullRequest pullRequest) {
        PullRequest target = checkPullRequestAccess(user, pullRequest);
        JsonObject result = new JsonObject();
        result.putValue("pullRequest", target.toJson(JsonMode.VIEW));

        Model branch = target.getBranch();
        if (branch != null) {
            result.putValue("branch", branch.toJson(JsonMode.VIEW));
        }

        Book book = findBookForRequest(target);
        if (book != null) {
            result.putValue("book", book.toJson(JsonMode.SIMPLE));
            result.putBoolean("owner", book.isOwner(user));
            // closable mirrors the rule close enforces: the request must be OPEN and the user must
            // be the book owner or its creator. Without a resolved book these keys are omitted.
            result.putBoolean("closable", target.getStatus() == PullRequestStatus.OPEN && (book.isOwner(user) || user.getUserid()
                .equals(target.getCreator())));
        }
        return new ViewResult("PullRequest", result);
    }

    @AccessControl2(roles = Role.WRITER)
    public void preview(User user, PullRequest pullRequest) {
        PullRequest target = checkPullRequestAccess(user, pullRequest);
        Book book = findBookForRequest(target);

        // Falls back to the JVM's default locale when no book resolves.
        Page page = new Page(target.getTitle(), book == null ? Locale.getDefault() : book.getLocale());
        page.addWebStyles(Web.WEB, Web.DOC, Web.EDITOR, Web.BRANCH);
        page.addWebScripts(Web.WEB, Web.DOC, Web.BOOK);

        JsonObject viewOptions = new JsonObject();
        viewOptions.putString("id", target.getId());
        viewOptions.putString("title", target.getTitle());
        viewOptions.putEnum("status", target.getStatus());
        // A resolution is sent only for merged requests.
        if (target.getStatus() == PullRequestStatus.MERGED) {
            viewOptions.putValue("resolution", target.getResolution());
        }
        viewOptions.putString("diffUrl", "/r/pull_request/diff/" + target.getId());
        page.addFormattedScript("Applications.init(() => new BranchReviewPreviewer(%s));", viewOptions);
        WebUtils.writePage(this.response, page);
    }

    @AccessControl2(roles = Role.WRITER)
    public JsonObject diff(User user, PullRequest pullRequest) {
        PullRequest target = checkPullRequestAccess(user, pullRequest);
        // A merged request whose diff file exists returns the stored merge diff. Any other
        // request, including a merged one without that file, gets a diff rebuilt by
        // PullRequestSnapshot.
        JsonObject result = target.getStatus() == PullRequestStatus.MERGED && target.getDiffFile().exists() ? target.getMergeDiff() : new PullRequestSnapshot().buildDiff(target);
        result.putEnum("status", target.getStatus());
        if (target.getStatus() == PullRequestStatus.MERGED) {
            result.putValue("resolution", target.getResolution());
        }
        return result;
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public JsonObject create(User user, Branch branch, JsonObject data) {
        // Opening a request needs only branch access, not ownership; title and description are
        // taken straight from the data.
        Branch target = BranchAccessGuard.requireBranchAccess(user, branch);
        return PullRequestService.openPullRequest(target, data.getString("title"), data.getString("description"))
            .toJson(JsonMode.VIEW);
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public JsonObject merge(User user, PullRequest pullRequest, JsonObject options) {
        PullRequest target = checkPullRequestAccess(user, pullRequest);
        Book book = findBookForRequest(target);
        // A missing book gives 404 before ownership is checked, so 401 is returned only for an
        // existing book whose owner is someone else.
        if (book == null) {
            throw ErrorType.ERROR_404.newException();
        }
        if (!book.isOwner(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        return new PullRequestMerger().mergePullRequest(target, options);
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void close(User user, PullRequest pullRequest) {
        PullRequest target = checkPullRequestAccess(user, pullRequest);
        Book book = findBookForRequest(target);
        if (book == null) {
            throw ErrorType.ERROR_404.newException();
        }
        if (!book.isOwner(user) && !user.getUserid().equals(target.getCreator())) {
            throw ErrorType.ERROR_401.newException();
        }
        // Only OPEN requests can be closed; see forceClosePullRequest.
        forceClosePullRequest(target);
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void remove(User user, PullRequest pullRequest) {
        PullRequest target = checkPullRequestAccess(user, pullRequest);
        Book book = findBookForRequest(target);
        if (book == null) {
            throw ErrorType.ERROR_404.newException();
        }
        if (!book.isOwner(user) && !user.getUserid().equals(target.getCreator())) {
            throw ErrorType.ERROR_401.newException();
        }
        // Uses the same permission rule as close, but the state change is left to
        // PullRequestService.closePullRequest.
        PullRequestService.closePullRequest(target);
    }

    private PullRequest checkPullRequestAccess(User user, PullRequest pullRequest) {
        if (pullRequest == null) {
            throw ErrorType.ERROR_404.newException();
        }

        Branch branch = pullRequest.getBranch();
        // With a branch, only branch access counts; the book's owner and collaborator check
        // applies only to requests without a branch.
        if (branch != null) {
            BranchAccessGuard.requireBranchAccess(user, branch);
        } else {
            findAccessibleBook(user, pullRequest);
        }
        return pullRequest;
    }

    private Book findAccessibleBook(User user, PullRequest pullRequest) {
        Book book = findBookForRequest(pullRequest);
        if (book == null) {
            throw ErrorType.ERROR_404.newException();
        }
        if (!book.isOwner(user) && !book.isCollaborator(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        return book;
    }

    private static Book findBookForRequest(PullRequest pullRequest) {
        // A request whose own book id does not resolve falls back to its branch's book, and yields
        // null when neither resolves.
        Book book = BookUtils.findBookById(pullRequest.getBookId());
        if (book != null) {
            return book;
        }
        Branch branch = pullRequest.getBranch();
        return branch == null ? null : BookUtils.findBookById(branch.getBookId());
    }

    private static void forceClosePullRequest(PullRequest pullRequest) {
        PullRequest target = pullRequest;
        if (pullRequest == null) {
            throw new NullPointerException("pullRequest");
        }
        // Any status other than OPEN raises ILLEGAL_STATE, so closing twice fails the second time.
        if (target.getStatus() != PullRequestStatus.OPEN) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }
        target.setStatus(PullRequestStatus.CLOSED);
        target.save();

        Branch branch = target.getBranch();
        // A branch marked OPEN_PR returns to DRAFT; branches in other states are left alone. The
        // close event is dispatched only after both saves.
        if (branch != null && branch.getStatus() == BranchStatus.OPEN_PR) {
            branch.setStatus(BranchStatus.DRAFT);
            branch.save();
        }
        EventRegistry.dispatch(target, EventType.BOOK_PULL_REQUEST_CLOSE);
    }
}
