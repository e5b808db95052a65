/*
 * Removes cached search-content files for a book and for each publishing that PublishingLookup
 * finds for it, and does nothing unless the book's type supports content search. Each id yields
 * two preference keys, and a file is deleted only when the preference for its key is saved.
 */
package com.zensario.book.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.PreferenceType;
import com.zensario.base.domain.UserPreference;
import com.zensario.util.FileOps;

import java.io.File;

final class ContentCacheCleaner
{
    final void clearContentCache(Book book)
    {
        if (!book.getType().isSupportSearchContent())
            return;

        clearBookCache(book.getId());
        for (Publishing pub : PublishingLookup.findAllByBook(book))
            clearBookCache(pub.getId());
    }

    private void clearBookCache(String bookId)
    {
        deleteCacheFile(bookId + "_content");
        deleteCacheFile(bookId + "_content_include_hide");
    }

    private static void deleteCacheFile(String fileName)
    {
        UserPreference pref = new UserPreference(fileName, PreferenceType.APPLICATION);
        if (pref.isSaved())
        {
            // The saved preference value is the file name inside the content folder under DB_DIR,
            // so the preference must be read before it is deleted.
            File file = new File(new File(Preference.DB_DIR.getString(), "content"), pref.getValue());
            FileOps.deleteFile(file);

            pref.delete();
        }
    }
}
