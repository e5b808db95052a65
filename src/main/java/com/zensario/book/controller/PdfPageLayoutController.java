/*
 * Handles the editor pages and actions for PDF page layouts: listing, viewing, form, save, update,
 * delete, copy, and two previews. Layout geometry and background colours are read from request
 * JSON by applyLayoutFields and applyBackgroundColors, which updatePageLayout and previewLayout
 * share. previewText renders a styled text sample to an image and returns a URL, which
 * getPreviewTextImage then serves from the theme preview directory. previewLayout builds an
 * unsaved layout and exports the book with it, so layout edits can be seen before they are saved.
 */
package com.zensario.book.controller;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.book.domain.ExportFile;
import com.zensario.book.domain.PdfExporter;
import com.zensario.book.domain.layout.PageLayoutItemParser;
import com.zensario.book.domain.layout.PaperSize;
import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.book.domain.layout.PdfPageTemplates;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.pdf.preview.PreviewPanel;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;
import com.zensario.util.UnitConverter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class PdfPageLayoutController extends BaseController {

    private static final Logger log = Logger.getLogger(PdfPageLayoutController.class.getName());

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult load() {
        return new ViewResult("PdfPageLayouts", ModelQueries.toJsonArray(PdfPageLayout.class, JsonMode.SIMPLE));
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult view(PdfPageLayout layout) {
        // The layout's content is loaded before it is serialised; the shared layout options are
        // sent alongside it.
        layout.loadContent();

        JsonObject json = new JsonObject();

        json.putValue("layout", layout.toJson(JsonMode.VIEW));
        json.putValue("option", PdfPageLayout.getOption());

        return new ViewResult("PdfPageLayout", json);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult create() {
        return update(null);
    }

    @AccessControl2(roles = Role.EDITOR)
    public ViewResult update(PdfPageLayout layout) {
        JsonObject json = new JsonObject();

        if (layout != null) {
            json.putValue("layout", layout.toJson(JsonMode.FORM));
        }

        // The form lists every PaperSize constant, for new and existing layouts alike.
        json.putArray("paperSizes", array -> {
            for (PaperSize paperSize : PaperSize.values()) {
                array.addValue(paperSize.toJson());
            }
        });

        return new ViewResult("PdfPageLayoutForm", json);
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public JsonObject save(JsonObject json) {
        return ModelQueries.modify(
                PdfPageLayout.class, json.getString("id"), layout -> {
                    // A stored layout only reloads its content here and keeps its geometry. A new
                    // layout takes its geometry from the JSON and gets its default templates from
                    // PdfPageTemplates.addTemplates. Name, locale and description are set on both
                    // paths.
                    if (layout.isPersistent()) {
                        layout.loadContent();
                    } else {
                        applyLayoutFields(json, layout);
                        PdfPageTemplates templates = new PdfPageTemplates(layout);
                        templates.addTemplates();
                    }
                    layout.setName(json.getString("name"));
                    layout.setLocale(json.getLocale("locale"));
                    layout.setDescription(json.getString("description"));
                }
        ).toJson(JsonMode.SIMPLE);
    }

    private static void applyLayoutFields(JsonObject json, PdfPageLayout layout) {
        // Overwrites the paper size, height, width and every margin from the same-named JSON keys.
        layout.setPaperSize(json.getString("paperSize"));
        layout.setHeight(json.getDouble("height"));
        layout.setWidth(json.getDouble("width"));
        layout.setMarginTop(json.getDouble("marginTop"));
        layout.setMarginBottom(json.getDouble("marginBottom"));
        layout.setMarginInsideLeft(json.getDouble("marginInsideLeft"));
        layout.setMarginOutsideLeft(json.getDouble("marginOutsideLeft"));
        layout.setMarginInsideRight(json.getDouble("marginInsideRight"));
        layout.setMarginOutsideRight(json.getDouble("marginOutsideRight"));
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR)
    public void updatePageLayout(PdfPageLayout layout, JsonObject json) {
        // Geometry and background colours are replaced, then the items parsed from the "items"
        // array are added before saving.
        applyLayoutFields(json, layout);
        applyBackgroundColors(json, layout);

        PageLayoutItemParser parser = new PageLayoutItemParser();
        layout.addItems(PageLayoutItemParser.parseItems(json.getArray("items")));
        layout.save();
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    public void remove(PdfPageLayout layout) {
        layout.delete();
        // The name and id are read from the in-memory object after the delete, for the log line.
        log.info("pdf_page_layout(" + layout.getName() + "/" + layout.getId() + ")_removed_by_" + currentUser());
    }

    @Transactional
    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    public JsonObject copy(PdfPageLayout layout) {
        // The original name is kept for comparison. If the copy's name no longer ends with it, the
        // response carries nameTruncated=true.
        String originName = layout.getName();
        layout = layout.copy();
        layout.save();
        JsonObject json = layout.toJson(JsonMode.SIMPLE);
        if (!layout.getName().endsWith(originName)) {
            json.putBoolean("nameTruncated", true);
        }
        return json;
    }

    @AccessControl2(roles = Role.EDITOR)
    public JsonObject previewText(String pdfLayoutId, JsonObject json) {
        String imageUrl = null;
        String text = json.getString("text");
        String fontFamily = json.getString("fontFamily");
        String fontStyle = json.getString("fontStyle");

        // A blank fontFamily falls back to a fixed default family.
        if (StringUtils.isBlank(fontFamily)) {
            fontFamily = "NanumGothic";
        }

        if (StringUtils.isNotBlank(fontFamily)) {
            try {
                // Double quotes are stripped from the family name before it is used as
                // FONT_FAMILY.
                String family = fontFamily.replaceAll(Pattern.quote("\""), "");
                Style style = new Style(StyleType.NORMAL);
                // An alpha of 0 makes the background fully transparent, so only the text is drawn.
                style.putProperty(PropertyType.BACKGROUND_COLOR, "rgba(255, 255, 255, 0)");
                style.putProperty(PropertyType.COLOR, json.getString("color"));
                style.putProperty(PropertyType.FONT_FAMILY, family);
                style.putProperty(PropertyType.FONT_SIZE, json.getString("fontSize"));
                style.putProperty(PropertyType.FONT_STYLE, fontStyle);
                style.putProperty(PropertyType.LINE_HEIGHT, json.getString("lineHeight"));
                style.putProperty(PropertyType.TEXT_ALIGN, json.getString("textAlign"));

                try (NumberingContext context = NumberingContext.currentContext()) {
                    // The context is switched to PDF output. When pdfLayoutId names a layout, the
                    // context takes that layout's locale. Otherwise the id is used as a chapter
                    // element id, and the context takes that element's book.
                    context.setPdf();
                    PdfPageLayout layout = ModelQueries.findById(PdfPageLayout.class, pdfLayoutId);
                    if (layout != null) {
                        context.setLocale(layout.getLocale());
                    } else {
                        context.setBook(ChapterElementHelper.findElementCached(pdfLayoutId).getChapter().getBook());
                    }

                    PreviewPanel panel = new PreviewPanel(text, style);

                    // The requested width is converted to points, and the image is rendered under
                    // a random hex name. The returned URL points to getPreviewTextImage with
                    // is_temp=true.
                    imageUrl = String.format("/r/pdf_page_layout/get_preview_text_image/%s?is_temp=true",
                            panel.renderToImage(UnitConverter.toPoints(json.getString("width")), AppUtils.generateRandomHex()));
                }
            } catch (Exception ex) {
                // Any failure is only logged, and the response then carries a null url.
                // closeContext runs in every case.
                log.log(Level.SEVERE, ex.getMessage(), ex);
            } finally {
                NumberingContext.closeContext();
            }
        }

        return new JsonObject("url", imageUrl);
    }

    @AccessControl2(roles = Role.EDITOR)
    public void getPreviewTextImage() {
        File baseDir = new File(String.valueOf(Preference.THEME_PREVIEW_DIR.getDirectory()));
        // Path segment 2 is resolved against the preview directory. After normalising, it must lie
        // inside that directory and not be the directory itself, or the answer is 404. For
        // example, "../x" normalises to a path outside and is rejected.
        File file = new File(baseDir, pathSegment(2));
        Path basePath = baseDir.toPath().toAbsolutePath().normalize();
        Path filePath = file.toPath().toAbsolutePath().normalize();
        if (!filePath.startsWith(basePath) || filePath.equals(basePath)) {
            throw ErrorType.ERROR_404.newException();
        }
        // The is_temp query parameter is passed to sendImageFile as a flag.
        sendImageFile(file, "true".equals(stringParameter("is_temp")));
    }

    @AccessControl2(roles = Role.EDITOR)
    public void previewLayout(String pdfLayoutId, JsonObject json) throws IOException {
        String documentId = json.getString("document");

        Book book = BookUtils.findBookById(documentId);
        RequestContext.cacheModel(book);

        // 저장되지 않은 데이터로 export하기 위해서 임시로 book model을 재구성한다.
        PdfPageLayout layout = new PdfPageLayout();
        // The layout built here is never saved; it exists only for this export.
        applyLayoutFields(json, layout);
        applyBackgroundColors(json, layout);

        PageLayoutItemParser parser = new PageLayoutItemParser();
        layout.addItems(PageLayoutItemParser.parseItems(json.getArray("items")));

        book.setPageLayout(layout); // 임의로 부여하는 PDF_PAGE_LAYOUT.

        String pdfThemeId = json.getString("theme");
        // Unlike the layout, the chosen theme and layout ids are persisted on the book whenever
        // either differs from what is stored.
        if (!pdfThemeId.equals(book.getStringAttribute("R_PDF_THEME_ID")) || !pdfLayoutId.equals(book.getStringAttribute("R_PDF_PAGE_LAYOUT_ID"))) {
            book.setAttribute("R_PDF_THEME_ID", pdfThemeId);
            book.setAttribute("R_PDF_PAGE_LAYOUT_ID", pdfLayoutId);
            book.save();
        }

        PdfExporter pdfExporter = new PdfExporter();

        // The whole book is exported with no chapter into a new ExportFile. The file is inserted,
        // marked finished, and then sent.
        ExportFile file = ExportFile.createPdf(book.getId());
        pdfExporter.export(Files.newOutputStream(file.getFile().toPath()), book, null);
        file.insert();
        pdfExporter.markFinished();

        sendFile(file.getFileName(), file.getFile(), file.getSize());
    }

    private static void applyBackgroundColors(JsonObject json, PdfPageLayout layout) {
        // Existing colours are cleared first, so keys missing from the request are removed. A
        // request with no backgroundColors object leaves the layout with none.
        layout.getBackgroundColors().clear();
        JsonObject object = json.getObject("backgroundColors");
        if (object != null) {
            for (String key : object.getKeys()) {
                layout.putBackgroundColor(key, object.getString(key));
            }
        }
    }
}
