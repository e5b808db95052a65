/*
 * Manages HTML exports of a library for editors. load returns the library summary and its export
 * files for the LibraryExport view, and build queues ExportLibraryHtmlWork for the current user.
 * remove deletes an export record in a transaction, and download sends a stored file. load and
 * download answer 404 while file export is disabled by preference.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.ExportType;
import com.zensario.epub.ExportLibraryHtmlWork;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.ModelQueries;
import com.zensario.work.WorkManager;

/**
 * Controller for library export.
 */
public class ExportLibraryController extends FileOutputController {

    @AccessControl2(roles = { Role.EDITOR })
    public ViewResult load(Library library) {
	// While file export is disabled, the page answers 404 as if it did not exist.
	if (Preference.DISABLE_FILE_EXPORT.isTrue())
	    throw ErrorType.ERROR_404.newException();
	JsonObject result = new JsonObject();
	result.putValue("library", library.toJsonForExport(null, JsonMode.SIMPLE));
	result.putValue("data", ExportFile.toJsonForLibrary(library));
	return new ViewResult("LibraryExport", result);
    }

    @AccessControl2(roles = { Role.EDITOR })
    public JsonObject build(Library library) {
	return WorkManager.instance.submit(new ExportLibraryHtmlWork(currentUser(), library));
    }
    
    /**
     * Deletion is accepted only by POST and runs in a transaction.
     */
    @AccessControl2(roles = { Role.EDITOR }, method = HttpMethod.POST)
    @Transactional
    public void remove(ExportFile exportFile) {
	exportFile.delete();
    }

    @AccessControl2(roles = { Role.EDITOR })
    public void download(String reference) {
	if (Preference.DISABLE_FILE_EXPORT.isTrue())
	    throw ErrorType.ERROR_404.newException();
	// The reference is first treated as the id of an exported item of HTML type, then as the
	// ExportFile's own id. If neither matches, the result is 404.
	ExportFile exportFile = ExportFile.findByReferenceAndType(reference,
		ExportType.HTML);
	if (exportFile == null)
	    exportFile = ModelQueries.findById(ExportFile.class, reference);
	if (exportFile != null)
	    sendFile(exportFile.getFileName(), exportFile.getFile(),
		    exportFile.getSize());
	else
	    throw ErrorType.ERROR_404.newException();
    }
}
