/*
 * Reads and replaces the poster visual of a clip as JSON. save takes the clip id from the request
 * JSON, creates a new image upload from that same JSON, sets it as the clip's poster and replies
 * with its id. get finds the clip by path segment and writes one of three answers: an empty 100 by
 * 100 visual, a visual built around the poster image, or the stored visual text.
 */
package com.zensario.video.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.UploadType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.upload.ImageUpload;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.video.domain.Clip;

import org.apache.commons.lang3.StringUtils;

public class VideoVisualController extends BaseController {

    @Transactional
    public void save() {
        JsonObject jsonObject;
        String clipId = (jsonObject = requestJson()).getString("id");
        Clip clip = ModelQueries.getById(Clip.class, clipId);
        Upload poster;
        // The old poster's files are deleted only when it has a non-blank visual; a poster without
        // one keeps its files.
        if ((poster = clip.getPoster()) != null && StringUtils.isNotBlank(poster.getVisual())) {
            poster.deleteFiles(true);
        }
        Upload upload = new ImageUpload().createUpload(UploadType.CLIP_POSTER, jsonObject);
        clip.setAttribute("R_POSTER_ID", upload.getId());
        clip.save();
        writeJsonObject(json -> json.putString("id", upload.getId()));
    }

    public void get() {
        Clip clip;
        // A missing clip gives a 404 error instead of an empty visual.
        if ((clip = ModelQueries.findById(Clip.class, pathSegment(2))) == null) {
            throw ErrorType.ERROR_404.newException();
        }

        response.setContentType("application/json; charset=UTF-8");
        Upload poster;
        if ((poster = clip.getPoster()) == null) {
            writeJsonObject(json -> {
                json.putInt("width", 100);
                json.putInt("height", 100);
                json.putInt("count", 0);
                json.putValue("objects", new JsonArray());
            });
            return;
        }
        String visual;
        if (StringUtils.isBlank(visual = poster.getVisual())) {
            // no saved visual yet: build one that holds the poster image
            int[] imageSize;
            int width = (imageSize = poster.getImageSize())[0];
            int height = imageSize[1];
            writeJsonObject(json -> {
                // The canvas is 100 larger than the image each way, so a 640x480 poster gives
                // 740x580, with the image placed from (20,20) to (660,500).
                json.putInt("width", width + 100);
                json.putInt("height", height + 100);
                json.putInt("count", 1);
                json.putArray("objects", array -> array.addObject(object -> {
                    object.putString("type", "image");
                    object.putString("image", poster.getId());
                    object.putArray("point", point -> {
                        point.addInt(20);
                        point.addInt(20);
                        point.addInt(width + 20);
                        point.addInt(height + 20);
                    });
                }));
            });
        } else {
            // The stored visual is written unchanged, under the JSON content type set above.
            print(visual);
        }
    }
}
