/*
 * Stores one resource found for a site as a Model: its URL, Markdown URL, type, site id and
 * optional chapter and upload ids, plus a JSON object for extra data such as pendingElements.
 * toJson exports the plain fields but not that JSON object.
 */
package com.zensario.markdown.domain;

import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

public class SiteLink extends Model {

    private static final long serialVersionUID = 1L;

    private String url;
    public String getUrl() {
        return this.url;
    }
    public final void setUrl(String url) {
        this.url = url;
    }

    private String markdownUrl;
    public String getMarkdownUrl() {
        return this.markdownUrl;
    }
    public final void setMarkdownUrl(String markdownUrl) {
        this.markdownUrl = markdownUrl;
    }

    private SiteResourceType type;
    public SiteResourceType getType() {
        return this.type;
    }
    public final void setType(SiteResourceType type) {
        this.type = type;
    }

    /**
     * Created on the first getJson call, so getJson and getPendingElements never work on a null
     * object.
     */
    private JsonObject json;
    public JsonObject getJson() {
        if (json == null) {
            json = new JsonObject();
        }
        return json;
    }
    public JsonArray getPendingElements() {
        return this.getJson().getArray("pendingElements");
    }

    private String siteId;
    public final void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    private String chapterId;
    public String getChapterId() {
        return this.chapterId;
    }
    public final void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    private String uploadId;
    public String getUploadId() {
        return this.uploadId;
    }
    public final void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }

    @Override
    public JsonObject toJson(JsonMode mode) {
        // The local json shadows the field of the same name; the stored JSON object and any update
        // time are not exported, and mode is not read.
        JsonObject json = new JsonObject();
        json.putString("id", this.getId());
        json.putString("url", this.url);
        json.putString("markdownUrl", this.markdownUrl);
        json.putEnum("type", this.type);
        json.putString("siteId", this.siteId);
        json.putString("chapterId", this.chapterId);
        json.putString("uploadId", this.uploadId);
        json.putLong("createTime", this.getCreateTimeInMillis());
        return json;
    }

}
