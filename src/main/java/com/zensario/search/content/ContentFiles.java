package com.zensario.search.content;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.PreferenceType;
import com.zensario.base.domain.UserPreference;
import com.zensario.book.domain.BookChangeDetector;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.ExportType;
import com.zensario.util.FileOps;

import java.io.File;

/**
 * Maps a book to its cached search content file: a preference keyed by source id records which
 * file name was last written, and the file lives in the content directory.
 */
final class ContentFiles
{
    /**
     * Return a File located in the content directory.
     *
     * @param fileName Name of the file
     * @return File
     */
    static File contentFile(String fileName)
    {
        return new File(Preference.DB_DIR.getDirectory("content"), fileName);
    }

    /**
     * Return the preference key under which the content file name of this book is stored.
     *
     * @param holder Book holder
     * @return String
     */
    static String contentFileName(BookHolder holder)
    {
        return formatContentName(holder, holder.getExportType());
    }

    /**
     * Return a content filename that can be used to search saved preferences.
     * When a content file is generated it stores this id for searching later.
     *
     * @param holder     Book holder
     * @param exportType Export type
     * @return String
     */
    private static String formatContentName(final BookHolder holder, final ExportType exportType)
    {
        // Keys differ only by export type, e.g. source id "42" gives "42_content" or
        // "42_content_include_hide", so both variants can be cached side by side.
        String pattern = "%s_content";
        if (exportType == ExportType.WEB_INCLUDE_HIDE)
        {
            pattern += "_include_hide";
        }

        return String.format(pattern, holder.getSourceId());
    }


    private final BookHolder holder;

    /**
     * Constructor.
     *
     * @param holder Book holder
     */
    ContentFiles(final BookHolder holder)
    {
        this.holder = holder;
    }

    /**
     * Return the content file saved on disk for this entity.
     *
     * @return File or null
     */
    final File findCachedFile()
    {
        // On a change both export variants are deleted, not just the current one, because either
        // could hold stale chapters.
        final boolean changed = BookChangeDetector.getInstance().hasChangedChapter(holder.getBook());

        // if we have changes then we delete the file since one is not created
        // until a request is made to load the chapters
        if (changed)
        {
            // delete any existing content file saved for this book
            final UserPreference pref1 = new UserPreference(contentFileName(holder), PreferenceType.APPLICATION);
            if (pref1.isSaved())
            {
                FileOps.deleteFile(contentFile(pref1.getValue()));
            }

            // delete for include hidden type too
            final UserPreference pref2 = new UserPreference(formatContentName(holder, ExportType.WEB_INCLUDE_HIDE), PreferenceType.APPLICATION);
            if (pref2.isSaved())
            {
                FileOps.deleteFile(contentFile(pref2.getValue()));
            }

            // Returning null forces a rebuild; the preference value is left in place and is
            // overwritten when the new file is written.
            return null;
        }

        // if existing file is different than the new one then delete
        final UserPreference pref = new UserPreference(contentFileName(holder), PreferenceType.APPLICATION);
        if (pref.isSaved())
        {
            final String fileName = pref.getValue();
            final File file = contentFile(fileName);
            if (file.exists())
            {
                // The stored name must equal the holder's current file name; a different name
                // means the cache belongs to an earlier state and is removed.
                if (holder.getFileName().equals(fileName))
                {
                    return file;
                }

                FileOps.deleteFile(file);
            }
        }

        return null;
    }
}
