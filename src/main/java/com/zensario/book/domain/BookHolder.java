package com.zensario.book.domain;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Preference;
import com.zensario.book.BookUtils;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.AccessControlHelper;
import com.zensario.theme.Theme;
import com.zensario.util.AppUtils;
import com.zensario.base.tool.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Wraps a book with an optional publishing and an export type. Chapters, per-chapter elements and
 * the file name are computed once and cached, so later changes to the book are not reflected.
 */
public class BookHolder {

    // Core properties
    private final Book book;
    private final Publishing publishing;
    private final ExportType exportType;
    private List<Chapter> chapters;
    private final Map<String, List<ChapterElement>> elementCache = new HashMap<>();
    private String fileName;

    /**
     * Create BookHolder for WEB export type by specified identifier
     *
     * @param uuidOrAlias identifier of the book or publishing
     * @return BookHolder instance
     */
    public static BookHolder create(String uuidOrAlias) {
        Publishing publishing = DocumentResolver.resolvePublishing(uuidOrAlias);
        // The publishing is resolved first because resolving the book depends on it.
        Book book = DocumentResolver.resolveBook(uuidOrAlias, publishing);

        // Book cannot be null
        if (book == null) {
            throw new IllegalStateException("book_cannot_be_null");
        }

        // Reviewers can see hidden chapters only when the preference is enabled.
        AccessControlType[] accessControlTypes;
        // Check if we should allow reviewer to access hidden chapters
        if (Preference.ALLOW_REVIEWER_TO_ACCESS_HIDDEN_CHAPTER.getBoolean()) {
            accessControlTypes = new AccessControlType[] { AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER };
        } else {
            accessControlTypes = new AccessControlType[] { AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR };
        }

        // If the user can access the Book, show hidden chapters also in web
        if ((publishing == null || publishing.isAlwaysPresent()) && AccessControlHelper.hasAccess(book, accessControlTypes)) {
            return new BookHolder(book, publishing, ExportType.WEB_INCLUDE_HIDE);
        }

        return new BookHolder(book, publishing, ExportType.WEB);
    }

    public BookHolder(Book book) {
        this(book, null, ExportType.EDIT);
    }

    public BookHolder(Book book, ExportType exportType) {
        this(book, null, exportType);
    }

    public BookHolder(Book book, Publishing publishing) {
        this(book, publishing, ExportType.EDIT);
    }

    /**
     * The fields must be assigned before isPublishingMode runs. In publishing mode the book is
     * filled with the publishing's chapters at construction time.
     */
    public BookHolder(Book book, Publishing publishing, ExportType exportType) {
        this.book = book;
        this.publishing = publishing;
        this.exportType = exportType;

        if (this.isPublishingMode()) {
            this.publishing.fillBookWithChapters(this.book);
        }
    }

    public final String getSourceId() {
        // HTML export always uses the book ID, even in publishing mode.
        if (this.exportType == ExportType.HTML) {
            return this.book.getId();
        } else if (isPublishingMode()) {
            return this.publishing.getId();
        } else {
            return this.book.getId();
        }
    }

    /**
     * Computed on first call as the SHA-1 hex (40 characters) of the cache key, then reused.
     */
    public final String getFileName() {
        if (this.fileName == null) {
            new BookCacheKey();
            this.fileName = TextUtils.sha1Hex(BookCacheKey.cacheKey(this));
        }

        return this.fileName;
    }

    public Book getBook() {
        return this.book;
    }

    public final Publishing getPublishing() {
        return this.publishing;
    }

    public final ExportType getExportType() {
        return this.exportType;
    }

    /**
     * Find chapter by ID, alias or original ID
     * @param chapterId ID, alias or original ID
     * @return Chapter
     */
    public final Chapter findChapter(String chapterId) {
        // A null ID matches nothing.
        if (chapterId == null) {
            return null;
        }

        // Matches on ID, alias or the ORIGINAL_ID config. If several chapters match, findAny does
        // not guarantee the first one is returned.
        return this.getChapters().stream().filter(chapter -> {
            if (chapterId.equals(chapter.getId()) || chapterId.equals(chapter.getAlias())) {
                return true;
            }
            return chapterId.equals(chapter.getConfigString("ORIGINAL_ID", null));
        }).findAny().orElse(null);
    }

    /**
     * Get the chapter list which is exportable for the corresponding export type
     *
     * @return Chapter list
     */
    public final List<Chapter> getChapters() {
        // Articles keep every chapter. Other books keep only chapters exportable to this export
        // type.
        if (this.chapters == null) {
            List<Chapter> allChapters = this.isPublishingMode() ? this.publishing.getChapters() : this.book.getChapters();
            if (this.book.isArticle()) {
                this.chapters = allChapters;
            } else {
                this.chapters = allChapters.stream().filter(chapter -> chapter.isExportable(exportType)).collect(Collectors.toList());
            }
        }

        return this.chapters;
    }

