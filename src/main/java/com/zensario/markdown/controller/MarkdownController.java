/*
 * Turns content into Markdown for HTTP callers: it renders a stored chapter as Markdown text or
 * wrapped in JSON, shows an example view, and converts an external web page into Markdown. For a
 * web page, the URL is first accepted by checkPublicUrl and then fetched. MarkdownToHtmlConverter
 * splits the HTML into top-level blocks, each block is mapped to a styled ChapterElement, and the
 * elements are rendered with a default Theme. Stored chapters are located through ContentLocator
 * and BookHolder before ChapterMarkdownRenderer renders them.
 */
package com.zensario.markdown.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.book.controller.ViewerAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterType;
import com.zensario.book.domain.ExportType;
import com.zensario.book.viewer.ContentLocator;
import com.zensario.json.JsonObject;
import com.zensario.markdown.domain.ChapterMarkdownRenderer;
import com.zensario.markdown.domain.MarkdownToHtmlConverter;
import com.zensario.theme.StyleType;
import com.zensario.theme.Theme;
import com.zensario.theme.numbering.BookExporter;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.SneakyThrows;

public class MarkdownController extends BaseController
{
    @AccessControl2(allowAnonymous = true)
    public String view(User loginUser, String bookId, String chapterId)
    {
        ContentLocator contentLocator = new ContentLocator(bookId, chapterId);
        // A missing chapter ends the request with a 404 before any access check runs, while a
        // located but inaccessible book gives a 401.
        if(contentLocator.chapter == null) throw ErrorType.ERROR_404.newException();

        BookHolder book = new BookHolder(contentLocator.book, contentLocator.publishing, ExportType.WEB);
        if(!book.isAccessible()) throw ErrorType.ERROR_401.newException();

        // The content type is set on the response before the body is returned, so clients receive
        // the text as UTF-8 Markdown.
        response.setContentType("text/markdown; charset=UTF-8");
        return ChapterMarkdownRenderer.renderChapterWith(book, contentLocator.chapter);
    }

    @AccessControl2(allowAnonymous = true, handler = ViewerAccessHandler.class)
    public JsonObject chapter(User loginUser, String bookId, String chapterId)
    {
        BookHolder book = BookHolder.create(bookId);
        // Articles ignore chapterId and render their first chapter, while other books look the
        // chapter up by id.
        Chapter chapter = book.getBook().isArticle() ? book.getChapters().get(0) : book.findChapter(chapterId);
        return new JsonObject("md", ChapterMarkdownRenderer.renderChapterWith(book, chapter));
    }

    @AccessControl2(allowAnonymous = true)
    public ViewResult example()
    {
        return new ViewResult("MarkdownExample");
    }

