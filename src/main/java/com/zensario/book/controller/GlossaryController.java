/*
 * Backs the glossary screens for writers: it lists glossaries visible to the current user, builds
 * a term tree for one locale, and creates, edits and deletes glossaries. It also links terms to
 * glossaries and imports or exports all terms as files. Glossaries are read from and registered in
 * the shared GlossaryCache singleton. Edits to an existing glossary are saved and broadcast across
 * the cluster, while new glossaries are added to the cache and granted to the current user as
 * owner. Changes to an existing glossary require canEdit for the current user; refusal is
 * signalled with IllegalAccessError.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.app.controller.I18nController;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.glossary.Glossary;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.book.glossary.GlossaryTransfer;
import com.zensario.book.glossary.TermGroup;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class GlossaryController extends BaseController {

    @AccessControl2(roles = Role.WRITER)
    public ViewResult load() {
        GlossaryCache glossaryCache = GlossaryCache.getInstance();
        JsonObject json = new JsonObject();
        json.putValue("languages", new I18nController().getLanguages());
        // Only glossaries that the cache returns for the current user are listed, serialized in
        // PAGE mode.
        json.putValue("glossaries", JsonConverter.toJsonArrayWithMode(glossaryCache.getGlossariesFor(currentUser()), JsonMode.PAGE));

        return new ViewResult("Glossary", json);
    }

    @AccessControl2(roles = Role.WRITER)
    public JsonArray getAllTerms(Locale locale) {
        if (locale == null) {
            throw new IllegalArgumentException("locale cannot be null");
        }
        GlossaryCache glossaryCache = GlossaryCache.getInstance();

        JsonArray array = new JsonArray();
        List<TermGroup> groups = TermGroup.getGroups();
        if (groups.isEmpty()) {
            GlossaryCache.getEntries(locale).forEach(c ->{
                // Only entries with a blank group id count as ungrouped; grouped entries appear
                // under their group instead.
                if (!StringUtils.isNotBlank(c.getGroupId())) {
                    array.addValue(c.toJson(JsonMode.SIMPLE));
                }
            });
        }
        else {
            array.addObject(obj -> {
                obj.putString("id", "root");
                obj.putString("name", "root");
                obj.putString("type", "GROUP");
                
                obj.putArray("children", children ->
                    GlossaryCache.getEntries(locale).forEach(c ->{
                        if (!StringUtils.isNotBlank(c.getGroupId())) {
                            children.addValue(c.toJson(JsonMode.SIMPLE));
                        }
                    })                    
                );                
            });
            
            groups.forEach(g -> array.addValue(g.toJsonWithChildren(locale)));
        }

        return array;
    }
    
    @AccessControl2(roles = Role.WRITER)
    public ViewResult create() {
        // A null id makes update skip loading a glossary, so the form opens empty.
        return update(null);
    }
    
    /**
     * Each non-null id is looked up in the cache and dereferenced directly.
     */
    @AccessControl2(roles = Role.WRITER)
    public ViewResult update(String id) {
        JsonObject json = new JsonObject();
        if (id != null) {
            GlossaryCache glossaryCache = GlossaryCache.getInstance();
            json.putValue("glossary", glossaryCache.getGlossary(id).toJson(JsonMode.FORM));
        }
        return new ViewResult("GlossaryForm", json);
    }
    
    @Transactional
    @AccessControl2(roles = Role.WRITER)
    public void save(JsonObject json) {
        String id = json.getString("id");
        // A blank id means create: a new Glossary is built and no permission check is needed. Any
        // other id loads the cached glossary, which the user must be allowed to edit.
        final Glossary glossary = StringUtils.isBlank(id) ? new Glossary() : GlossaryCache.getInstance().getGlossary(id);
        if (StringUtils.isNotBlank(id) && !glossary.canEdit(currentUser())) {
            throw new IllegalAccessError();
        }
        glossary.setName(json.getString("name"));
        glossary.setDescription(json.getString("description"));
        
        // New glossaries are stored by adding them to the cache, and the creator is then granted
        // ownership. Existing ones are saved directly and a GLOSSARY_REFRESH event is broadcast to
        // the other cluster nodes.
        if (StringUtils.isBlank(id)) {
            GlossaryCache.getInstance().addGlossary(glossary);
            AccessControlHelper.grantOwner(glossary, currentUser());
        }
        else {
            glossary.save();
            ClusterBroadcaster.INSTANCE.broadcast(EventType.GLOSSARY_REFRESH);
        }
    }
    
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void remove(String id) {
        GlossaryCache glossaryCache = GlossaryCache.getInstance();
        Glossary glossary = glossaryCache.getGlossary(id);
        
        // Access grants that have the glossary as subject are revoked before the glossary leaves
        // the cache.
        if (glossary.canEdit(currentUser())) {
            AccessControlHelper.revokeBySubject(glossary);
            glossaryCache.removeGlossary(glossary);
        }
        else {
            throw new IllegalAccessError();
        }
    }
    
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public JsonArray getAllocations(String id, Locale locale) {
        GlossaryCache glossaryCache = GlossaryCache.getInstance();
        Glossary glossary = glossaryCache.getGlossary(id);
        if (glossary != null) {
            // Returns the glossary's entries for the given locale; an unknown id gives 404.
            return JsonConverter.toJsonArrayWithMode(glossary.getEntriesForLocale(locale), JsonMode.SIMPLE);
        }
        else {
            throw ErrorType.ERROR_404.newException();
        }
    }
        
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void assign(JsonArray json, String id) {
        GlossaryCache glossaryCache = GlossaryCache.getInstance();
        if (!glossaryCache.getGlossary(id).canEdit(currentUser())) {
            throw new IllegalAccessError();
        }
        // Each string in the array is a term reference linked to glossary id. Permission is
        // checked once, up front, for the whole batch.
        json.forEachString(t -> glossaryCache.linkTerm(id, t));
    }
    
    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public void unassign(JsonArray json, String id) {
        GlossaryCache glossaryCache = GlossaryCache.getInstance();
        if (!glossaryCache.getGlossary(id).canEdit(currentUser())) {
            throw new IllegalAccessError();
        }
        json.forEachString(t -> glossaryCache.unlinkTerm(id, t));
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    public JsonObject uploadTerms(HttpServletRequest request) {
        try {
            File file = new File(Preference.IO_TEMP_DIR.getDirectory(), AppUtils.generateRandomHex());
            Files.copy(request.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);

            try {
                String fileName = Upload.getFileName(request);
                String extension = StringUtils.substringAfterLast(fileName, ".").toLowerCase(Locale.ROOT);

                int count = new GlossaryTransfer().importFile(file, extension);
                return new JsonObject("count", count);
            }
            finally {
                // The temp file is deleted whether the import succeeds or fails.
                FileOps.deleteFile(file);
            }
        }
        catch (Throwable e) {
            // Checked exceptions from the copy or the import are rethrown unchanged instead of
            // being wrapped.
            throw rethrow(e);
        }
    }

    @AccessControl2(roles = Role.WRITER)
    public void downloadTerms(String format) throws IOException {
        GlossaryTransfer transfer = new GlossaryTransfer();
        File file = null;
        try {
            if ("json".equals(format)) {
                file = transfer.exportJson();
                sendFileAs("glossary_terms.json", file, "application/json; charset=UTF-8", file.length());
            }
            else if ("csv".equals(format)) {
                file = transfer.exportCsv();
                sendFileAs("glossary_terms.csv", file, "text/csv; charset=UTF-8", file.length());
            }
            else {
                file = transfer.exportExcel();
                sendFile("glossary_terms.xlsx", file, file.length());
            }
        }
        finally {
            // The exported file is removed after it has been sent, or after a failure.
            FileOps.deleteFile(file);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
