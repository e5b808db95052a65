/*
 * Manages the font registry for editors: listing font families and faces, uploading font files,
 * showing a face's alternative fonts and removing fonts. An upload is written into the font
 * directory, registered through FontFile and announced over the cluster as FONT_UPLOAD. A removal
 * unregisters the face locally and broadcasts FONT_REMOVE. Every public method requires the editor
 * role.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.tool.event.EventType;
import com.zensario.font.AlternativeFont;
import com.zensario.font.FontFace;
import com.zensario.font.FontFamily;
import com.zensario.font.FontFile;
import com.zensario.font.FontRegistry;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class FontController extends BaseController {

    private static final Logger logger = Logger.getLogger(FontController.class.getName());

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult load() {
        // The page gets the same family tree that getFonts returns.
        return new ViewResult("Fonts", getFonts());
    }

    @AccessControl2(roles = Role.EDITOR)
    public JsonArray getFonts() {
        JsonArray json = new JsonArray();
        // Each family becomes an object holding its name and, under children, the JSON of each of
        // its faces.
        for (FontFamily family : FontRegistry.getInstance().getFamilies()) {
            json.addObject(obj -> {
                obj.putString("name", family.getName());
                obj.putArray("children", array -> {
                    for (FontFace font : family.getFaces()) {
                        array.addValue(font.toJson());
                    }
                });
            });
        }
        return json;
    }

    @AccessControl2(roles = Role.EDITOR)
    public JsonObject upload(HttpServletRequest request) {
        final File output;
        boolean replace;
        try {
            // Only the base name of the uploaded file name is used, so any directory parts are
            // dropped. replace records whether a file of that name existed before it is
            // overwritten.
            output = Preference.FONT_DIR.getFile(baseFileName(Upload.getFileName(request)));
            replace = output.exists();

            // The request body becomes the file contents, replacing any existing file of that
            // name.
            Files.copy(request.getInputStream(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
            FontFile.create(output).upload();
            ClusterBroadcaster.INSTANCE.broadcast(EventType.FONT_UPLOAD, event -> {
                event.putString("file", output.getName());
            });

            JsonObject json = new JsonObject();
            json.putBoolean("replace", replace);
            return json;

        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as is, without wrapping.
            throw rethrow(t);
        }
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult update(String uid) {
        FontFace font = FontRegistry.getInstance().findFace(uid);
        if (font == null) {
            throw ErrorType.ERROR_404.newException();
        }

        JsonObject json = font.toJson();
        // Alternatives come from AlternativeFont rows whose R_FONT equals uid; a row whose
        // alternative face is no longer registered is skipped.
        json.putArray("alternativeFonts", array -> {
            ModelQueries.forEach(AlternativeFont.class,
                    condition -> condition.addEqual("R_FONT", uid),
                    af -> {
                        FontFace alt = FontRegistry.getInstance().findFace(af.getAlternative());
                        if (alt != null) {
                            array.addObject(obj -> {
                                obj.putString("id", af.getAlternative());
                                obj.putString("name", alt.getFullName());
                                obj.putDouble("scale", af.getScale());
                            });
                        }
                    });
        });
        return new ViewResult("FontForm", json);
    }

    @AccessControl2(roles = Role.EDITOR)
    public void remove(String uid) {
        FontFace font = FontRegistry.getInstance().findFace(uid);
        if (font == null) {
            throw ErrorType.ERROR_404.newException();
        }

        // Bundled fonts cannot be removed.
        if (font.isBundled()) {
            throw new IllegalArgumentException("cannot_remove_default_font");
        }

        // The face is unregistered locally first and then announced to the cluster.
        FontRegistry.getInstance().unregister(uid);
        ClusterBroadcaster.INSTANCE.broadcast(EventType.FONT_REMOVE, obj -> obj.putString("id", uid));
        logger.info(new StringBuilder().append("font(").append(uid).append(")_removed_by_").append(currentUser()).toString());
    }

    @AccessControl2(roles = Role.EDITOR)
    public JsonArray getAllFonts() {
        JsonArray array = new JsonArray();
        // Returns a flat list of id and full name pairs, unlike getFonts, which groups faces by
        // family.
        for (FontFace font : FontRegistry.getInstance().getAllFaces()) {
            array.addObject(obj -> {
                obj.putString("id", font.getUniqueId());
                obj.putString("name", font.getFullName());
            });
        }
        return array;
    }

    private static String baseFileName(String fileName) {
        // Backslashes are turned into slashes so Windows-style paths are cut too, e.g.
        // "C:\fonts\Arial.ttf" gives "Arial.ttf". A null, empty, "." or ".." name is a 400.
        String name = fileName == null ? "" : new File(fileName.replace('\\', '/')).getName();
        if (name.isEmpty() || ".".equals(name) || "..".equals(name)) {
            throw ErrorType.ERROR_400.newException();
        }
        return name;
    }

    // Rethrows any throwable, including checked ones, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
