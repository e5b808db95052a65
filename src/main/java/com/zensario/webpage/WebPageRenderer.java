/*
 * Static helpers that turn web-page JSON into output. renderTag hands a JSON node to a TagHandler
 * chosen by its tagName, and addError collects error values on a node. putMainPage and
 * putFooterPage convert a WebPage through PageConverter, copy its head, style, CSS and script into
 * the layout Page, and store the converter's options JSON. renderContent walks a node tree and
 * writes plain HTML headings, lists and paragraphs through XmlWriter.
 */
package com.zensario.webpage;

import com.zensario.ErrorType;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ExportType;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.color.ColorType;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.wp.convert.PageContext;
import com.zensario.wp.convert.PageConverter;
import com.zensario.wp.handlers.BannerLoader;
import com.zensario.wp.handlers.BookChaptersHandler;
import com.zensario.wp.handlers.BookContentHandler;
import com.zensario.wp.handlers.ChildrenChecker;
import com.zensario.wp.handlers.ChildrenRequiredChecker;
import com.zensario.wp.handlers.EmptyHandler;
import com.zensario.wp.handlers.LabelMenuHandler;
import com.zensario.wp.handlers.NoopHandler;
import com.zensario.wp.handlers.OptionSetter;
import com.zensario.wp.handlers.TagHandler;
import com.zensario.wp.handlers.TitleChecker;

/**
 * A web-page renderer.
 */
public final class WebPageRenderer {

    /**
     * Processes the specified JSON object with the handler of its tag name.
     */
    public static void renderTag(PageContext context, JsonObject json) {
        // Nodes with no tagName or an unrecognized one are skipped silently, with no error added
        // to the JSON.
        String tagName = json.getString("tagName");
        // A new handler instance is created on each call, so no handler state carries over between
        // nodes.
        TagHandler handler;

        if (tagName != null) {
            switch (tagName) {
                case "r-action":
                    handler = new ChildrenChecker();
                    break;
                case "r-banner":
                    handler = new BannerLoader();
                    break;
                case "r-box":
                    handler = new BookContentHandler();
                    break;
                case "r-doc":
                    handler = new BookChaptersHandler();
                    break;
                case "r-html":
                    handler = new EmptyHandler();
                    break;
                case "r-list":
                    handler = new LabelMenuHandler();
                    break;
                case "r-option":
                    handler = new OptionSetter();
                    break;
                case "r-panel":
                    handler = new ChildrenRequiredChecker();
                    break;
                case "r-tab":
                    handler = new TitleChecker();
                    break;
                case "r-text":
                    handler = new NoopHandler();
                    break;
                default:
                    handler = null;
                    break;
            }

            if (handler != null) {
                // The context is handed to the handler before process runs, so the handler has it
                // while processing the node.
                handler.setSource(context);
                handler.process(json);
            }
        }
    }

    public static void addError(JsonObject json, ErrorType errorType) {
        addError(json, errorType.toString());
    }

    /**
     * The "error" key grows from a single string into an array. The first call stores a string;
     * the second turns it into an array holding both values; later calls append. For example, "A"
     * then "B" gives ["A","B"].
     */
    public static void addError(JsonObject json, String error) {
        JsonValue errorVal = json.getValue("error");
        if (errorVal == null) {
            json.putString("error", error);

        } else if (errorVal instanceof JsonArray) {
            ((JsonArray) errorVal).addString(error);

        } else {
            // The existing non-array value is kept as the first element, ahead of the new error.
            json.putArray("error", array -> {
                array.addValue(errorVal);
                array.addString(error);
            });
        }
    }

    public static void putMainPage(Page pg, JsonObject attributes, String pageId) {
        // Shortcut for web export with no background colour; an id that does not resolve to a PAGE
        // leaves the attributes unchanged.
        putMainPage(pg, attributes, WebPage.findById(pageId), null, ExportType.WEB);
    }

    /**
     * Puts the specified web page as the main page into {@code obj}.
     */
    public static void putMainPage(Page pg, JsonObject obj, WebPage page, ColorType bgColor, ExportType exportType) {
        JsonObject mainPage = buildPage(pg, page, bgColor, exportType);

        // obj is left untouched when buildPage returns null.
        if (mainPage != null) {
            obj.putValue("mainPage", mainPage);
        }
    }

    public static void putFooterPage(Page pg, JsonObject obj, String footerId) {
        JsonObject footerPage = buildPage(pg, WebPage.findById(footerId), null, ExportType.WEB);
        // A footer id that does not resolve to a PAGE adds no "footerPage" key.
        if (footerPage != null) {
            obj.putValue("footerPage", footerPage);
        }
    }

