/*
 * Wraps a book that must be a video book and exposes its clips, formatted texts, theme image and
 * cached URL builder.
 */
package com.zensario.video.domain;

import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public final class VideoBook {

    private final Book book;

    private ClipUrls urls;

    public VideoBook(Book book) {
        // A null or non-video book is rejected at once, so every other method can rely on a video
        // book.
        if (book == null || !book.isVideo()) {
            throw new IllegalArgumentException();
        }
        this.book = book;
    }

    public final String getId() {
        return book.getId();
    }

    public final Book getBook() {
        return book;
    }

    public final String getTitle() {
        return book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD);
    }

    public final String getDescription() {
        return book.formatSubtitle(TextMode.HTML);
    }

    public final Locale getLocale() {
        return book.getLocale();
    }

    public final List<Clip> getClips() {
        // Queried again on every call, giving fresh Clip instances without children.
        return ModelQueries.findAll(Clip.class, condition -> condition.addEqual("R_BOOK_ID", book.getId()));
    }

    /**
     * The flag is passed on and decides whether hidden clips are filtered.
     */
    public final List<Clip> getClipTree(boolean filterHidden) {
        return buildClipTree(getClips(), filterHidden);
    }

    /**
     * Clips with a blank parent id, or with a parent missing from the list, become roots; all
     * others are appended to their parent's in-memory children. With filterHidden set, a hidden
     * clip is skipped, and so is a clip whose direct parent is hidden. Children accumulate on the
     * given Clip objects, so this expects instances fresh from getClips. The parent search scans
     * the whole list for each clip.
     */
    public static List<Clip> buildClipTree(List<Clip> clips, boolean filterHidden) {
        List<Clip> clipTree = new ArrayList<>();
        for (Clip clip : clips) {
            if (filterHidden && !clip.isVisible()) {
                continue;
            }
            String parentId;
            if (StringUtils.isBlank(parentId = clip.getStringAttribute("R_PARENT_ID"))) {
                clipTree.add(clip);
            }
            else {
                Optional<Clip> parent = clips.stream().filter(c -> c.getId().equals(parentId)).findFirst();
                if (parent.isPresent()) {
                    Clip p = parent.get();
                    if (filterHidden && !p.isVisible()) {
                        continue;
                    }
                    p.addChild(clip);
                }
                else {
                    clipTree.add(clip);
                }
            }
        }
        return clipTree;
    }

    public final ClipUrls getUrls() {
        // Created on first use and reused afterwards, so the publishing lookup runs once per
        // VideoBook.
        if (urls == null) {
            this.urls = new ClipUrls(this);
        }
        return this.urls;
    }

    public final boolean hasThemeImage() {
        return StringUtils.isNotBlank(book.getConfigString("theme_image", null));
    }

    public final String getThemeImage() {
        return book.getConfigString("theme_image", null);
    }

}
