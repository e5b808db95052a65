package com.zensario.editor.controller;

import com.zensario.ErrorType;
import com.zensario.base.domain.Upload;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.CiteBreakProtector;
import com.zensario.book.domain.InlineImageImporter;
import com.zensario.book.editor.BacktickHtmlConverter;
import com.zensario.book.editor.history.CreateCommand;
import com.zensario.book.editor.history.MultiUpdateCommand;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;

import java.awt.color.CMMException;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;

/**
 * Inserts and updates image chapter elements in the editor.
 */
public class EditorImageController extends EditorBaseController {

    /**
     * Creates a new image element in {@code chapter}, places it between the elements
     * {@code id1} and {@code id2}, and adds it to {@code command}.
     *
     * @param command   the history command being built; the new element is added here
     * @param chapter   the chapter that owns the new element
     * @param id1       ID of the element before the insertion point
     * @param id2       ID of the element after the insertion point
     * @param params    JSON body containing the image settings
     * @param html      not used by this implementation
     * @return          the new {@link ChapterElement}
     */
    @Override
    protected final ChapterElement insertBetween(CreateCommand command, Chapter chapter, String id1, String id2, JsonObject params, StringBuilder html) {
        // A new image element; recordChange is passed true here, which the copy path does not do.
        ChapterElement ce = new ChapterElement();

        ce.setStyleType(StyleType.IMAGE);
        ce.setChapter(chapter);
        applyImageSettings(ce, params);
        ce.recordChange(id1, id2, true);
        command.addElement(ce);

        return ce;
    }

    /**
     * Applies the image settings from {@code params} to an existing element, saves it,
     * and adds it to the redo list of {@code command}.
     *
     * @param command   the history command being built
     * @param ce        the element to update
     * @param params    JSON body carrying the new image settings
     * @param html      not used by this implementation
     * @return          the updated {@link ChapterElement}
     */
    @Override
    protected final ChapterElement updateElement(MultiUpdateCommand command, ChapterElement ce, JsonObject params, StringBuilder html) {
        applyImageSettings(ce, params);
        ce.save();
        command.addRedoElement(ce);

        return ce;
    }

    /**
     * Applies the image settings from {@code params} to {@code ce}.
     *
     * <ul>
     *   <li><b>content</b> — resolved via {@link #resolveSource} and set only when not blank.</li>
     *   <li><b>mode</b> — stored in the element's config object.</li>
     *   <li><b>caption</b> — built by {@link #buildCaption}.</li>
     *   <li><b>omit_caption</b> — set when {@code omitCaption} is true, cleared otherwise.</li>
     *   <li><b>width / height</b> — removed from the config object unless the mode is {@code "file"}.</li>
     * </ul>
     *
     * @param ce     the element to update
     * @param params JSON body with image settings
     */
    private void applyImageSettings(ChapterElement ce, JsonObject params) {
        JsonObject config = ce.getConfigObject();
        String mode = params.getString("mode");
        String source = resolveSource(mode, params.getString("content"), config);

        // Blank content leaves the existing content unchanged, so resolving to null does not wipe
        // the current image.
        if (StringUtils.isNotBlank(source)) ce.setContent(source);

        config.putString("mode", mode);
        config.putString("caption", buildCaption(params));

        if (params.isTrue("omitCaption")) {
            ce.setConfig("omit_caption", true);
        } else {
            ce.setConfig("omit_caption", null);
        }

        // Stored dimensions only make sense for uploaded files, so other modes drop them.
        if (!"file".equals(mode)) {
            config.remove("width");
            config.remove("height");
        }

        ce.setConfigObject(config);
    }

    /**
     * Turns the raw content value from the editor into the element's content,
     * depending on the image mode.
     *
     * <ul>
     *   <li>{@code "file"} — content is an {@link Upload} ID; the image dimensions are read
     *       into {@code config} via {@link #readDimensions}. Returns the ID, the
     *       {@link ErrorType#UNSUPPORTED_IMAGE} string if the image cannot be read, or
     *       {@code null} if the ID is blank or no upload is found.</li>
     *   <li>{@code "other"} — passed through {@link BookUtils#addWmodeTransparent}.</li>
     *   <li>any other mode — returned as-is.</li>
     *   <li>{@code null} mode — {@code null} is returned.</li>
     * </ul>
     *
     * @param mode   the image mode (may be {@code null})
     * @param source the raw content value (may be {@code null} or blank)
     * @param config current config object (changed when dimensions are read)
     * @return the resolved content, or {@code null}
     */
    private String resolveSource(String mode, String source, JsonObject config) {
        if (mode == null) return null;

        switch (mode) {
            case "file":
                Upload image;

                if (StringUtils.isNotBlank(source) && (image = Upload.findUpload(source)) != null) {
                    if (readDimensions(image, config)) {
                        source = source;
                    } else {
                        // An unreadable upload stores the error name as the content, which is not
                        // blank, so it is still saved.
                        source = ErrorType.UNSUPPORTED_IMAGE.toString();
                    }
                } else {
                    source = null;
                }
                break;
            case "other":
                source = BookUtils.addWmodeTransparent(source);
                break;
            case "clip":
            case "reference":
            default:
                source = source;
                break;
        }

        return source;
    }

    /**
     * Reads the pixel dimensions of the uploaded image into {@code json}.
     *
     * <p>On failure the {@code width} and {@code height} keys are removed from
     * {@code json} and {@code false} is returned. The image is flushed afterwards.
     *
     * @param image the upload whose file is decoded
     * @param json  JSON config object receiving {@code width} and {@code height}
     * @return {@code true} if the dimensions were read, {@code false} otherwise
     */
    private static boolean readDimensions(Upload image, JsonObject json) {
        BufferedImage bi = null;

        try {
            bi = ImageIO.read(image.getFile());

            // A null result means no reader handled the file; it is treated as a read failure.
            if (bi == null) throw new NullPointerException();

            json.putInt("width", bi.getWidth());
            json.putInt("height", bi.getHeight());

            bi.flush();
        } catch (CMMException | NullPointerException | IOException e) {
            json.remove("width");
            json.remove("height");
            return false;
        } finally {
            if (bi != null) bi.flush();
        }

        return true;
    }

    /**
     * Builds the caption from the {@code caption} field of {@code params}.
     *
     * <p>The caption is first passed through {@link InlineImageImporter}; if that yields
     * {@code null} the caption is empty. Otherwise each text part handled by
     * {@link CiteBreakProtector} is converted to HTML, {@code &nbsp;} is replaced with a
     * space, the text is stripped, newlines become spaces and runs of spaces are
     * collapsed. The result is finally passed through {@link BacktickHtmlConverter}.
     *
     * @param params the JSON parameters containing the raw {@code caption} field
     * @return the caption HTML
     */
    private static String buildCaption(JsonObject params) {
        String caption = new InlineImageImporter().convertDataUris(params.getString("caption"));

        caption = caption == null ? "" : CiteBreakProtector.transformKeepingBreaks(caption, (text) -> {
            text = BookUtils.toHtml(text);
            text = text.replace("&nbsp;", " ");
            text = StringUtils.strip(text);
            text = text.replace("\n", " ");
            text = text.replaceAll("( )+", " ");

            return text;
        });

        return new BacktickHtmlConverter(caption).toHtml();
    }

}
