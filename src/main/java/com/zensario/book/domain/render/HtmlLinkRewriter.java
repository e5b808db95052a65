package com.zensario.book.domain.render;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.cache.ResponseCache;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.ExportType;
import com.zensario.book.domain.navigation.NameFormatType;
import com.zensario.book.domain.navigation.NavigationIndex;
import com.zensario.book.domain.navigation.Node;
import com.zensario.json.JsonObject;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.util.AppUtils;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Rewrites anchor and image tags inside HTML for export. Anchor tags pointing
 * to an internal reference are resolved to text with the name of the element
 * being referenced.
 */
public final class HtmlLinkRewriter {

    private final ExportType exportType;
    private final String bookId;

    public HtmlLinkRewriter() {
        this(ExportType.EDIT);
    }

    public HtmlLinkRewriter(ExportType exportType) {
        this(exportType, null);
    }

    public HtmlLinkRewriter(ExportType exportType, String bookId) {
        this.exportType = exportType;
        this.bookId = bookId;
    }

    /**
     * Iterates an HTML string and rewrites anchor tags that contain a
     * reference link, file download links and image tags. A reference link
     * starts with "#" and is followed by a span tag to be used in the client.
     */
    public final String rewriteHtml(String html) {
        if (html == null) return null;

        StringBuilder rt = new StringBuilder();
        for (int i = 0, len = html.length(); i < len; ++i) {
            char c = html.charAt(i);

            // look for tags
            if (c == '<') {
                // found start of an anchor tag
                if (i < len - 2 && html.charAt(i + 1) == 'a' && (html.charAt(i + 2) == '>' || Character.isWhitespace(html.charAt(i + 2)))) {
                    // The search is not bounded by the tag's closing '>', so the match may belong
                    // to a later tag.
                    int hrefLoc = html.indexOf("href=\"", i);

                    // check that the href is found
                    // this can be outside the anchor with invalid html
                    int startIdx = hrefLoc + 6;
                    // If no "href=\"" exists, hrefLoc is -1 and startIdx becomes 5, so the href is
                    // read from near the start of the html.
                    int endIdx = html.indexOf("\"", startIdx);
                    if (endIdx == -1) {
                        rt.append(c);
                        continue;
                    }

                    String href = html.substring(startIdx, endIdx);

                    // strip anything before the first /r/ path
                    int bookStartIdx = href.indexOf("/r/");
                    // A leading "/r/" at index 0 needs no stripping, so only positive positions
                    // cut the href.
                    if (bookStartIdx > 0) {
                        href = href.substring(bookStartIdx);
                    }

                    // file download links are rewritten to book file links when a name is known
                    boolean validBookFileId = bookId != null ||
                                              NumberingContext.currentContext().getSourceName() != null;
                    if (validBookFileId && href.startsWith("/r/file/download/")) {
                        NumberingContext context = NumberingContext.currentContext();
                        String name = bookId != null ? bookId : context.getSourceName();

                        String prefix = name + "_";
                        String fileId = prefix + href.replace("/r/file/download/", "");
                        // The exported link points at a per-book copy of the file, so the response
                        // for this id must not be served from cache.
                        ResponseCache.disableCache(fileId);

                        StringBuilder updatedHref = new StringBuilder();
                        // Output formats need an absolute URL because the link is opened outside
                        // the site.
                        if (context.hasOutputFormat()) {
                            updatedHref.append(AppUtils.getDomainUrlWithSlash());
                        }

                        updatedHref.append("/r/book_file/download/");
                        updatedHref.append(fileId);
                        rt.append("<a class=\"file\" href=\"").append(updatedHref).append("\">");
                        // Resumes at the tag's '>', so the original attributes are dropped while
                        // the link text and "</a>" are copied as normal characters.
                        i = html.indexOf(">", i);
                        continue;
                    }

                    // not a normal link
                    if (href.length() <= 1 || !href.startsWith("#") || href.startsWith("#footnote_item")) {
                        // drop anchors that have no visible text
                        int startTag = html.indexOf(">", i);
                        if (startTag >= 0) {
                            int endTag = html.indexOf("</a>", startTag);
                            if (endTag >= 0) {
                                String text = html.substring(startTag + 1, endTag);
                                if (text.trim().isEmpty()) {
                                    // i lands on the final '>' of "</a>" and the loop's increment
                                    // moves past it, so the whole empty anchor is removed.
                                    i = endTag + 3;
                                    continue;
                                }
                            }
                        }

                        // Only the '<' is emitted here; the rest of the tag is copied character by
                        // character on later iterations.
                        rt.append(c);
                        continue;
                    }

                    // it is a cross reference - process as the element references
                    String reference = null;
                    // The class attribute decides the link style, with "reference text" and
                    // "breadcrumb" keeping their own text.
                    int classPos = html.indexOf("class=\"", i);
                    if (classPos != -1) {
                        startIdx = classPos + 7;
                        endIdx = html.indexOf("\"", startIdx);

                        if (endIdx != -1) {
                            reference = html.substring(startIdx, endIdx);
                        }
                    }

                    if (reference == null) {
                        rt.append(c);
                        continue;
                    }

                    Node node = null;
                    // The edit view has no navigation index to use, so it always falls back to the
                    // domain cache lookup.
                    if (exportType != ExportType.EDIT) {
                        NavigationIndex index = NumberingContext.currentContext().getNavigation();
                        if (index != null) {
                            // look up the referenced element
                            JsonObject json = index.getChapterNode(href.substring(1));
                            if (json != null) {
                                node = new Node(json);
                            }
                        }
                    }

                    String type = "reference";
                    String text;

                    if (reference.equals("reference text") ||
                        reference.equals("breadcrumb")) {
                        type = "reference text";

                        // use the existing anchor tag text
                        int start = html.indexOf(">", i) + 1;
                        int end = html.indexOf("</a>", i);
                        // This assumes a closing "</a>" exists after i; if none does, end is -1
                        // and substring throws.
                        text = html.substring(start, end);
                    } else {
                        if (node == null) {
                            // no navigation node: derive the id from the href
                            String idTest = href;
                            // Long hrefs hold a prefixed id, so only the part after the last '_'
                            // is used, e.g. "#chapter_item_abc123" gives "abc123".
                            if (href.length() > 17) {
                                String suffix = href.substring(href.lastIndexOf("_") + 1);
                                idTest = suffix;
                            } else {
                                idTest = href.substring(1);
                            }

                            // The lookup result is dereferenced directly, so it must not return
                            // null for any id reaching here.
                            text = RequestContext.getDomainCache().resolveLabel(idTest).toString();
                        } else {
                            // use the node's formatted name
                            NameFormatType name = NameFormatType.PLAIN;
                            if (NumberingContext.currentContext().isThemeFlagged()) {
                                name = NameFormatType.IGNORE_NUMBERING;
                            }

                            text = TextMode.MD.get(node.getDisplayName(name));
                        }
                    }

                    // use relative anchor for html based exports
                    if (node != null && exportType.isHtmlBased()) {
                        // Html exports link within the same document, so the anchor becomes the
                        // node's context id.
                        href = "#" + node.getContextId();
                    }

                    if (text != null && exportType == ExportType.EPUB) {
                        // EPUB content is XML, so the label text must be escaped for XML 1.0.
                        text = StringEscapeUtils.escapeXml10(text);
                    }

                    rt.append("<a class=\"" + type + "\" href=\"" + href + "\" ").
                            append("data-reference=\"").append(node != null ? node.getId() : "")
                            .append("\">")
                            .append(text)
                            .append("</a>");

                    // append the button for the link
                    if (exportType.isHtmlBased()) {
                        rt.append("<span class=\"link\" title=\"" + I18n.translate("label.open_context_menu") + "\"></span>");
                    }

                    // move to the end of the closing tag
                    int start = html.indexOf("</a>", i);
                    // Without "</a>", the index is moved three characters past the tag's '>' so
                    // that the loop resumes after it.
                    if (start == -1) {
                        // invalid html - it's possible
                        start = html.indexOf(">", i) + 3;
                        i = start;
                    } else {
                        i = start + 3;
                    }

                    // do not append any other characters - we're finished
                    continue;
                }
            }

            // Anchor handling always continues, so this branch only sees non-anchor tags; it is
            // skipped for PDF and EPUB and when no book id is set.
            if (c == '<' &&
                exportType != ExportType.PDF &&
                exportType != ExportType.EPUB &&
                bookId != null &&
                // look for an "img" tag and do a quick check without a regex
                i < len - 4 &&
                "img".equals(html.substring(i + 1, i + 4))) {

                // A missing src gives -1 + 5 = 4, so the url is read from the start of the html.
                int startIdx = html.indexOf("src=\"", i) + 5;
                int endIdx = html.indexOf("\"", startIdx);
                if (endIdx == -1) {
                    rt.append(c);
                    continue;
                }

                String url = html.substring(startIdx, endIdx);
                if (!url.startsWith("/r/image/get/")) {
                    rt.append(c);
                    continue;
                }

                // update the image url to point to the book version
                if (exportType != ExportType.EDIT) {
                    // Non-edit exports use the book's own image copy, whose id is the book id, "_"
                    // and the original id.
                    url = url.replace("/r/image/get/", "/r/book_image/inline/" + bookId + "_");
                }

                // keep the width and height info if available
                int tagEnd = html.indexOf(">", i);
                // Attributes past the tag's '>' belong to another tag, so tagEnd limits the
                // search.
                String width = findAttribute(html, "width", i, tagEnd);
                String height = findAttribute(html, "height", i, tagEnd);
                // Width and height are written only as a pair, so a lone dimension is dropped.
                if (width == null || height == null) {
                    rt.append("<img src=\"").append(url)
                            .append("\" loading=\"lazy\" />");
                } else {
                    rt.append("<img src=\"").append(url)
                            .append("\" width=\"").append(width)
                            .append("\" height=\"").append(height)
                            .append("\" loading=\"lazy\" />");
                }

                // skip the rest of the current tag - else all of the attributes will
                // be written out again causing a small mess
                i = tagEnd;
                continue;
            }

            rt.append(c);
        }

        return rt.toString();
    }

    private static String findAttribute(String html, String name, int startIdx, int endLimit) {
        int loc = html.indexOf(name + "=\"", startIdx);
        // A match beyond endLimit belongs to a later tag and is ignored.
        if (loc > endLimit || loc == -1) return null;

        int startAttrIdx = loc + (name.length() + 2);
        int endAttrIdx = html.indexOf("\"", startAttrIdx);
        if (startAttrIdx == -1 || endAttrIdx == -1) return null;

        return html.substring(startAttrIdx, endAttrIdx);
    }
}
