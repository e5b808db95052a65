/*
 * Holds one PDF page layout: paper size, dimensions, margins, background colors keyed by type, and
 * positioned items. It is stored as a model whose R_CONTENT attribute carries the serialized
 * settings. save writes the fields into R_CONTENT through PageLayoutWriter before the model save
 * runs. loadContent reads R_CONTENT back through PageLayoutXmlReader and copies the parsed values
 * onto this instance, so an instance fetched from storage must call it before its settings reflect
 * the stored content. Static helpers build JSON for layout listings and for the editor's option
 * lists, and toJson chooses which fields to emit by JsonMode.
 */
package com.zensario.book.domain.layout;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.i18n.LocalizedText;
import com.zensario.font.FontRegistry;
import com.zensario.font.FontFace;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.pdf.syntax.font.simple.StandardType1FontType;
import com.zensario.theme.BorderStyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeType;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PdfPageLayout extends Model {

    private static final long serialVersionUID = 8813732229102149448L;

    /**
     * Each layout is serialized in SIMPLE mode, which falls into the last branch of toJson and
     * yields only id, display name and the two timestamps, in ascending R_NAME order.
     */
    public static JsonArray listAll() {
        JsonArray ja = new JsonArray();

        ModelQueries.forEach(PdfPageLayout.class, OrderBy.asc("R_NAME"),
                l -> ja.addValue(l.toJson(JsonMode.SIMPLE)));

        return ja;
    }

    /**
     * Builds the choice lists an editor needs in one object: border styles, paper sizes, font
     * families, font styles, text alignments and PDF themes.
     */
    public static JsonObject getOption() {
        JsonObject page_layout_option = new JsonObject();
        page_layout_option.putArray("borderStyles", ja -> {
            for (BorderStyleType borderStyleType : BorderStyleType.values()) {
                // Border styles whose supported() returns false are left out of the list.
                if (borderStyleType.supported()) {
                    ja.addValue(borderStyleType.toJson());
                }
            }
        });
        page_layout_option.putArray("paperSizes", pageSizes -> {
            for (PaperSize ps : PaperSize.values()) {
                pageSizes.addValue(ps.toJson());
            }
        });
        // Registered font faces come first, followed by the normal variants of the standard Type 1
        // fonts.
        page_layout_option.putArray("fontFamilies", ja -> {
            FontRegistry fontRegistry = FontRegistry.getInstance();
            for (FontFace f : fontRegistry.getAllFaces()) {
                ja.addValue(f.toJson());
            }
            for (StandardType1FontType t1Font : StandardType1FontType.getNormals()) {
                ja.addValue(t1Font.toJson());
            }
        });
        page_layout_option.putArray("fontStyles", ja -> {
            // Font styles and alignments pair a translated label with a fixed value; alignments
            // also carry an icon name.
            ja.addValue(new JsonObject("name", I18n.translate("label.normal"), "value", "normal"));
            ja.addValue(new JsonObject("name", I18n.translate("label.italic"), "value", "italic"));
            ja.addValue(new JsonObject("name", I18n.translate("label.bold"), "value", "bold"));
            ja.addValue(new JsonObject("name", I18n.translate("label.bold_italic"), "value", "bold_italic"));
        });
        page_layout_option.putArray("textAligns", ja -> {
            ja.addValue(new JsonObject("title", I18n.translate("label.align_left"), "value", "left", "icon", "format_align_left"));
            ja.addValue(new JsonObject("title", I18n.translate("label.align_right"), "value", "right", "icon", "format_align_right"));
            ja.addValue(new JsonObject("title", I18n.translate("label.align_center"), "value", "center", "icon", "format_align_center"));
            ja.addValue(new JsonObject("title", I18n.translate("label.align_justify"), "value", "justify", "icon", "format_align_justify"));
        });
        page_layout_option.putValue("themes", Theme.listByType(ThemeType.PDF));

        return page_layout_option;
    }

    /**
     * Raw stored name; getDisplayName may localize it, and toJson uses the raw form only in FORM
     * mode.
     */
    private String name;
    private String description;
    /**
     * Null until set or resolved by getLocale; once resolved, the value is kept in this field.
     */
    private Locale locale;
    /**
     * setPaperSize does not change height or width; the size label and the dimensions are set
     * separately, and these defaults go together with "A4".
     */
    private String paperSize = "A4"; // default page size
    private double height = 29.7;
    private double width = 21.0;

    private double marginTop = 2.54;
    private double marginBottom = 2.54;
    private double marginInsideLeft = 1.91;
    private double marginOutsideLeft = 1.91;
    private double marginInsideRight = 1.91;
    private double marginOutsideRight = 1.91;

    /**
     * Items from every page kind share this one list; getItemsByType filters it by page key.
     */
    private final List<PageLayoutItem> items = new ArrayList<>();
    /**
     * Insertion order is kept, so the VIEW JSON emits colors in the order they were first put.
     */
    private final Map<String, String> backgroundColors = new LinkedHashMap<>();

    public String getName() {
        return name;
    }

    public final void setName(final String name) {
        this.name = name;
    }

    /**
     * Outside service mode the raw name is returned unchanged, and in service mode it is passed
     * through LocalizedText.localize.
     */
    public String getDisplayName() {
        String displayName = name;
        if (AppUtils.isServiceMode()) {
            LocalizedText l = new LocalizedText();
            displayName = l.localize(displayName);
        }
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public final void setDescription(final String description) {
        this.description = description;
    }

    /**
     * A resolved value is cached in the field, so later calls ignore changes to the request
     * locale. A request language other than ko, ja or en leaves the field null, and the next call
     * tries again.
     */
    public Locale getLocale() {
        // falls back to the request locale's language when not set
        if (locale == null) {
            Locale l = RequestContext.getLocale();
            if (l != null) {
                // Only the language is kept, so a request locale "ko_KR" gives "ko". English is
                // always pinned to en_US, so "en_GB" also gives "en_US".
                switch (l.getLanguage()) {
                    case "ko": locale = new Locale(Locale.KOREAN.getLanguage());
                        break;
                    case "ja": locale = new Locale(Locale.JAPANESE.getLanguage());
                        break;
                    case "en": locale = new Locale(Locale.ENGLISH.getLanguage(), Locale.US.getCountry());
                        break;
                }
            }
        }
        return locale;
    }

    public final void setLocale(Locale locale) {
        this.locale = locale;
    }

    public String getPaperSize() {
        return paperSize;
    }

    public final void setPaperSize(final String paperSize) {
        this.paperSize = paperSize;
    }

    public double getHeight() {
        return height;
    }

    public final void setHeight(final double height) {
        this.height = height;
    }

    public double getWidth() {
        return width;
    }

    public final void setWidth(final double width) {
        this.width = width;
    }

    public double getMarginTop() {
        return marginTop;
    }

    public final void setMarginTop(final double marginTop) {
        this.marginTop = marginTop;
    }

    public double getMarginBottom() {
        return marginBottom;
    }

    public final void setMarginBottom(final double marginBottom) {
        this.marginBottom = marginBottom;
    }

    public double getMarginInsideLeft() {
        return marginInsideLeft;
    }

    public final void setMarginInsideLeft(final double marginInsideLeft) {
        this.marginInsideLeft = marginInsideLeft;
    }

    public double getMarginOutsideLeft() {
        return marginOutsideLeft;
    }

    public final void setMarginOutsideLeft(final double marginOutsideLeft) {
        this.marginOutsideLeft = marginOutsideLeft;
    }

    public double getMarginInsideRight() {
        return marginInsideRight;
    }

    public final void setMarginInsideRight(final double marginInsideRight) {
        this.marginInsideRight = marginInsideRight;
    }

    public double getMarginOutsideRight() {
        return marginOutsideRight;
    }

    public final void setMarginOutsideRight(final double marginOutsideRight) {
        this.marginOutsideRight = marginOutsideRight;
    }

    /**
     * Returns the live list, so changes through it alter this layout directly.
     */
    public List<PageLayoutItem> getItems() {
        return items;
    }

    public Map<String, String> getBackgroundColors() {
        return backgroundColors;
    }

    public final String getBackgroundColor(final String type) {
        return backgroundColors.get(type);
    }

    /**
     * A null, empty or whitespace-only color removes the entry for the type rather than storing
     * it.
     */
    public final void putBackgroundColor(final String type, final String backgroundColor) {
        if (StringUtils.isBlank(backgroundColor)) {
            backgroundColors.remove(type);
            return;
        }
        backgroundColors.put(type, backgroundColor);
    }

    /**
     * Matches on each item's page key, such as "chapter_first_page", and returns a new list in
     * original order. A null argument throws a NullPointerException because equals is called on
     * it.
     */
    public final List<PageLayoutItem> getItemsByType(String type) {
        List<PageLayoutItem> pageLayoutItems = new ArrayList<>();

        for (PageLayoutItem pageLayoutItem : items) {
            if (type.equals(pageLayoutItem.getPage())) {
                pageLayoutItems.add(pageLayoutItem);
            }
        }

        return pageLayoutItems;
    }

    public final void addItem(final PageLayoutItem item) {
        items.add(item);
    }

    public final void addItems(List<PageLayoutItem> toItems) {
        items.addAll(toItems);
    }

    /**
     * Serializes the current fields into R_CONTENT first, so the stored content always matches
     * this instance at save time.
     */
    @Override
    public boolean save() {
        StringWriter writer = new StringWriter();

        try {
            PageLayoutWriter pageLayoutWriter = new PageLayoutWriter(this);
            pageLayoutWriter.write(writer);
            // If write throws, the writer is still closed, the exception propagates, and
            // super.save is never reached.
            this.setAttribute("R_CONTENT", writer.toString());

        } finally {
            FileIoUtils.closeQuietly(writer);
        }
        return super.save();
    }

    public final void loadContent() {
        // loads the layout settings from the stored content
        String content = this.getStringAttribute("R_CONTENT");

        // Blank or missing content leaves every field at its current value, so a new layout keeps
        // the defaults.
        if (StringUtils.isNotBlank(content)) {
            PageLayoutXmlReader pageLayoutXmlReader = new PageLayoutXmlReader();
            PdfPageLayout pageLayout = pageLayoutXmlReader.read(new StringReader(content));

            // The parsed layout is only a carrier; its scalar values overwrite these fields one by
            // one.
            paperSize = pageLayout.paperSize;
            height = pageLayout.height;
            width = pageLayout.width;
            marginTop = pageLayout.marginTop;
            marginBottom = pageLayout.marginBottom;
            marginInsideLeft = pageLayout.marginInsideLeft;
            marginOutsideLeft = pageLayout.marginOutsideLeft;
            marginInsideRight = pageLayout.marginInsideRight;
            marginOutsideRight = pageLayout.marginOutsideRight;
            // Colors and items are merged into the existing map and list rather than replacing
            // them, so entries already held stay in place.
            backgroundColors.putAll(pageLayout.backgroundColors);
            items.addAll(pageLayout.items);

            // The default is only added when no items exist after the merge. For example, stored
            // content with no items gets five START_CONTENT_HERE items, one per first-page kind.
            if (items.isEmpty()) {
                // add default positions
                // chapter_first_page, part_first_page, appendix_first_page, front_matter_first_page, back_matter_first_page
                // top:300px
                String[] firstPages = {
                    "chapter_first_page", "part_first_page", "appendix_first_page", "front_matter_first_page", "back_matter_first_page"};
                PageLayoutItem item;
                for (String firstPage : firstPages) {
                    item = PageLayoutItem.create(PdfPageLayoutItemType.START_CONTENT_HERE, firstPage);
                    item.setProperty("left", "0"); // left start
                    item.setProperty("top", "300px");

                    items.add(item);
                }
            }
        }
    }

    public final PdfPageLayout copy() {
        // returns a copy of this layout under a copy name
        loadContent();
        // loadContent has just run, so the values copied below include the stored content and not
        // only the in-memory defaults.
        PdfPageLayout pdfPageLayout = new PdfPageLayout();
        // The locale is not carried over, so the copy resolves its own through getLocale.
        pdfPageLayout.name = AppUtils.makeCopyName(name, 100);
        pdfPageLayout.description = description;
        pdfPageLayout.paperSize = paperSize;
        pdfPageLayout.height = height;
        pdfPageLayout.width = width;
        pdfPageLayout.marginTop = marginTop;
        pdfPageLayout.marginBottom = marginBottom;
        pdfPageLayout.marginInsideLeft = marginInsideLeft;
        pdfPageLayout.marginOutsideLeft = marginOutsideLeft;
        pdfPageLayout.marginInsideRight = marginInsideRight;
        pdfPageLayout.marginOutsideRight = marginOutsideRight;
        pdfPageLayout.backgroundColors.putAll(backgroundColors);
        // The copy gets its own list and map, but the PageLayoutItem objects themselves are shared
        // with this layout.
        pdfPageLayout.items.addAll(items);

        return pdfPageLayout;
    }

    /**
     * Every mode emits id, createTime and updateTime. The name comes from the raw field in FORM
     * mode and from getDisplayName otherwise.
     */
    @Override
    public JsonObject toJson(JsonMode jsonMode) {
        JsonObject pageLayoutJson = new JsonObject();

        pageLayoutJson.putString("id", getId());

        if (jsonMode == JsonMode.FORM) {
            pageLayoutJson.putString("name", name);
            // getLocale is used rather than the field, so an unset locale is filled from the
            // request and may still come out null.
            pageLayoutJson.putLocale("locale", getLocale());
            pageLayoutJson.putString("description", description);
        } else if (jsonMode == JsonMode.VIEW) {
            // VIEW carries the full layout: dimensions, margins, the background color map as an
            // object, and each item's own JSON.
            pageLayoutJson.putString("name", getDisplayName());
            pageLayoutJson.putString("paperSize", paperSize);
            pageLayoutJson.putDouble("height", height);
            pageLayoutJson.putDouble("width", width);
            pageLayoutJson.putDouble("marginTop", marginTop);
            pageLayoutJson.putDouble("marginBottom", marginBottom);
            pageLayoutJson.putDouble("marginInsideLeft", marginInsideLeft);
            pageLayoutJson.putDouble("marginOutsideLeft", marginOutsideLeft);
            pageLayoutJson.putDouble("marginInsideRight", marginInsideRight);
            pageLayoutJson.putDouble("marginOutsideRight", marginOutsideRight);
            pageLayoutJson.putObject("backgroundColors", jo -> backgroundColors.forEach(jo::putString));
            pageLayoutJson.putArray("items", ja -> getItems().forEach(pageLayoutItem -> ja.addValue(pageLayoutItem.toJson())));
        } else {
            // Any other mode, SIMPLE included, adds just the display name.
            pageLayoutJson.putString("name", getDisplayName());
        }

        pageLayoutJson.putLong("createTime", getCreateTimeInMillis());
        pageLayoutJson.putLong("updateTime", getUpdateTimeInMillis());

        return pageLayoutJson;
    }

}
