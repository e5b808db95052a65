package com.zensario.search.content;

import com.zensario.AppVersion;
import com.zensario.base.domain.PreferenceType;
import com.zensario.base.domain.UserPreference;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Writes the collected chapters as one json file and then records its name under the book's
 * content preference key.
 */
class ContentFileWriter
{
    private static final Logger logger = Logger.getLogger(ContentFileWriter.class.getName());

    /**
     * Generates the content json file on disk from the chapter array.  If a file
     * of the same name exists then it will be replaced.
     *
     * @param holder   Book holder
     * @param chapters Array of chapter objects
     */
    static void writeContentFile(BookHolder holder, List<ChapterEntry> chapters)
    {
        try
        {
            final Book book = holder.getBook();
            final JsonObject json = new JsonObject("version", AppVersion.getProductName());
            json.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.REMOVE_MD));
            json.putString("subtitle", book.formatSubtitle(TextMode.REMOVE_MD));
            json.putString("themeId", holder.getTheme().getId());
            json.putArray("chapters", jarray -> chapters.forEach(chapter -> jarray.addValue(chapter.getChapterJson())));

            // save to disk
            final String fileName = holder.getFileName();
            // The file is written before the preference is set, so a failed write leaves the old
            // reference pointing at the old name.
            FileUtils.write(ContentFiles.contentFile(fileName), json.render(), StandardCharsets.UTF_8);

            // store file name reference
            final UserPreference pref = new UserPreference(ContentFiles.contentFileName(holder), PreferenceType.APPLICATION);
            pref.setValue(fileName);

            logger.info(String.format("create_content_file(%s/%s)", holder, fileName));
        }
        catch (IOException e)
        {
            // The IOException is rethrown unchecked, so a write failure propagates to the caller
            // of loadChapters.
            throw new RuntimeException(e);
        }
    }
}
