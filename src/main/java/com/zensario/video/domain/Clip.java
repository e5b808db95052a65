/*
 * Represents one clip of a video book, stored as a model row whose attributes point to its book
 * (R_BOOK_ID), media upload (R_UPLOAD_ID), poster upload (R_POSTER_ID), parent clip (R_PARENT_ID)
 * and a JSON options blob (R_JSON). The options are parsed once into a cached JsonObject, and
 * every mutator that changes them writes the rendered JSON back through storeOptions. Per-upload
 * playback metadata lives inside the options under the key "upload_<upload id>". Child clips are
 * kept only in memory, filled by tree building, and are walked recursively by the export.
 */
package com.zensario.video.domain;

import com.zensario.api.domain.Label;
import com.zensario.api.domain.LabelManager;
import com.zensario.base.domain.Upload;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class Clip extends Model {

    private static final long serialVersionUID = 2584974757477223813L;

    private String title;

    private String description;

    private ClipType type;

    /**
     * Lazily parsed copy of R_JSON; once filled it is the working copy, and changes reach the
     * attribute only through storeOptions or an explicit setAttribute.
     */
    private JsonObject options;

    public String getTitle() {
        return this.title;
    }

    public final String getTitle(TextMode mode) {
        return mode.get(this.title);
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getDescription(TextMode mode) {
        return mode.get(this.description);
    }

    public Book getBook() {
        // Looked up again on every call from the R_BOOK_ID attribute; nothing is cached.
        return BookUtils.findBookById(getStringAttribute("R_BOOK_ID"));
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public ClipType getType() {
        // A clip whose type was never set is reported as a plain CLIP.
        if (this.type == null) {
            return ClipType.CLIP;
        }
        return this.type;
    }

    public final void setType(ClipType type) {
        this.type = type;
    }

    public boolean isGroup() {
        // Compares the stored field directly, so a clip whose type is null is never a group.
        if (this.type == ClipType.GROUP) {
            return true;
        }
        return false;
    }

    public boolean isOther() {
        // A non-blank embed code marks the clip as OTHER even when its type field says something
        // else.
        if (this.type == ClipType.OTHER || StringUtils.isNotBlank(getOptions().getString("code"))) {
            return true;
        }
        return false;
    }

    public boolean isAudioFile() {
        Upload clipFile = getClipFile();
        if (clipFile == null) {
            return false;
        }
        String contentType = clipFile.getContentType();
        // Matches any audio MIME type by prefix, e.g. "audio/mpeg"; a null content type counts as
        // not audio.
        if (contentType != null && contentType.startsWith("audio")) {
            return true;
        }
        return false;
    }

    public final boolean hasMedia() {
        // For OTHER clips the embed code is the media, so an uploaded file is not checked.
        if (isOther()) {
            return StringUtils.isNoneBlank(getCode());
        }
        return StringUtils.isNotBlank(getStringAttribute("R_UPLOAD_ID"));
    }

    public Upload getClipFile() {
        return ModelQueries.findById(Upload.class, getStringAttribute("R_UPLOAD_ID"));
    }

    public final void setUpload(Upload upload) {
        Upload clipFile = getClipFile();
        if (clipFile != null) {
            JsonObject options = getOptions();
            // Replacing an upload drops the old upload's metadata entry and its stored files, then
            // removes any poster too, because the poster belonged to the old media.
            options.remove(String.format("upload_%s", clipFile.getId()));
            setAttribute("R_JSON", options.render());
            clipFile.deleteFiles(true);
            Upload poster = getPoster();
            if (poster != null) {
                setAttribute("R_POSTER_ID", null);
                poster.deleteFiles(true);
            }
        }
        String contentType = upload.getContentType();
        // The type only ever changes to AUDIO here; a non-audio upload keeps whatever type the
        // clip already had. The upload argument must not be null.
        if (contentType != null && contentType.startsWith("audio")) {
            this.type = ClipType.AUDIO;
        }
        setAttribute("R_UPLOAD_ID", upload.getId());
    }

    public final boolean hasPoster() {
        return StringUtils.isNotBlank(getStringAttribute("R_POSTER_ID"));
    }

    public Upload getPoster() {
        String posterId;
        // A blank poster id returns null without running a query.
        if (StringUtils.isBlank(posterId = getStringAttribute("R_POSTER_ID"))) {
            return null;
        }
        return ModelQueries.findById(Upload.class, posterId);
    }

    public String getCode() {
        return getOptions().getString("code");
    }

    public final void setCode(String code) {
        // A blank code is ignored unless the clip is already OTHER, so clearing an existing code
        // is possible but a blank code never turns a clip into OTHER.
        if (StringUtils.isNotBlank(code) || isOther()) {
            // A main clip keeps its MAIN_CLIP type even when it gets an embed code.
            if (this.type != ClipType.MAIN_CLIP) {
                this.type = ClipType.OTHER;
            }
            getOptions().putString("code", code);
            storeOptions();
        }
    }

    public final void setColor(String color) {
        // A blank color removes the key instead of storing an empty value.
        if (StringUtils.isBlank(color)) {
            getOptions().remove("color");
        }
        else {
            getOptions().putString("color", color);
        }
        storeOptions();
    }

    public JsonObject getOptions() {
        if (this.options == null) {
            String json;
            if (StringUtils.isNotBlank(json = getStringAttribute("R_JSON"))) {
                // R_JSON must hold a JSON object; another JSON value at the top level fails at
                // this cast.
                this.options = (JsonObject) new JsonParser(json).parseValue();
            }
            else {
                this.options = new JsonObject();
            }
        }
        return this.options;
    }

    // writes the options back into the R_JSON attribute
    private void storeOptions() {
        setAttribute("R_JSON", getOptions().render());
    }

    /**
     * Does nothing when the clip has no upload. Otherwise it writes id, duration, width and height
     * under the current upload's key, e.g. "upload_u7", so the values are tied to that file and
     * dropped when setUpload replaces it.
     */
    public final void updateMetadata(double duration, int videoWidth, int videoHeight) {
        Model clipFile = getClipFile();
        if (clipFile == null) {
            return;
        }
        JsonObject options = getOptions();
        JsonObject metadata = options.getOrCreateObject(String.format("upload_%s", clipFile.getId()), true);
        metadata.putString("id", clipFile.getId());
        metadata.putDouble("duration", duration);
        metadata.putInt("videoWidth", videoWidth);
        metadata.putInt("videoHeight", videoHeight);
        storeOptions();
    }

    public JsonObject getMetadata() {
        Model clipFile = getClipFile();
        if (clipFile == null) {
            return null;
        }
        JsonObject options = getOptions();
        // Returns null when the current upload has no metadata entry yet.
        return options.getObject(String.format("upload_%s", clipFile.getId()));
    }

    public String getDuration() {
        JsonObject metadata = getMetadata();
        if (metadata == null) {
            return "n/a";
        }
        // Fractions are truncated, then split: 3725.7 becomes 3725, giving 1 hour, 2 minutes, 5
        // seconds, "1:02:05"; 125 seconds gives "02:05" without an hour field.
        long totalSeconds = (long) metadata.getDouble("duration");
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        if (hours == 0) {
            return String.format("%02d:%02d", minutes, seconds);
        }
        return String.format("%d:%02d:%02d", hours, minutes, seconds);
    }

    public final void insertInBook(String id) {
        // The book id must be set before insert so that the new row is created inside that book.
        setAttribute("R_BOOK_ID", id);
        super.insert();
    }

    @Override
    public void delete() {
        // The stored files of the media and the poster are removed before the row itself is
        // deleted.
        Upload clipFile = getClipFile();
        if (clipFile != null) {
            clipFile.deleteFiles(true);
        }
        Upload poster = getPoster();
        if (poster != null) {
            poster.deleteFiles(true);
        }
        super.delete();
    }

    /**
     * In-memory only and never persisted; filled by addChild.
     */
    private List<Clip> children;

    public List<Clip> getChildren() {
        if (this.children == null) {
            return Collections.emptyList();
        }
        return this.children;
    }

    public final void addChild(Clip clip) {
        if (this.children == null) {
            this.children = new ArrayList<Clip>();
        }
        this.children.add(clip);
    }

    public final boolean isVisible() {
        // Visible unless the "hide" option is true; a missing key means visible.
        if (!getOptions().isTrue("hide")) {
            return true;
        }
        return false;
    }

    public final void setHidden(boolean hidden) {
        JsonObject options = getOptions();
        if (hidden) {
            // Showing a clip removes the key rather than storing false, keeping the options small.
            options.putBoolean("hide", true);
        }
        else {
            options.remove("hide");
        }
        storeOptions();
    }

    public final JsonObject toExportJson(final ClipUrls urls) {
        // The short form exports only public labels.
        return toExportJson(urls, true);
    }

    public final JsonObject toExportJson(final ClipUrls urls, final boolean publicLabelsOnly) {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        // The raw title, description and type field are exported, not the formatted text or the
        // CLIP default of getType.
        json.putString("title", title);
        json.putString("description", description);
        json.putEnum("type", type);
        if (hasMedia()) {
            json.putString("clipFile", getStringAttribute("R_UPLOAD_ID"));
            json.putString("path", urls.getStreamUrl(this));
        }
        // A stored poster upload wins; the YouTube thumbnail is only used when there is none.
        if (hasPoster()) json.putString("poster", getStringAttribute("R_POSTER_ID"));
        else {
            // without an uploaded poster, embedded YouTube players get their thumbnail
            String code = getCode();
            if (code != null && code.contains("https://www.youtube.com/embed")) {
                json.putString("posterUrl", toThumbnailUrl(code));
            }
        }
        json.putValue("options", getOptions());
        if (children != null && !children.isEmpty()) {
            // Children are exported through the one-argument form, recursing down the whole tree.
            json.putArray("children", array -> getChildren().forEach(clip -> array.addValue(clip.toExportJson(urls))));
        }
        // Group clips never carry labels in the export.
        if (!isGroup()) {
            List<Label> labels = LabelManager.getInstance().getLabelsByTarget(getId());
            if (!labels.isEmpty()) {
                json.putArray("labels", array -> labels.forEach(label -> {
                    // With publicLabelsOnly true, non-public labels are skipped, so the array may
                    // end up empty.
                    if (!publicLabelsOnly || label.isPublic()) array.addValue(label.toJson(JsonMode.SIMPLE));
                }));
            }
        }
        return json;
    }

    private static String toThumbnailUrl(String code) {
        int start = code.indexOf("/embed/");
        int end = code.indexOf("?", start);
        if (end == -1) {
            end = code.indexOf("\"", start);
        }
        String src;
        if (end != -1) {
            src = code.substring(start, end);
        }
        else {
            src = code.substring(start);
        }
        String videoId = src.replace("/embed/", "");
        return String.format("https://img.youtube.com/vi/%s/sddefault.jpg", videoId);
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        JsonObject json = new JsonObject();
        json.putString("id", getId());
        json.putEnum("type", getType());
        json.putString("title", getTitle());
        json.putLong("createTime", getCreateTimeInMillis());
        json.putLong("updateTime", getUpdateTimeInMillis());
        return json;
    }

}
