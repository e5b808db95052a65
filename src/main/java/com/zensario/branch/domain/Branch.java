/*
 * Models a branch taken from one source chapter, storing a name and a status and reading the
 * chapter id from a stored attribute. The source book is always reached through that chapter, so
 * values that depend on the book become null once the chapter no longer resolves. It builds
 * in-memory Book views of the branch, decides access from the creator and access-control entries,
 * and serializes itself to JSON.
 */
package com.zensario.branch.domain;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.DocumentType;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class Branch extends Model {

    public String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    /**
     * An unset status reads as DRAFT, so callers and the JSON output never see null.
     */
    public BranchStatus getStatus() {
        if (status == null) {
            return BranchStatus.DRAFT;
        }
        return status;
    }

    public final void setStatus(BranchStatus status) {
        this.status = status;
    }

    public String getChapterId() {
        return getStringAttribute("R_CHAPTER_ID");
    }

    /**
     * Looks the chapter up on every call and returns null when the chapter id no longer resolves.
     */
    public String getBookId() {
        Chapter chapter = Chapter.findById(getChapterId());
        if (chapter == null) {
            return null;
        }
        return chapter.getBookId();
    }

    /**
     * Resolves "branch/<id>" under the database directory; ChapterMappingWriter and
     * ChapterFileReader keep chapter.json there.
     */
    public File getStorageDirectory() {
        return Preference.DB_DIR.getDirectory(getStoragePath());
    }

    public String getStoragePath() {
        return "branch/" + getId();
    }

    /**
     * The Book gets the branch's own id, whereas createBookUnderSourceId gives it the source
     * book's id.
     */
    public final Book getBook() {
        return createBook(getId());
    }

    /**
     * The source chapter must exist here, since its book id is read without a null check.
     */
    public final Book createBookUnderSourceId() {
        Chapter chapter = Chapter.findById(getChapterId());
        String bookId = chapter.getBookId();
        return createBook(bookId);
    }

    /**
     * The split key comes from the parent book, or 0 when the source book cannot be found. The
     * title falls back to the branch id when name is blank, and R_BOOK_ID holds the source book id
     * whichever id the Book gets.
     */
    private Book createBook(String bookId) {
        Book parentBook = BookUtils.findBookById(getBookId());
        Book book = new Book(parentBook == null ? 0 : parentBook.getSplitKey());
        book.setId(bookId);
        book.setType(DocumentType.BRANCH);
        String title = StringUtils.defaultIfBlank(name, getId());
        book.setTitle(title);
        book.setAttribute("R_BOOK_ID", getBookId());
        return book;
    }

    public final boolean canAccess(final User user) {
        if (!isOwner(user) && !AccessControlHelper.hasAccess(this, user,
                new AccessControlType[]{AccessControlType.BOOK_COLLABORATOR})) {
            return false;
        }
        return true;
    }

    /**
     * Ownership means being the creator or holding BOOK_OWNER; a null user is never an owner, and
     * canAccess adds BOOK_COLLABORATOR on top of this.
     */
    public final boolean isOwner(final User user) {
        if (user == null) {
            return false;
        }
        if (user.getUserid().equals(getCreator()) || AccessControlHelper.hasAccess(this, user,
                new AccessControlType[]{AccessControlType.BOOK_OWNER})) {
            return true;
        }
        return false;
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        json.putString("sourceBookId", getBookId());
        json.putString("sourceChapterId", getChapterId());
        json.putString("name", name);
        json.putEnum("status", getStatus());
        json.putString("creator", getCreator());
        json.putString("storagePath", getStoragePath());
        json.putLong("createTime", getCreateTimeInMillis());
        json.putLong("updateTime", getUpdateTimeInMillis());

        // List mode adds the source chapter title, only when the chapter still exists, and the
        // open pull request, if any. Both are looked up again on each call.
        if (mode == JsonMode.LIST) {
            Chapter chapter = Chapter.findById(getChapterId());
            if (chapter != null) {
                json.putString("sourceChapterTitle", chapter.getTitle());
            }
            PullRequest pullRequest = PullRequestService.findOpenPullRequest(this);
            if (pullRequest != null) {
                json.putValue("openPullRequest", pullRequest.toJson(JsonMode.SIMPLE));
            }
        }
        return json;
    }

    // ==================== Fields ====================

    private static final long serialVersionUID = 1L;

    private String name;
    private BranchStatus status;
}
