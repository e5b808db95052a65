/*
 * Gives editors a screen to manage hyphenation patterns. It lists the patterns, uploads a pattern
 * file into the TeX directory as a new record for a locale, edits a pattern's exception list and
 * deletes patterns. Upload and rethrow work like the glossary upload: the request body is the
 * file, and checked exceptions pass through unwrapped.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.pdf.hyphenation.HyphenationPattern;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class HyphenationPatternController extends BaseController {
    private static final Logger logger = Logger.getLogger(HyphenationPatternController.class.getName());

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public ViewResult load() {
        // Built-in patterns are registered before the query, so they appear in the list.
        HyphenationPattern.registerBuiltInPatterns();

        JsonObject json = new JsonObject();
        json.putValue("patterns", ModelQueries.toJsonArray(HyphenationPattern.class, JsonMode.SIMPLE));
        return new ViewResult("HyphenationPattern", json);
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public JsonObject upload(Locale locale, HttpServletRequest request) {
        try {
            // Only the last path segment of the client's file name is kept, so the file always
            // lands directly in the TeX directory. Empty, "." and ".." names are refused.
            String fileName = new File(Upload.getFileName(request)).getName();
            if (fileName.isEmpty() || ".".equals(fileName) || "..".equals(fileName)) {
                throw new IllegalArgumentException("invalid file name");
            }
            File file = Preference.TEX_DIR.getFile(fileName);
            // An existing file with the same name is overwritten. The new record still gets saved,
            // so two records can point to one file.
            Files.copy(request.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            HyphenationPattern pattern = new HyphenationPattern();
            pattern.setLocale(locale);
            // Only the bare file name is stored, relative to the TeX directory.
            pattern.setPath(file.getName());
            pattern.save();
            return pattern.toJson(JsonMode.SIMPLE);
        }
        catch (Throwable e) {
            throw rethrow(e);
        }
    }
    
    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void update(HyphenationPattern pattern, JsonObject json) {
        pattern.setExceptions(json.getString("exceptions"));
        pattern.save();
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void remove(User user, HyphenationPattern pattern) {
        pattern.delete();
        // The log line is written after delete() and uses the pattern's string form and the user.
        logger.info(String.format("hyphenation_attern_file(%s)_removed_by_%s", pattern, user));        
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
