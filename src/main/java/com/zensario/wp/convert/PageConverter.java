/*
 * Turns a web page's HTML into a JSON array of top-level components, while head, style and script
 * text is collected into the context. convert parses the HTML, preloads referenced books, and for
 * each top-level node builds JSON, applies context defaults, rewrites row and column spans and
 * recurses via convertElement. A final convertChildren pass renders r-list tags and, for HTML
 * export, rewrites links. toOptions and toHtml then read the components that convert gathered.
 */
package com.zensario.wp.convert;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.book.domain.ExportType;
import com.zensario.book.page.WebPage;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.webpage.WebPageOption;
import com.zensario.webpage.WebPageRenderer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

public final class PageConverter {

    @Getter
    private final PageContext context;
    /**
     * Top-level components only, excluding head, style and script. It is never cleared, so calling
     * convert twice appends a second page's components.
     */
    private final JsonArray components = new JsonArray();
    /**
     * Set once any row or column span is seen, and never reset.
     */
    private boolean grid = false;
    @Getter
    private final Set<String> classNames = new HashSet<>();

    public PageConverter(ExportType exportType) {
        this(exportType, null);
    }

    private PageConverter(ExportType exportType, String pageId) {
        this.context = new PageContext(exportType, null);
    }

    public final void convert(WebPage page) {
        context.setPage(page);
        String html = page.getHtml();
        if (StringUtils.isBlank(html)) {
            return;
        }
        final Node root = new HtmlParser(html).parseAndClean(true);
        if (root == null) {
            return;
        }
        final List<Node> nodes = root.getChildren();
        // Runs before any tag is rendered, so the referenced books are loaded into the context in
        // one batch first.
        new BookIdCollector(context, nodes);
        for (Node node : nodes) {
            final JsonObject jsonObject = node.toJson(true);
            context.applyOptions(jsonObject);
            if (jsonObject.hasKey("row")) {
                jsonObject.putString("row", convertGridSpan(jsonObject.getString("row")));
            }
            if (jsonObject.hasKey("column")) {
                jsonObject.putString("column", convertGridSpan(jsonObject.getString("column")));
            }

            final String tagName = jsonObject.getString("tagName");
            // head, style and script still pass through convertElement so their text reaches the
            // context; they are just not listed as components.
            if (!("head".equals(tagName) || "style".equals(tagName) || "script".equals(tagName))) {
                components.addValue(jsonObject);
            }
            convertElement(jsonObject, node);
        }

        // Runs only after the whole tree is built, so it sees every nested children array.
        convertChildren(components);
    }

    private String convertGridSpan(String s) {
        // 将“起-止”形式的跨度转换为grid的“起 / 止+1”写法，并切换为grid布局
        if (s == null) {
            return null;
        }
        grid = true;
        // A value without a dash, such as "2", is returned unchanged but still switches the layout
        // to grid.
        if (s.contains("-")) {
            StringBuilder sb = new StringBuilder();

            for (String item : s.split("-")) {
                String text = item.trim();
                if (sb.length() > 0) {
                    sb.append(" / ");
                    if (NumberUtils.isCreatable(text)) {
                        // Parts are trimmed, so "2 - 3" gives "2 / 4"; with three parts, "1-2-3"
                        // gives "1 / 3 / 4".
                        sb.append(Integer.parseInt(text) + 1);
                    }
                } else {
                    sb.append(text);
                }
            }
            return sb.toString();
        } else {
            return s;
        }
    }

    private void convertChildren(JsonArray children) {
        if (children == null) {
            return;
        }
        children.forEachObject(jsonObject -> {
            String tagName = jsonObject.getString("tagName");
            // An r-list is rendered and its own children are not visited.
            if ("r-list".equals(tagName)) {
                WebPageRenderer.renderTag(context, jsonObject);
                return;
            } else if ("r-text".equals(tagName) && context.getExportType() == ExportType.HTML) {
                final String href = jsonObject.getString("href");
                if (href != null && href.startsWith("/")) {
                    String uri = href.substring(1);
                    if (uri.contains("#")) {
                        uri = uri.replace("#", ".html#");
                    } else {
                        uri = uri + ".html";
                    }
                    jsonObject.putString("href", uri);
                }
            }

            if (jsonObject.hasKey("children")) {
                convertChildren(jsonObject.getArray("children"));
            }
        });
    }

    private void convertElement(JsonObject jsonObject, Node node) {
        if (node.isText()) {
            String s = node.toMarkdown();
            // Blank text leaves the object without type or text.
            if (StringUtils.isNotBlank(s)) {
                jsonObject.putString("type", "plain");
                jsonObject.putString("text", s);
            }
            return;
        }

        final String tagName = jsonObject.getString("tagName");
        if (tagName == null) {
            return;
        }

        String className = jsonObject.getString("class");
        if (className != null) {
            for (String item : className.trim().split(" ")) {
                classNames.add(item.trim());
            }
        }

        // These tags render before their children are converted. r-text additionally stores its
        // inner markup and skips the children entirely.
        if ("r-banner".equals(tagName) || "r-doc".equals(tagName) || "r-box".equals(tagName) || "r-html".equals(tagName)) {
            WebPageRenderer.renderTag(context, jsonObject);
        } else if ("r-text".equals(tagName)) {
            WebPageRenderer.renderTag(context, jsonObject);
            jsonObject.putString("html", node.innerHtml());
            return;
        } else if ("head".equals(tagName)) {
            context.appendHead(node.toString());
            return;
        } else if ("style".equals(tagName)) {
            context.appendStyle(node.toMarkdown());
            return;
        } else if ("script".equals(tagName)) {
            context.appendScript(node.toMarkdown());
            return;
        } else if (!tagName.startsWith("r-")) {
            jsonObject.putString("type", "html");
            jsonObject.putString("text", node.toString());
        }

        final List<Node> children = node.getChildren();
        if (!children.isEmpty()) {
            jsonObject.putArray("children", array ->
                    children.forEach(child -> {
                        // Blank text children are dropped from the children array.
                        if (child.isText() && !StringUtils.isNotBlank(child.toMarkdown())) {
                            return;
                        }
                        final JsonObject json = child.toJson(true);
                        context.applyOptions(json);
                        array.addValue(json);
                        convertElement(json, child);
                    }));
        }

        // These tags render after their children are converted, so the renderer sees the finished
        // children array.
        if (tagName.equals("r-action") || tagName.equals("r-option") || tagName.equals("r-panel") || tagName.equals("r-tab")) {
            WebPageRenderer.renderTag(context, jsonObject);
        }
    }

    public final JsonObject toOptions() {
        final JsonObject jsonObject = new JsonObject();
        // Grid if convert met any row or column span, otherwise flex.
        jsonObject.putString("layout", grid ? "grid" : "flex");
        jsonObject.putString("gap", context.getOption(WebPageOption.GAP));
        jsonObject.putValue("components", components);
        return jsonObject;
    }

    public final String toHtml() {
        final XmlWriter writer = new XmlWriter();
        // All top-level components are written in order into one writer.
        components.forEachObject(jsonObject ->
                WebPageRenderer.renderContent(writer, jsonObject));
        return writer.toString();
    }
}