    /**
     * Builds the specified web page as fully exported JSON object. This method
     * can be used in a top-level page and the sub-page.
     */
    private static JsonObject buildPage(Page pg, WebPage page, ColorType color, ExportType exportType) {
        // Only pages of type WebPageType.PAGE are built; a null page or any other type yields
        // null.
        if (page != null && page.getType() == WebPageType.PAGE) {
            PageConverter converter = new PageConverter(exportType);
            PageContext context = converter.getContext();

            // The COLOR option is set before convert so the conversion can read it; the enum name
            // is lowercased, for example RED becomes "red".
            if (color != null) {
                context.setOption(WebPageOption.COLOR, color.toString().toLowerCase());
            }

            converter.convert(page);

            // The head, style and script are read only after convert has run on this context.
            if (context.hasHead()) {
                pg.setHeadHtml(context.getHead());
            }
            if (context.hasStyle()) {
                pg.addInlineStyle(context.getStyle());
            }
            WebPage.applyCss(converter, pg);
            if (context.hasScript()) {
                pg.addInlineScript(context.getScript());
            }

            // The options JSON produced by the converter becomes the stored page object.
            return converter.toOptions();

        } else {
            return null;
        }
    }

    /**
     * Renders the specified JSON object containing HTML content.
     */
    public static void renderContent(XmlWriter writer, JsonObject json) {
        // The title heading is written for any node that has a "title" key, whatever its tagName.
        if (json.hasKey("title")) {
            writer.openTag("h1").appendText(json.getString("title")).openTag("/h1");
        }

        String tagName = json.getString("tagName");
        if ("r-action".equals(tagName) || "r-list".equals(tagName)) {
            writer.openTag("ul");
            json.forEachObject("children", child -> {
                // Only children tagged r-item become list entries, and a missing title falls back
                // to the href as the link text.
                if ("r-item".equals(child.getString("tagName"))) {
                    String href = child.getString("href");
                    String title = child.getString("title");
                    if (title == null) {
                        title = href;
                    }
                    // The closing tag is written as openTag("/a"), like "/ul" elsewhere in this
                    // method.
                    writer.openTag("li").openTag("a", "href", href)
                            .appendText(title).openTag("/a");
                }
            });
            writer.openTag("/ul");

        } else if ("r-box".equals(tagName)) {
            writer.openTag("ul");
            // "posts" wins over "clips": when both keys exist, clips are ignored, and when neither
            // exists an empty list is written.
            if (json.hasKey("posts")) {
                json.forEachObject("posts", post -> {
                    writer.openTag("li")
                            .openTag("a", "href", "/r/document/view/" + post.getString("id"))
                            .appendText(post.getString("title")).openTag("/a");
                });

            } else if (json.hasKey("clips")) {
                json.forEachObject("clips", clip -> {
                    writer.openTag("li")
                            .openTag("a", "href", "/r/document/view/" + clip.getString("id"))
                            .appendText(clip.getString("title")).openTag("/a");
                });
            }
            writer.openTag("/ul");

        } else if ("r-doc".equals(tagName)) {
            writer.openTag("ol");
            if (json.hasKey("chapters")) {
                json.forEachObject("chapters", chapter -> {
                    writer.openTag("li")
                            .openTag("a", "href", "/r/document/view/" + chapter.getString("id"))
                            .appendText(chapter.getString("title")).openTag("/a");
                    // Only two levels are rendered; a "chapters" key inside a second-level chapter
                    // is not visited.
                    if (chapter.hasKey("chapters")) {
                        writer.openTag("ol");
                        chapter.forEachObject("chapters", c -> {
                            writer.openTag("li")
                                    .openTag("a", "href", "/r/document/view/" + c.getString("id"))
                                    .appendText(c.getString("title")).openTag("/a");
                        });
                        writer.openTag("/ol");
                    }
                });
            }
            writer.openTag("/ol");

        } else if ("r-html".equals(tagName) || "r-panel".equals(tagName) || "r-tab".equals(tagName)) {
            if (json.hasKey("children")) {
                // Container tags recurse into their children, so nesting is followed as deep as
                // the JSON goes.
                json.forEachObject("children", panel -> renderContent(writer, panel));
            }

        } else if ("r-text".equals(tagName)) {
            String href = json.getString("href");
            String body = json.getString("html");

            // With an href, the whole paragraph is wrapped in an anchor; without one it is written
            // bare.
            if (href != null) {
                writer.openTag("a", "href", href)
                        .openTag("p").appendText(body).openTag("/p")
                        .openTag("/a");
            } else {
                writer.openTag("p").appendText(body).openTag("/p");
            }

        } else if ("html".equals(json.getString("type"))) {
            writer.openTag("div").appendText(json.getString("text")).openTag("/div");
        }
    }

}