    // Fetches the page at "url", maps its top-level HTML blocks to chapter elements and renders them with a default theme.
    @AccessControl2(allowAnonymous = true)
    @SneakyThrows
    public String get(JsonObject request)
    {
        String url = request.getString("url");
        // The URL is checked before any request is made, so only http or https hosts whose
        // resolved addresses all pass checkPublicUrl are fetched, and anything else throws
        // IllegalArgumentException.
        checkPublicUrl(url);

        HttpRequest httpRequest = new HttpRequest(url);
        String rawHtml = httpRequest.readBody("UTF-8").toString();

        MarkdownToHtmlConverter converter = new MarkdownToHtmlConverter();
        List<String> markdownHtmlItems = converter.convert(rawHtml);

        StringBuilder markdown = new StringBuilder();
        List<ChapterElement> elements = new ArrayList<>();

        markdownHtmlItems.forEach((html) -> {
            // Each item is parsed on its own, and only its first top-level node decides the
            // element type. Items whose tag matches no branch leave element null and are dropped.
            Node rootNode = new HtmlParser(html).parseAndClean(true);

            Node node = rootNode.firstChild();
            String tag = node.getTagName();
            ChapterElement element = null;

            if ("h1".equals(tag))
            {
                element = new ChapterElement();
                element.setStyleType(StyleType.HEADING1);
                element.setContent(node.innerHtml());
            }
            else if ("h2".equals(tag))
            {
                element = new ChapterElement();
                element.setStyleType(StyleType.HEADING2);
                element.setContent(node.innerHtml());
            }
            else if ("h3".equals(tag))
            {
                element = new ChapterElement();
                element.setStyleType(StyleType.HEADING3);
                element.setContent(node.innerHtml());
            }
            else if ("h4".equals(tag))
            {
                element = new ChapterElement();
                element.setStyleType(StyleType.HEADING4);
                element.setContent(node.innerHtml());
            }
            else if ("h5".equals(tag))
            {
                element = new ChapterElement();
                element.setStyleType(StyleType.HEADING4);
                element.setContent(node.innerHtml());
            }

            else if ("p".equals(tag))
            {
                element = new ChapterElement();
                element.setStyleType(StyleType.NORMAL);
                element.setContent(node.innerHtml());
            }

            else if ("div".equals(tag))
            {
                if (node.hasClass("code"))
                {
                    Node preTag = node.selectFirst("pre");
                    // Returning from the lambda skips just this item, like a continue, so a code
                    // div without a pre produces no element.
                    if (preTag == null) return;

                    element = new ChapterElement();
                    element.setStyleType(StyleType.CODE);
                    element.setContent(TextMode.HTML.get(preTag.innerHtml()));
                }
                else if (node.hasClass("image"))
                {
                    Node imgTag = node.selectFirst("img");
                    if (imgTag == null) return;
                    element = new ChapterElement();
                    element.setStyleType(StyleType.IMAGE);
                    element.setConfig("mode", "other");
                    String imgUrl;
                    // Only src values that do not start with "http" get the fixed docs host
                    // prepended, so "/assets/a.png" becomes that host followed by "/assets/a.png".
                    // A missing src stays null.
                    if (((imgUrl = imgTag.getAttribute("src")) != null) && !imgUrl.startsWith("http"))
                    {
                        imgUrl = "https://docs.github.com" + imgUrl;
                    }
                    element.setContent(imgUrl);
                }
            }

            else if ("ol".equals(tag) || "ul".equals(tag))
            {
                element = new ChapterElement();
                element.setStyleType("ol".equals(tag) ? StyleType.ORDERED_LIST : StyleType.UNORDERED_LIST);

                StringBuilder content = new StringBuilder();
                // Every child of every li becomes its own line prefixed with "* " and joined by
                // newlines, for ordered and unordered lists alike. For example, an li holding two
                // p nodes a and b yields "* a\n* b".
                node.getChildren().forEach((liNode) -> {
                    List<Node> liChildren = liNode.getChildren();
                    for (Node child : liChildren)
                    {
                        if (content.length() > 0)
                        {
                            content.append("\n");
                        }
                        content.append("* ").append(child.innerHtml());
                    }
                });
                element.setContent(content.toString());
            }

            if (element != null)
            {
                elements.add(element);
            }
        });

        BookHolder book = new BookHolder(new Book());
        // Rendering happens inside the try, so the exporter built on an empty book stays open
        // while the elements render and is closed before the Markdown is returned.
        try (BookExporter exporter = new BookExporter(book))
        {
            // mockup chapter
            Chapter chapter = new Chapter();
            chapter.setType(ChapterType.FRONT_CHAPTER);

            // The chapter is a front chapter with no stored book behind it, and it is passed to
            // exportChapter before any element renders.
            BookExporter.exportChapter(chapter);

            Theme theme = new Theme();
            // Elements render in page order with a fresh default Theme, and their outputs are
            // concatenated without separators.
            elements.forEach(el -> markdown.append(el.render(theme)));

        }

        return markdown.toString();
    }

    /**
     * Rejects URLs whose scheme is not http or https or that have no host. It then resolves the
     * host and rejects it if any resolved address is loopback, site-local, link-local, wildcard or
     * multicast. Resolution failures propagate as exceptions.
     */
    private static void checkPublicUrl(String url) throws Exception
    {
        URI uri = new URI(url);
        String scheme = uri.getScheme();
        if ((!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) || uri.getHost() == null)
        {
            throw new IllegalArgumentException("Unsupported url");
        }
        for (InetAddress address : InetAddress.getAllByName(uri.getHost()))
        {
            if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress()
                    || address.isAnyLocalAddress() || address.isMulticastAddress()
                    || (address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc))
            {
                throw new IllegalArgumentException("Unsupported url");
            }
        }
    }
}
