/*
 * Packs the chosen web and PDF themes, web viewer layout and PDF page layout into one attachment
 * download. A StyleExporter collects the items named in the request data and exports them. It is
 * cleaned up afterwards whether or not sending succeeded.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleExporter;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

/**
 * Controller for style export.
 */
public class ExportStyleController extends BaseController {

    private static final Logger logger = Logger
	    .getLogger(ExportStyleController.class.getName());

    @AccessControl2(roles = { Role.WRITER })
    public void export(JsonObject data) throws FileNotFoundException,
	    UnsupportedEncodingException {
	StyleExporter exporter = new StyleExporter();
	try {
	    logger.info("style_export_started_by_" + currentUser());
	    // Both theme keys go through addTheme, while the two layout kinds each have their own
	    // method.
	    exporter.addTheme(data.getString("webTheme"));
	    exporter.addTheme(data.getString("pdfTheme"));
	    exporter.addWebViewerLayout(data.getString("webViewerLayout"));
	    exporter.addPdfPageLayout(data.getString("pdfPageLayout"));
	    sendAttachment(exporter.export());
	    logger.info("style_export_ended_by_" + currentUser());
	} finally {
	    // Cleanup also runs when adding, exporting or sending throws.
	    exporter.cleanup();
	}
    }
}
