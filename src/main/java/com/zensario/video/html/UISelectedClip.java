/*
 * Renders the selected clip inside a panel whose width comes from the clip's metadata, either as
 * the clip's code text or as an audio or video player with one MP4 source. The export type decides
 * the paths. For HTML export, the clip is registered with the request's exporter, and the source
 * and poster become relative paths (file/NAME, image/get/ID). Otherwise they are absolute server
 * stream and image URLs. The book is resolved once, in the constructor, from R_BOOK_ID.
 */
package com.zensario.video.html;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Upload;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.ExportType;
import com.zensario.html.component.UIComponent;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.video.domain.Clip;
import com.zensario.video.domain.ClipType;
import com.zensario.video.domain.VideoBook;

import org.apache.commons.lang3.StringUtils;

public class UISelectedClip extends UIComponent<UISelectedClip> {

    private final ExportType exportType;

    private final VideoBook bookVideos;

    private final Clip clip;

    public UISelectedClip(Clip clip, ExportType exportType) {
        super();

        bookVideos = new VideoBook(BookUtils.findBookById(clip.getStringAttribute("R_BOOK_ID")));
        this.clip = clip;
        this.exportType = exportType;
    }

    @Override
    public final void renderTo(XmlWriter writer) {
        JsonObject metadata = clip.getMetadata();

        // Without metadata, the panel is 1044px wide and the player 1038 by 584. With metadata,
        // both widths use videoWidth, so the panel is exactly as wide as the player.
        writer.openTag(
                "div",
                "class", "r_selected_clip r_panel",
                "style", String.format("width: %dpx;", metadata == null ? 1044 : metadata.getInt("videoWidth")));
        writer.openTag("div", "class", "r_panel_inner");

        if (clip.isOther()) {
            writer.appendText(clip.getCode());
        } else {
            String tagName = clip.getType() == ClipType.AUDIO ? "audio" : "video";
            writer.openTag(
                    tagName,
                    "width", metadata == null ? 1038 : metadata.getInt("videoWidth"),
                    "height", metadata == null ? 584 : metadata.getInt("videoHeight"),
                    "controls", "controls",
                    "preload", "none",
                    "poster", getPoster());
            writer.openTag("source",
                    "src", getClipPath(),
                    "type", "video/mp4");
            writer.openTag("/" + tagName);
        }

        // These two closing divs match the inner panel and the outer panel opened above, in
        // reverse order.
        writer.openTag("/div");
        writer.openTag("/div");
    }

    /**
     * For HTML export, a clip the exporter does not register as an upload yields null, which is
     * then passed as the source src.
     */
    private String getClipPath() {
        if (exportType == ExportType.HTML) {
            Upload video = RequestContext.getExporter().registerClipUpload(clip);
            if (video != null) {
                return String.format("file/%s", video.getName());
            }
            return null;
        } else {
            return bookVideos.getUrls().getStreamUrl(clip);
        }
    }

    private String getPoster() {
        String posterId = clip.getStringAttribute("R_POSTER_ID");
        if (StringUtils.isBlank(posterId)) {
            return null;
        } else if (exportType == ExportType.HTML) {
            // When the preference is on and the upload record exists, its extension is appended,
            // with png passed as the fallback; for example, poster abc with a png extension
            // becomes image/get/abc.png.
            if (Preference.SUPPORT_HTML_IMAGE_EXTENSION.isTrue()) {
                Upload image = ModelQueries.findById(Upload.class, posterId);
                if (image != null) {
                    posterId = String.format("%s.%s", posterId, image.getExtensionOr("png"));
                }
            }
            return "image/get/" + posterId;
        } else {
            return "/r/image/get/" + posterId;
        }
    }

}