    /**
     * Get chapter elements what are exportable for the corresponding export type
     *
     * @param chapter Chapter
     * @return List of chapter elements
     */
    public final List<ChapterElement> getChapterElements(Chapter chapter) {
        // Cache is keyed by chapter ID, so different Chapter objects with the same ID share one
        // entry.
        String chapterId = chapter.getId();

        // If chapter has no entry in the cache yet
        if (!this.elementCache.containsKey(chapterId)) {
            List<ChapterElement> chapterElements;
            // If the Book is in publishing mode, than chapter elements is already present in the Chapter object
            if (this.isPublishingMode()) {
                chapterElements = chapter.getElements();
            } else {
                chapterElements = new ChapterExpander(this.book).expandChapter(chapter);
            }

            // If we are rendering PDF export, image resize attached to Book may applied
            if (this.exportType == ExportType.PDF) {
                if (this.book.isPreventImageResize()) {
                    chapterElements.forEach(element -> {
                        if (element.isImage()) {
                            element.setConfig(new Object[] { "prevent_image_resize", "true" });
                        }
                    });
                }

                if (this.book.isPreventImageFloatInPdf()) {
                    chapterElements.forEach(element -> {
                        if (element.isImage()) {
                            element.setConfig(new Object[] { "image_float", null });
                        }
                    });
                }
            }

            // Only the filtered list is cached.
            this.elementCache.put(chapterId, chapterElements.stream().filter(element -> element.isExportableTo(this.exportType)).collect(Collectors.toList()));
        }

        return this.elementCache.get(chapterId);
    }

    /**
     * Check if the current Book is in publishing mode
     *
     * @return True if mode is publishing, False if mode is edit/blog
     */
    public final boolean isPublishingMode() {
        // A blog is never in publishing mode, even when a publishing is present.
        if (this.book != null && this.book.isBlog()) {
            return false;
        }

        // An always-present publishing is treated like edit mode.
        return (this.publishing != null && !this.publishing.isAlwaysPresent());
    }

    /**
     * Get the applicable theme for the current ExportType
     *
     * @return Theme object
     */
    public final Theme getTheme() {
        // EDIT, WEB_INCLUDE_HIDE and any other type fall back to the web theme.
        if (this.exportType == ExportType.WEB) {
            return this.book.getWebTheme();
        } else if (this.exportType == ExportType.PDF) {
            return this.book.getPdfTheme();
        } else if (this.exportType == ExportType.EPUB) {
            return this.book.getEpubTheme();
        } else if (this.exportType == ExportType.HTML) {
            return this.book.getHtmlTheme();
        } else if (this.exportType == ExportType.WORD) {
            return this.book.getWordTheme();
        }

        return this.book.getWebTheme();
    }

    /**
     * Accepts public publishings, or an owner, collaborator or reviewer of the book. Reviewers
     * count here whatever the preference checked in create says.
     */
    public final boolean isAccessible() {
        boolean accessible = false;

        if (this.publishing != null) {
            accessible = this.publishing.isPublicAccessible();
        }

        return accessible || AccessControlHelper.hasAccess(
                this.book,
                AccessControlType.BOOK_OWNER,
                AccessControlType.BOOK_COLLABORATOR,
                AccessControlType.BOOK_REVIEWER
        );
    }

    /**
     * Reviewers are excluded, so only owners and collaborators can edit.
     */
    public final boolean isEditable() {
        return AccessControlHelper.hasAccess(
                this.book,
                AccessControlType.BOOK_OWNER,
                AccessControlType.BOOK_COLLABORATOR
        );
    }

    public final boolean isNumberingHidden(Library library) {
        return this.book.resolveWebViewerLayout(library).getLayoutOptions().isTrue("hide_numbering");
    }

    /**
     * Get public file path
     *
     * @return Path
     */
    public final String getFilePath() {
        // For HTML, a project that is neither book nor article gets an absolute link. Otherwise
        // the path is the publishing export link plus ".html", or the book ID plus ".html", e.g.
        // "abc.html".
        if (this.exportType == ExportType.HTML) {
            // If corresponding project is not a book or article, than return project link with domain
            if (!this.book.isBook() && !this.book.isArticle()) {
                return AppUtils.toAbsoluteUrl(BookUtils.getBookLink(this.book, this.publishing));
            }

            if (this.publishing != null) {
                return this.publishing.getExportLink(this.exportType) + ".html";
            }

            return this.book.getId() + ".html";
        } else {
            return BookUtils.getBookLink(this.book, this.publishing);
        }
    }

    public final String getChapterPath(Chapter chapter) {
        if (this.exportType == ExportType.HTML) {
            // HTML export is a single file, so a chapter is an anchor in it, e.g. "abc.html#ctx".
            return this.getFilePath() +  "#" + chapter.getContextId();
        } else if (this.book.isBlog()) {
            if (this.publishing != null) {
                // Blog paths use the chapter ID, not the context ID.
                return String.format("/%s/%s", this.publishing.getLink(), chapter.getId());
            } else {
                return String.format("/r/blog/%s", chapter.getId());
            }
        } else {
            return this.getFilePath() +  "/" + chapter.getContextId();
        }
    }

    public final JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.putEnum("exportType", this.exportType);

        // The constructors accept a null book, so it is checked here.
        if (this.book != null) {
            json.putValue("book", this.book.toJson(JsonMode.SIMPLE));
        }

        if (this.publishing != null) {
            json.putValue("publishing", this.publishing.toJson(JsonMode.SIMPLE));
        }

        return json;
    }

    @Override
    public String toString() {
        return "BookHolder{" +
                "book=" + this.book +
                ", exportType=" + this.exportType +
                ", publishing=" + this.publishing +
                '}';
    }
}
