/*
 * Persists a book chapter and works out what it shows and exports: titles, elements, export
 * eligibility and JSON views. A chapter may point at another chapter through the R_REF_CHAPTER_ID
 * attribute. Text resolution, element loading, revision history and restore then go to that
 * target, and ${ref} placeholders in the text fields take its values. setAlias tracks alias
 * changes until the next save, and saving and deleting keep the alias registry, the book cache and
 * the navigator cache in step. The copy methods build new chapters through duplicate, write the
 * copied elements in one batch and report old-to-new pairs to the importer.
 */
package com.zensario.book.domain;

import com.zensario.api.domain.LabelManager;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.ChapterAliasRegistrar;
import com.zensario.book.domain.navigation.BookStructureChangeEvent;
import com.zensario.book.domain.navigation.ChapterChangeEvent;
import com.zensario.book.domain.navigation.NavigatorCache;
import com.zensario.book.imports.BookImporter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.LinkedModelRef;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.RevisionInfo;
import com.zensario.model.executor.BatchWriter;
import com.zensario.task.domain.CategoryMap;
import com.zensario.theme.StyleType;
import com.zensario.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

@LinkedModelRef(linkedModel = ChapterElement.class)
public class Chapter extends Model {
    private static final long serialVersionUID = -6073150875260497183L;
    private static final Logger LOGGER = Logger.getLogger(Chapter.class.getName());

    public static Chapter findById(String id) {
        return ModelQueries.findById(Chapter.class, id);
    }

    /**
     * Accepts either a chapter id or the id of an article book. For an article, the first chapter
     * in its list is returned, so the book must have at least one chapter or get(0) throws. A book
     * id that is not an article gives null.
     */
    public static Chapter findByIdOrArticle(String id) {
        Chapter chapter = findById(id);
        if (chapter == null) {
            Book book = BookUtils.findBookById(id);
            if (book != null && book.isArticle()) {
                chapter = book.getChapters().get(0);
            }
        }
        return chapter;
    }

    private String title;
    private String subtitle;
    private String author;
    private String subject;
    /**
     * Holds an int flag, and only the value 1 counts as true in isAlwaysTop, so 2 or -1 read as
     * false.
     */
    private int alwaysTop;
    /**
     * The chapter's readable key. getContextId falls back to the id when it is blank, and the
     * alias registry is updated from it on save and delete.
     */
    private String alias;

    /**
     * Set by setAlias, then read and cleared by saveWithAliasUpdate. Because both are transient, a
     * pending alias change is not kept if the object is serialized before saving.
     */
    private transient String previousAlias;
    private transient boolean aliasModified;

    /**
     * Stored raw. getRate clamps it on read, while SIMPLE JSON emits this raw value.
     */
    private int rate;

    /**
     * Key used in URL anchors, navigator entries and the prefixes given to included elements. A
     * chapter with alias "intro" gives "intro", and one with a blank alias gives its id.
     */
    public String getContextId() {
        if (StringUtils.isNotBlank(this.alias)) {
            return this.alias;
        }
        return this.getId();
    }

    /**
     * Defaults to CHAPTER, and getType restores that default if the field was set to null. isPart,
     * isMainChapter and isAppendix read the field directly.
     */
    private ChapterType type = ChapterType.CHAPTER;
    /**
     * Filled lazily by getBook; setBook can also set it directly.
     */
    private Book book;

    /**
     * Cache for getActualChapter. A lookup that finds nothing leaves it null, so the next call
     * queries again.
     */
    private Chapter actualChapter;

    public String getAlias() {
        return alias;
    }

    /**
     * Only a value that differs from the current one marks the alias as modified, and
     * previousAlias then takes the value held just before this change. Setting A to B to C without
     * saving leaves B there. Setting the same value keeps any earlier pending change.
     */
    public final void setAlias(String alias) {
        if (!Objects.equals(this.alias, alias)) {
            this.previousAlias = this.alias;
            this.aliasModified = true;
        }
        this.alias = alias;
    }

