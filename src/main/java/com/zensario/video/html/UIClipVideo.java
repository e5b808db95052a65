/*
 * Renders one clip either as its own code written as text, or as a 320 by 180 HTML audio or video
 * element with a single MP4 source. The clip's R_BOOK_ID attribute is used to look up its book,
 * and that book supplies the stream URL when the element is rendered.
 */
package com.zensario.video.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.BookUtils;
import com.zensario.html.component.UIComponent;
import com.zensario.video.domain.Clip;
import com.zensario.video.domain.ClipType;
import com.zensario.video.domain.VideoBook;

import org.apache.commons.lang3.StringUtils;

public class UIClipVideo extends UIComponent<UIClipVideo> {

    private final VideoBook book;

    private final Clip clip;

    public UIClipVideo(Clip clip) {
        // The owning book is resolved once, here, from the clip's R_BOOK_ID attribute, and
        // renderTo later uses it to build the source URL.
        this(new VideoBook(BookUtils.findBookById(clip.getStringAttribute("R_BOOK_ID"))), clip);
    }

    private UIClipVideo(VideoBook book, Clip clip) {
        super();
        this.book = book;
        this.clip = clip;
    }

    @Override
    public final void renderTo(XmlWriter writer) {
        if (clip.isOther()) {
            writer.appendText(clip.getCode());
        } else {
            // A blank R_POSTER_ID passes null as the poster attribute; otherwise the poster is an
            // absolute server image path such as /r/image/get/ID.
            String posterId = clip.getStringAttribute("R_POSTER_ID");
            String tagName = clip.getType() == ClipType.AUDIO ? "audio" : "video";
            writer.openTag(
                    tagName,
                    "width", 320,
                    "height", 180,
                    "controls", "controls",
                    "preload", "metadata",
                    "poster", StringUtils.isBlank(posterId) ? null : "/r/image/get/" + posterId);
            writer.openTag("source",
                    "src", book.getUrls().getStreamUrl(clip),
                    "type", "video/mp4");
            // The closing tag is written as an open tag with a leading slash and reuses the
            // element name chosen above, so audio and video clips each close their own element.
            writer.openTag("/" + tagName);
        }
    }

}
