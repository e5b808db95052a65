package com.zensario.book.domain;

import static com.zensario.book.domain.ChapterElementHelper.findElements;
import static com.zensario.book.domain.ChapterElementHelper.findElementsAcrossBooks;
import static com.zensario.model.Condition.ofPairs;
import static com.zensario.model.ModelQueries.findAll;
import static com.zensario.model.ModelQueries.findOne;

/**
 * The ChapterResolver class is a helper class for locating chapters and
 * chapter elements of a book by their alias.
 */
public final class ChapterResolver
{
    private final String bookId;
    private String chapterId;

    /**
     * Constructs a new ChapterResolver object for a given book.
     *
     * @param book
     *            a book object
     */
    public ChapterResolver(final Book book)
    {
        this(book.getId());
    }

    /**
     * Constructs a new ChapterResolver object for a given book ID.
     *
     * @param bookId
     *            a book ID
     */
    private ChapterResolver(final String bookId)
    {
        this.bookId = bookId;
    }

    /**
     * Locates the chapter of the current book that has the specified alias.
     *
     * @param alias
     *            an alias
     *
     * @return the chapter whose alias matches the given value; null if there is
     *         no match
     */
    public Chapter findChapter(final String alias)
    {
        // The alias only has to be unique within the book; the book ID narrows the lookup.
        return findOne(Chapter.class, condition -> {
            condition.addEqual("R_ALIAS", alias);
            condition.addEqual("R_BOOK_ID", bookId);
        });
    }

    /**
     * Locates the chapter element that has the specified alias.  First, we
     * check the elements whose chapter belongs to the current book.  If that
     * fails, we look among the elements found across books and accept one
     * whose chapter is referenced by a chapter of the current book.
     *
     * @param alias
     *            an alias
     *
     * @return an element; null if an element matching the given alias cannot
     *         be found
     */
    public ChapterElement findElement(final String alias)
    {
        // The first pass takes the first element whose chapter belongs to this book, with no
        // cross-reference needed.
        for (final ChapterElement element : findElements(
                condition -> condition.addEqual("R_ALIAS", alias)))
        {
            // The element's R_BOOK_ID is checked to see whether the element
            // belongs to the current book.
            if (bookId.equals(element.getChapter().getAttribute("R_BOOK_ID")))
                return element;
        }
        // The element may exist in another book; look for a chapter of the
        // current book that references the element's chapter.
        for (final ChapterElement element : findElementsAcrossBooks(
                condition -> condition.addEqual("R_ALIAS", alias)))
        {
            for (final Chapter chapter : findAll(
                    Chapter.class, ofPairs(
                            "R_REF_CHAPTER_ID", element.getStringAttribute(
                                    "R_CHAPTER_ID"))))
            {
                // chapterId is set only on a cross-book match; a later same-book match leaves the
                // old value in place.
                if (bookId.equals(chapter.getAttribute("R_BOOK_ID")))
                {
                    // Note that this is a side-effect; we record the ID of the
                    // referencing chapter.
                    chapterId = chapter.getId();
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Returns the ID of the referencing chapter recorded by the last
     * cross-book match in findElement; null until such a match happens.
     *
     * @return a chapter ID
     */
    public String getChapterId()
    {
        return chapterId;
    }
}