    /**
     * Returns the alias to put in the alias registry, or null when there is nothing to register.
     * An alias equal to the ORIGINAL_ID config is left out. That covers copies made by copyToBook
     * and copyToPublishing, whose alias defaults to the source chapter's id.
     */
    public String getRegisterableAlias() {
        if (StringUtils.isBlank(this.alias)) {
            return null;
        }
        if (this.alias.equals(getConfigString("ORIGINAL_ID", null))) {
            return null;
        }
        return this.alias;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the title with any ${ref} placeholder filled, then passed through the given text
     * modes. Three cases are handled: no placeholder, a reference chapter, or a copy carrying
     * ORIGINAL_ID. For a title "See: ${ref}" whose target title is "Setup", the result is "See:
     * Setup".
     */
    public final String resolveTitle(TextMode... modes) {
        if (this.title == null || !this.title.contains("${ref}")) {
            // skip
        } else if (this.hasReference()) {
            Chapter actual = this.getActualChapter();
            if (actual != null) {
                String name = actual.resolveTitle(modes);
                return this.title.replace("${ref}", name != null ? name : "");
            }
        } else {
            // For a copy, the original chapter is looked up and its own reference target is used.
            // When the original is not itself a reference, getActualChapter gives null and nothing
            // is replaced.
            String actualId = this.getConfigString("ORIGINAL_ID", null);
            if (StringUtils.isNotBlank(actualId)) {
                Chapter linked = Chapter.findById(actualId);
                if (linked != null) {
                    Chapter actual = linked.getActualChapter();
                    if (actual != null) {
                        String name = actual.getTitle();
                        // The substitution is written back into the title field, so later calls
                        // find no placeholder and take the first branch.
                        this.title = this.title.replace("${ref}", name != null ? name : "");
                    }
                }
            }
        }
        return TextMode.apply(this.title, modes);
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    /**
     * Follows the same three cases as resolveTitle but takes a single mode, applied with mode.get
     * instead of TextMode.apply.
     */
    public final String resolveSubtitle(TextMode mode) {
        if (this.subtitle == null || !this.subtitle.contains("${ref}")) {
            // skip
        } else if (this.hasReference()) {
            Chapter actual = this.getActualChapter();
            if (actual != null) {
                String name = actual.resolveSubtitle(mode);
                return this.subtitle.replace("${ref}", name != null ? name : "");
            }
        } else {
            String actualId = this.getConfigString("ORIGINAL_ID", null);
            if (StringUtils.isNotBlank(actualId)) {
                Chapter linked = Chapter.findById(actualId);
                if (linked != null) {
                    Chapter actual = linked.getActualChapter();
                    if (actual != null) {
                        String name = actual.getSubtitle();
                        // As with the title, the filled subtitle replaces the stored value.
                        this.subtitle = this.subtitle.replace("${ref}", name != null ? name : "");
                    }
                }
            }
        }
        return mode.get(this.subtitle);
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getAuthor() {
        return author;
    }

    /**
     * Same placeholder resolution as resolveSubtitle, applied to the author field; in the copy
     * case the substituted text is stored back.
     */
    public final String resolveAuthor(TextMode mode) {
        if (this.author == null || !this.author.contains("${ref}")) {
            // skip
        } else if (this.hasReference()) {
            Chapter actual = this.getActualChapter();
            if (actual != null) {
                String name = actual.resolveAuthor(mode);
                return this.author.replace("${ref}", name != null ? name : "");
            }
        } else {
            String actualId = this.getConfigString("ORIGINAL_ID", null);
            if (StringUtils.isNotBlank(actualId)) {
                Chapter linked = Chapter.findById(actualId);
                if (linked != null) {
                    Chapter actual = linked.getActualChapter();
                    if (actual != null) {
                        String name = actual.getAuthor();
                        this.author = this.author.replace("${ref}", name != null ? name : "");
                    }
                }
            }
        }
        return mode.get(this.author);
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    public String getSubject() {
        return subject;
    }

    /**
     * Same placeholder resolution, applied to the subject; the navigator JSON calls it with
     * HTML_MD.
     */
    public final String resolveSubject(TextMode mode) {
        if (this.subject == null || !this.subject.contains("${ref}")) {
            // skip
        } else if (this.hasReference()) {
            Chapter actual = this.getActualChapter();
            if (actual != null) {
                String name = actual.resolveSubject(mode);
                return this.subject.replace("${ref}", name != null ? name : "");
            }
        } else {
            String actualId = this.getConfigString("ORIGINAL_ID", null);
            if (StringUtils.isNotBlank(actualId)) {
                Chapter linked = Chapter.findById(actualId);
                if (linked != null) {
                    Chapter actual = linked.getActualChapter();
                    if (actual != null) {
                        String name = actual.getSubject();
                        this.subject = this.subject.replace("${ref}", name != null ? name : "");
                    }
                }
            }
        }
        return mode.get(this.subject);
    }

    public final void setSubject(String subject) {
        this.subject = subject;
    }

    public ChapterType getType() {
        if (this.type == null) {
            this.type = ChapterType.CHAPTER;
        }
        return this.type;
    }

    public final void setType(ChapterType type) {
        this.type = type;
    }

    /**
     * Clamps the stored rate into the range 10 to 100: a stored 0 reads as 10, 250 reads as 100
     * and 42 stays 42.
     */
    public int getRate() {
        int min = Math.min(100, this.rate);
        return Math.max(10, min);
    }

    public final void setRate(int rate) {
        this.rate = rate;
    }

    /**
     * Finds the owning book on first use and caches it. R_BOOK_ID is tried first as a book id,
     * then as a publishing id whose book is taken. If both fail, a TEMPLATE chapter gets a book
     * built for it and a BRANCH chapter gets a branch book. Any other type leaves the result null,
     * which is not cached, so the lookup repeats on the next call.
     */
    public Book getBook() {
        if (this.book == null) {
            String ownerId = getBookId();
            this.book = BookUtils.findBookById(ownerId);
            if (this.book == null) {
                Publishing publishing = ModelQueries.findById(Publishing.class, ownerId);
                if (publishing != null) {
                    this.book = publishing.getBook();
                }
                if (this.book == null) {
                    ChapterType type = this.getType();
                    if (type == ChapterType.TEMPLATE) {
                        this.book = BookUtils.createTemplateBook(this);
                    } else if (type == ChapterType.BRANCH) {
                        this.book = BookUtils.findBranchBook(this);
                    }
                }
            }
        }
        return this.book;
    }

    public String getBookId() {
        return this.getStringAttribute("R_BOOK_ID");
    }

    public final void setBook(Book book) {
        this.book = book;
    }

    public String getExternalUrl() {
        return getConfigString("external_url", null);
    }

    public boolean isAlwaysTop() {
        return this.alwaysTop == 1;
    }

    public final void setAlwaysTop(int top) {
        this.alwaysTop = top;
    }

    /**
     * Requires the PART type as well as the appendix_part config flag, so the flag is ignored on
     * any other type.
     */
    public boolean isAppendixPart() {
        return isPart() && getConfigBoolean("appendix_part", false);
    }

    /**
     * Gives the 1-based position of this chapter in its book's list by counting up to the first
     * equal entry: with chapters [a, b, c], b gives 2. A chapter not found in the list gets the
     * list size, and an empty list gives 0.
     */
    public int getNumber() {
        int n = 0;
        for (Chapter chapter : this.getBook().getChapters()) {
            n += 1;
            if (chapter.equals(this)) {
                break;
            }
        }
        return n;
    }

    @Override
    public List<ChapterElement> getElements() {
        if (this.hasReference()) {
            Model model = this.getActualChapter();
            if (model == null) {
                return createRemovedReferenceList();
            } else {
                return rekeyElements(model.getElements());
            }
        } else {
            // Elements are loaded with this chapter's book held in the request context. If the
            // cached book already matches R_BOOK_ID it is used as is. Otherwise getBook is cached
            // for the load, and the finally block puts back the previous value, possibly null, so
            // the caller's context is unchanged.
            Book book = RequestContext.getModel(Book.class);
            if (book != null && this.getBookId() != null && this.getBookId().equals(book.getId())) {
                return super.getElements();
            } else {
                try {
                    RequestContext.cacheModel(getBook());
                    return super.getElements();
                } finally {
                    RequestContext.putModel(Book.class, book);
                }
            }
        }
    }

    @Override
    public final List<ChapterElement> getLinkedRevisions(long sequence) {
        if (this.hasReference()) {
            Model model = this.getActualChapter();
            if (model == null) {
                return createRemovedReferenceList();
            } else {
                return rekeyElements(model.getLinkedRevisions(sequence));
            }
        } else {
            // The sequence is set on the request context before loading. The book is swapped in
            // and restored as in getElements, but here it happens unconditionally.
            RequestContext.setSequence(sequence);
            Book book = RequestContext.getModel(Book.class);
            try {
                RequestContext.cacheModel(getBook());
                List<ChapterElement> elements = super.getLinkedRevisions(sequence);
                // With the sequence -1, each returned element gets a "_tag_time" attribute of -1.
                if (sequence == -1L) {
                    for (ChapterElement element : elements) {
                        element.setAttribute("_tag_time", Long.valueOf(sequence));
                    }
                }
                return elements;
            } finally {
                RequestContext.putModel(Book.class, book);
            }
        }
    }

    /**
     * Builds a one-element list marking a reference whose target chapter no longer exists, with
     * CAUTION style and a message key as its content.
     */
    private static List<ChapterElement> createRemovedReferenceList() {
        List<ChapterElement> list = new ArrayList<>();
        ChapterElement element = new ChapterElement();
        element.setStyleType(StyleType.CAUTION);
        element.setContent("REFERENCED_CHAPTER_REMOVED");
        list.add(element);
        return list;
    }

    /**
     * Prefixes included elements so they do not clash with the target's own ids and aliases;
     * elements are returned unchanged when the book is published. Take this chapter's id "c1" and
     * alias "intro". An element "e5" without alias gets alias "intro_e5", config included "e5" and
     * id "c1_e5". An element with alias "fig" gets "intro_fig".
     */
    private List<ChapterElement> rekeyElements(List<ChapterElement> elements) {
        Book book = this.getBook();
        if (book.isPublished()) {
            // elements are returned unchanged
        } else {
            String id = this.getId();
            for (ChapterElement element : elements) {
                if (element.hasAlias()) {
                    // getContextId falls back to this chapter's id, so an aliased element is
                    // always prefixed. An element without alias only gets one when this chapter
                    // has an alias.
                    element.setAlias(this.getContextId() + "_" + element.getAlias());
                } else if (this.alias != null) {
                    element.setAlias(this.alias + "_" + element.getId());
                }
                // The element's own id is saved under "included" before the next line overwrites
                // it.
                element.setConfig("included", element.getId());
                element.setId(id + "_" + element.getId());
            }
        }
        return elements;
    }

    public final boolean hasReference() {
        return StringUtils.isNotBlank(this.getStringAttribute("R_REF_CHAPTER_ID"));
    }

    /**
     * Finds chapters whose REF_CHAPTER_ID column equals this id, that is, the reference chapters
     * that point at this one.
     */
    public List<Chapter> getReferencedChapters() {
        Condition cond = new Condition();
        cond.addEqual("REF_CHAPTER_ID", this.getId());
        return ModelQueries.findAll(Chapter.class, cond);
    }

    public Chapter getActualChapter() {
        if (this.actualChapter == null) {
            String refChapterId = this.getStringAttribute("R_REF_CHAPTER_ID");
            this.actualChapter = StringUtils.isBlank(refChapterId) ? null : Chapter.findById(refChapterId);
        }
        return this.actualChapter;
    }

    /**
     * Front matter is tested before back matter, and a type that is neither falls into TEXT.
     */
    public ChapterDivision getDivision() {
        if (isFrontMatter()) {
            return ChapterDivision.FRONT_MATTER;
        } else if (isBackMatter()) {
            return ChapterDivision.BACK_MATTER;
        }
        return ChapterDivision.TEXT;
    }

    public boolean isPart() {
        return ChapterType.PART == type;
    }

    public boolean isMain() {
        return getType().isMain();
    }

    public boolean isMainChapter() {
        return ChapterType.CHAPTER == type;
    }

    public boolean isAppendix() {
        return ChapterType.APPENDIX == type;
    }

    public boolean isFrontMatter() {
        return getType().isFrontMatter();
    }

    public boolean isBackMatter() {
        return getType().isBackMatter();
    }

    /**
     * Needs both the renumbered config flag and the PART type.
     */
    public final boolean isRenumbered() {
        return getConfigBoolean("renumbered", false) && isPart();
    }

    public final boolean isEditDisabled() {
        return getConfigBoolean("edit_disabled", false);
    }

    /**
     * Decides whether the chapter goes into an export of the given type by combining the
     * export_exclude config with what the chapter type supports. For web exports, WEB_INCLUDE_HIDE
     * asks only the type and ignores exclusions; other web types also reject HIDDEN_POST and
     * chapters excluded from web. PDF checks only its exclusion. WORD checks the pdf exclusion
     * plus type support, and EPUB and HTML check their own exclusion plus type support. Any other
     * export type returns true.
     */
    public final boolean isExportable(ExportType exportType) {
        ChapterType chapterType = this.getType();
        if (exportType.isWeb()) {
            if (exportType == ExportType.WEB_INCLUDE_HIDE) {
                return chapterType.supportWeb();
            } else if (chapterType == ChapterType.HIDDEN_POST) {
                return false;
            } else if (!this.isWebExportable()) {
                return false;
            } else if (!chapterType.supportWeb()) {
                return false;
            }
        } else if (exportType == ExportType.PDF && !isPdfExportable()) {
            return false;
        } else if (exportType == ExportType.EPUB && (!isEpubExportable() || !chapterType.supportEpub())) {
            return false;
        } else if (exportType == ExportType.WORD && (!isPdfExportable() || !chapterType.supportWord())) {
            return false;
        } else if (exportType == ExportType.HTML && (!isWebExportable() || !chapterType.supportHtml())) {
            return false;
        }
        return true;
    }

    private boolean isPdfExportable() {
        // export_exclude is matched by substring, so a value like "pdf,epub" excludes both. The
        // checks below repeat this with "web", "epub" and "rag".
        String exclude = this.getConfigString("export_exclude", null);
        return StringUtils.isBlank(exclude) || !exclude.contains("pdf");
    }

    public final boolean isWebExportable() {
        String exclude = this.getConfigString("export_exclude", null);
        return StringUtils.isBlank(exclude) || !exclude.contains("web");
    }

    private boolean isEpubExportable() {
        String exclude = this.getConfigString("export_exclude", null);
        return StringUtils.isBlank(exclude) || !exclude.contains("epub");
    }

    public final boolean isRagExportable() {
        String exclude = this.getConfigString("export_exclude", null);
        return StringUtils.isBlank(exclude) || !exclude.contains("rag");
    }

    /**
     * A blank section_view config gives NONE. A value that is not an enum constant name makes
     * valueOf throw; the exception is logged at SEVERE and also mapped to NONE.
     */
    public SectionView getSectionView() {
        String value = this.getConfigString("section_view", null);
        try {
            if (StringUtils.isBlank(value)) {
                return SectionView.NONE;
            }
            return SectionView.valueOf(value);
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, t.getMessage(), t);
            return SectionView.NONE;
        }
    }

    public String getRule() {
        return this.getConfigString("rule", null);
    }

    @Override
    public boolean save() {
        // Every plain save updates aliases and invalidates the book caches. Callers can use
        // saveWithAliasUpdate(false) to skip the book invalidation and navigator event.
        return saveWithAliasUpdate(true);
    }

    /**
     * The alias flags are read and cleared before super.save, so the registry work below uses the
     * values captured before the save. On an alias change, the old alias is removed from the
     * registry and the registerable alias is added, whatever super.save returned. The book cache
     * and navigator are notified only when needInvalidateBook is true.
     */
    public final boolean saveWithAliasUpdate(boolean needInvalidateBook) {
        String oldAlias = this.aliasModified ? this.previousAlias : null;
        boolean aliasChanged = this.aliasModified;
        this.previousAlias = null;
        this.aliasModified = false;
        boolean ok = super.save();
        if (aliasChanged) {
            if (StringUtils.isNotBlank(oldAlias)) {
                ChapterAliasRegistrar.INSTANCE.removeKey(oldAlias);
            }
            ChapterAliasRegistrar.INSTANCE.addKey(this.getRegisterableAlias());
        }
        if (needInvalidateBook) {
            BookUtils.invalidateBook(this.getBookId());
            NavigatorCache.INSTANCE.publish(new BookStructureChangeEvent(this));
        }
        return ok;
    }

    @Override
    public void delete() {
        // The alias is read before anything is deleted so it can be unregistered at the end. Only
        // chapters that own their content run ChapterDeleter; a reference chapter just removes
        // itself. The navigator event is published before the model is deleted.
        String alias = this.alias;
        if (!this.hasReference()) {
            new ChapterDeleter().deleteChapter(this);
        }
        NavigatorCache.INSTANCE.publish(new BookStructureChangeEvent(this));
        super.delete();
        if (StringUtils.isNotBlank(alias)) {
            ChapterAliasRegistrar.INSTANCE.removeKey(alias);
        }
    }

    /**
     * Uses the sequence -1, which makes copyChapter read the current elements instead of a
     * revision.
     */
    public final Chapter copyChapter(Book book, boolean deep, BookImporter copier) {
        return copyChapter(book, deep, copier, -1L);
    }

    /**
     * Copies this chapter into the given book and returns the copy. With deep false, the copy is a
     * reference to this chapter: its text fields hold the ${ref} placeholder, R_REF_CHAPTER_ID
     * holds this id, and no elements are copied. With deep true, text, elements and, when the
     * importer has books, the alias are copied. Either way, the copier, if given, learns the
     * chapter id mapping.
     */
    public final Chapter copyChapter(Book book, boolean deep, BookImporter copier, long sequence) {
        BookCopyType copyType = copier != null ? copier.getCopyType() : null;
        Chapter to = this.duplicate(deep);
        if (book.isArticle() && deep) {
            // Deep copies into an article book drop any export exclusions.
            to.setConfig("export_exclude", null);
        }
        // ORIGINAL_ID is cleared on the copy. The alias check below still reads the source's
        // ORIGINAL_ID.
        to.setConfig("ORIGINAL_ID", null);
        if (!deep) {
            to.setAttribute("R_REF_CHAPTER_ID", this.getId());
            book.addChapter(to);
        } else {
            if (copier != null && copier.hasBooks()) {
                // For TAG_2_BOOK copies, an alias equal to the source's ORIGINAL_ID (the default
                // set by copyToBook) is not carried over; other copy types take the alias as is.
                // Without an importer holding books, the copy has no alias.
                if (copyType == BookCopyType.TAG_2_BOOK) {
                    if (this.alias != null && !this.alias.equals(this.getConfigString("ORIGINAL_ID", null))) {
                        to.alias = this.alias;
                    }
                } else {
                    to.alias = this.alias;
                }
            }
            book.addChapter(to);
            // duplicate copies every attribute, so a deep copy of a reference chapter is still a
            // reference. For BOOK_2_BOOK such a chapter gets no elements of its own and keeps
            // showing its target.
            if (!(to.hasReference() && copyType == BookCopyType.BOOK_2_BOOK)) {
                // Elements come from the current state, or from the revision at the given
                // sequence.
                List<ChapterElement> origins = sequence == -1L ? this.getElements() : this.getLinkedRevisions(sequence);
                List<ChapterElement> mapped = new ArrayList<>();
                for (ChapterElement element : origins) {
                    ChapterElement mappedElement = element.duplicate(to);
                    if (copier != null && copier.hasBooks()) {
                        String elementAlias = element.getAlias();
                        // Element aliases follow the same rule as the chapter alias above.
                        if (copyType == BookCopyType.TAG_2_BOOK) {
                            if (elementAlias != null && !elementAlias.equals(element.getConfigString("ORIGINAL_ID", null))) {
                                mappedElement.setAlias(elementAlias);
                            }
                        } else {
                            mappedElement.setAlias(elementAlias);
                        }
                    }
                    mappedElement.setConfig("ORIGINAL_ID", null);
                    mapped.add(mappedElement);
                }
                // The target book is cached while the batch is written. Afterwards the book key is
                // removed and the earlier book, if any, is cached again.
                Book oldBook = RequestContext.getModel(Book.class);
                try {
                    RequestContext.cacheModel(book);
                    BatchWriter.save(mapped, false);
                } finally {
                    RequestContext.removeModel(Book.class);
                    if (oldBook != null) {
                        RequestContext.cacheModel(oldBook);
                    }
                }
                // register mapping
                if (copier != null) {
                    // origins and mapped are index-aligned, so entry i of each is the same element
                    // before and after copying.
                    for (int i = 0, count = mapped.size(); i < count; i++) {
                        copier.registerIdMapping(origins.get(i), mapped.get(i));
                    }
                }
            }
        }
        if (copier != null) {
            copier.registerIdMapping(this, to);
        }
        return to;
    }

    /**
     * Makes a standalone deep copy of this chapter in another book and returns it saved. The
     * copy's alias is this alias, or this id if the alias is blank. ORIGINAL_ID records the source
     * id and any reference is cleared, so the copy owns its content. The chapter is saved before
     * its elements are expanded, duplicated with their aliases and written in one batch; the
     * copier, if given, then learns the element and chapter mappings.
     */
    public final Chapter copyToBook(String targetBookId, BookImporter copier) {
        Chapter chapter = this.duplicate(true);
        chapter.alias = StringUtils.isNotBlank(this.alias) ? this.alias : this.getId();
        chapter.setConfig("ORIGINAL_ID", getId());
        chapter.setAttribute("R_BOOK_ID", targetBookId);
        chapter.setAttribute("R_REF_CHAPTER_ID", null);
        new ReferenceResolver();
        ReferenceResolver.resolveReferences(this, chapter);
        chapter.save();
        List<ChapterElement> origins = new ChapterExpander().expandChapter(this);
        List<ChapterElement> mapped = new ArrayList<>();
        for (ChapterElement element : origins) {
            ChapterElement mappedElement = element.duplicate(chapter, true);
            copyElementAlias(element, mappedElement);
            mapped.add(mappedElement);
        }
        BatchWriter.save(mapped, false);
        if (copier != null) {
            applyElementMapping(copier, mapped, origins);
            copier.registerIdMapping(this, chapter);
        }
        return chapter;
    }

    /**
     * Same flow as copyToBook, but into a publishing: R_BOOK_ID takes the publishing id, the
     * content edit time is kept, elements are expanded with the publishing, and the copier must be
     * non-null.
     */
    public final Chapter copyToPublishing(Publishing publishing, BookImporter copier) {
        Chapter chapter = this.duplicate(true);
        chapter.alias = StringUtils.isNotBlank(this.alias) ? this.alias : this.getId();
        chapter.setConfig("ORIGINAL_ID", getId());
        chapter.setAttribute("R_BOOK_ID", publishing.getId());
        chapter.setAttribute("R_REF_CHAPTER_ID", null);
        chapter.setContentEditedTime(this.getContentEditedTime());
        new ReferenceResolver();
        ReferenceResolver.resolveReferences(this, chapter);
        chapter.save();
        List<ChapterElement> origins = new ChapterExpander(publishing).expandChapter(this);
        List<ChapterElement> mapped = new ArrayList<>();
        for (ChapterElement element : origins) {
            ChapterElement dup = element.duplicate(chapter, true);
            copyElementAlias(element, dup);
            mapped.add(dup);
        }
        BatchWriter.save(mapped, false);
        applyElementMapping(copier, mapped, origins);
        copier.registerIdMapping(this, chapter);
        return chapter;
    }

    /**
     * A blank source alias falls back to the source id, so every copied element gets an alias:
     * element "e5" without alias becomes alias "e5" in the copy.
     */
    private static void copyElementAlias(ChapterElement source, ChapterElement target) {
        target.setAlias(StringUtils.isNotBlank(source.getAlias()) ? source.getAlias() : source.getId());
    }

    /**
     * Registers each pair at the same index, skipping source elements without an id and null
     * target slots.
     */
    private static void applyElementMapping(BookImporter copier, List<ChapterElement> mapped, List<ChapterElement> origins) {
        for (int i = 0, count = mapped.size(); i < count; i++) {
            ChapterElement source = origins.get(i);
            String sourceId = source.getId();
            if (sourceId == null) {
                continue;
            }
            ChapterElement target = mapped.get(i);
            if (target != null) {
                copier.registerIdMapping(source, target);
            }
        }
    }

    /**
     * Builds an unsaved copy holding the type, alwaysTop, edit time and every attribute, so it
     * starts with the source's R_BOOK_ID and R_REF_CHAPTER_ID until a caller overrides them. A
     * shallow copy gets ${ref} in all four text fields so they resolve from its target. Alias,
     * rate and the cached book are not copied.
     */
    private Chapter duplicate(boolean deep) {
        Chapter to = new Chapter();
        to.type = this.type;
        to.title = deep ? this.title : "${ref}";
        to.subtitle = deep ? this.subtitle : "${ref}";
        to.author = deep ? this.author : "${ref}";
        to.subject = deep ? this.subject : "${ref}";
        to.alwaysTop = this.alwaysTop;
        to.setContentEditedTime(this.getContentEditedTime());
        for (Map.Entry<String, Object> entry : this.getAttributes().entrySet()) {
            to.setAttribute(entry.getKey(), entry.getValue());
        }
        return to;
    }

    /**
     * Follows the reference chain to the final chapter. A missing target in the chain makes
     * getActualChapter return null, and an empty list is returned.
     */
    @Override
    public final List<ChapterElement> getRemovedElements(Long timestamp) {
        Chapter chapter = this;
        // Each hop reads the next chapter's own reference, so a chain A to B to C ends at C, and
        // C's removed elements are returned.
        while (chapter.hasReference()) {
            chapter = chapter.getActualChapter();
            if (chapter == null) {
                return new ArrayList<>();
            }
        }
        return chapter.getOwnRemovedElements(timestamp);
    }

    @Override
    public List<RevisionInfo> getRevisionRecordsOfGroup() {
        if (this.hasReference()) {
            Chapter actualChapter = this.getActualChapter();
            // Delegates to the target. A missing target yields an empty list.
            if (actualChapter == null) {
                return new ArrayList<>();
            }
            return actualChapter.getRevisionRecordsOfGroup();
        }
        return super.getRevisionRecordsOfGroup();
    }

    /**
     * Restoring a reference chapter restores its target instead, and a missing target makes the
     * call do nothing.
     */
    @Override
    public final void restore(Long timestamp) {
        if (this.hasReference()) {
            Chapter actualChapter = this.getActualChapter();
            if (actualChapter != null) {
                actualChapter.restore(timestamp);
            }
        } else {
            super.restore(timestamp);
        }
    }

    /**
     * Marks the chapter changed and stamps its times. It then fires the content update event,
     * except for BRANCH chapters, and finally invalidates the book cache and notifies the
     * navigator.
     */
    public final void updateContent() {
        BookChangeDetector.getInstance().markChanged(this);
        ModelQueries.stampTimes(this);
        if (this.getType() != ChapterType.BRANCH) {
            EventRegistry.dispatch(this, EventType.CHAPTER_CONTENT_UPDATE);
        }
        BookUtils.invalidateBook(this.getBookId());
        NavigatorCache.INSTANCE.publish(new ChapterChangeEvent(this));
    }

    /**
     * A blank or missing hide_toc_level gives the string "NONE".
     */
    public final String getHideTocLevel() {
        String level = this.getConfigString("hide_toc_level", null);
        return StringUtils.isBlank(level) ? "NONE" : level;
    }

    /**
     * Shows or hides the chapter (branch copies are hidden); stored in the config as "hidden".
     */
    public final void setVisible(boolean visible) {
        setConfig("hidden", visible ? null : Boolean.TRUE);
    }

    public boolean isHiddenChapterToc() {
        return this.getConfigBoolean("hide_chapter_toc", false);
    }

    public final boolean isExcludedFromSearch() {
        return this.getConfigBoolean("exclude_from_search", false);
    }

    public final boolean isExcludedFromNumbering() {
        return this.getConfigBoolean("exclude_from_numbering", false);
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        return toJsonWith(mode, null);
    }

    /**
     * Builds the JSON for the given mode. Id, type and a resolved title are always present, and
     * how the title is resolved depends on the mode. The publishing, when given, only changes the
     * API url. FORM mode overwrites the title with the raw stored text, placeholders included.
     */
    public final JsonObject toJsonWith(JsonMode mode, Publishing publishing) {
        JsonObject json = new JsonObject();
        json.putString("id", this.getId());
        json.putEnum("type", this.getType());
        if (mode == JsonMode.API) {
            json.putString("title", this.resolveTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
        } else {
            json.putString("title", this.resolveTitle(TextMode.REMOVE_MD));
        }
        if (this.isExcludedFromNumbering()) {
            json.putBoolean("excludeFromNumbering", true);
        }
        if (this.isRenumbered()) {
            json.putBoolean("renumbered", true);
        }
        if (mode == JsonMode.SIMPLE) {
            json.putInt("rate", this.rate);
        } else if (mode == JsonMode.API) {
            if (publishing != null) {
                // With a publishing, the anchor goes on its link; otherwise it goes on the viewer
                // path. For book "b1" and alias "intro", the path is "/r/viewer/book/b1#intro"
                // before toAbsoluteUrl.
                json.putString("url", AppUtils.toAbsoluteUrl(publishing.getLink() + "#" + this.getContextId()));
            } else {
                json.putString("url", AppUtils.toAbsoluteUrl("/r/viewer/book/" + this.getBookId() + "#" + this.getContextId()));
            }
        } else if (mode == JsonMode.PAGE) {
            json.putString("subtitle", this.resolveSubtitle(TextMode.REMOVE_MD));
            json.putString("creator", Users.getDisplayName(this.getCreator()));
            json.putLong("createTime", this.getCreateTimeInMillis());
            json.putLong("updateTime", this.getUpdateTimeInMillis());
        } else if (mode == JsonMode.FORM) {
            json.putString("title", this.title);
            json.putString("subtitle", this.subtitle);
            json.putString("author", this.author);
            json.putString("subject", this.subject);
            json.putString("postTime", this.getConfigString("post_time", null));
            json.putString("themeColor", this.getConfigString("theme_color", null));
            json.putString("icon", this.getConfigString("icon", null));
            json.putString("emoji", this.getConfigString("emoji", null));
            json.putString("themeImage", this.getConfigString("theme_image", null));
            // Book-level settings are only sent for chapters of an article or a book.
            Book book = this.getBook();
            if (book.isArticle() || book.isBook()) {
                json.putString("alias", alias);
                json.putEnum("sectionView", this.getSectionView());
                json.putArray("exclude", array -> {
                    if (!isWebExportable()) {
                        array.addString("WEB");
                    }
                    if (!isPdfExportable()) {
                        array.addString("PDF");
                    }
                    if (!isEpubExportable()) {
                        array.addString("EPUB");
                    }
                    if (!isRagExportable()) {
                        array.addString("RAG");
                    }
                });
                json.putBoolean("alwaysTop", this.isAlwaysTop());
                json.putBoolean("appendixPart", this.isAppendixPart());
                json.putString("hideTocLevel", this.getHideTocLevel());
                json.putBoolean("editDisabled", this.isEditDisabled());
                // Flags the chapter that the book names in its default_chapter_id config.
                if (this.getId().equals(book.getConfigString("default_chapter_id", null))) {
                    json.putBoolean("defaultChapter", true);
                }
                json.putBoolean("hideChapterToc", this.isHiddenChapterToc());
                json.putBoolean("excludeFromSearch", this.isExcludedFromSearch());
                json.putString("externalUrl", this.getExternalUrl());
            }
            // For blog types, the first CategoryMap targeting this chapter supplies the category,
            // and any further maps are ignored.
            if (type.isBlog()) {
                json.putBoolean("editDisabled", this.isEditDisabled());
                SectionView sectionView = this.getSectionView();
                if (sectionView != SectionView.NONE) {
                    json.putEnum("sectionView", sectionView);
                }
                List<CategoryMap> maps = ModelQueries.findAll(CategoryMap.class, Condition.ofPairs(
                    "R_TARGET_ID", this.getId()
                ));
                if (!maps.isEmpty()) {
                    json.putString("category", maps.get(0).getStringAttribute("R_CATEGORY_ID"));
                }
            }
        } else if (mode == JsonMode.VIEW) {
            json.putString("title", this.resolveTitle(TextMode.HTML_MD));
            json.putString("alias", alias);
            json.putString("icon", this.getIcon());
            json.putBoolean("renumbered", this.isRenumbered());
            json.putBoolean("editDisabled", this.isEditDisabled());
            if (StringUtils.isNotBlank(this.getExternalUrl())) {
                json.putString("externalUrl", this.getExternalUrl());
            }
            LabelManager.putLabelsForId(json, this.getId(), false);
            // For a reference chapter whose target exists, VIEW also describes that target chapter
            // and its book.
            if (this.hasReference()) {
                Chapter actualChapter = this.getActualChapter();
                if (actualChapter != null) {
                    Book book = actualChapter.getBook();
                    json.putObject("actual", obj -> {
                        obj.putObject("chapter", c -> {
                            c.putString("id", actualChapter.getId());
                            c.putString("title", actualChapter.resolveTitle(TextMode.HTML_MD));
                        });
                        obj.putObject("book", b -> {
                            b.putString("id", book.getId());
                            b.putString("title", book.formatTitle(TextMode.HTML_MD));
                        });
                    });
                }
            }
            if (!this.isWebExportable()) {
                json.putBoolean("excludeWeb", true);
            }
            if (!isPdfExportable()) {
                json.putBoolean("excludePdf", true);
            }
            if (!isEpubExportable()) {
                json.putBoolean("excludeEpub", true);
            }
            if (!isRagExportable()) {
                json.putBoolean("excludeRag", true);
            }
            json.putLong("updateTime", this.getUpdateTimeInMillis());
        } else if (mode == JsonMode.NAVIGATOR) {
            json.putBoolean("isChapter", true);
            // The navigator points at the source chapter for copies that carry ORIGINAL_ID, and at
            // this chapter otherwise.
            String id = this.getConfigString("ORIGINAL_ID", null);
            if (id == null) {
                id = this.getId();
            }
            json.putString("originalId", id);
            json.putString("content", this.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
            json.putString("contextId", this.getContextId());
            json.putString("subject", this.resolveSubject(TextMode.HTML_MD));
            json.putString("externalUrl", this.getExternalUrl());
            json.putString("icon", this.getIcon());
            json.putString("color", this.getConfigString("theme_color", null));
        }
        return json;
    }

    /**
     * True when the element's R_CHAPTER_ID equals this id; isForeignElement returns the negation.
     */
    public final boolean isOwnedBy(ChapterElement element) {
        return this.getId().equals(element.getStringAttribute("R_CHAPTER_ID"));
    }

    public final boolean isForeignElement(ChapterElement element) {
        return !isOwnedBy(element);
    }

    @Override
    public String toString() {
        // Joins the id and the raw title with a slash, e.g. "c1/Intro".
        return String.format("%s/%s", this.getId(), this.getTitle());
    }

    // lets another Chapter instance run Model's own implementation
    private List<ChapterElement> getOwnRemovedElements(Long timestamp) {
        return super.getRemovedElements(timestamp);
    }
}
