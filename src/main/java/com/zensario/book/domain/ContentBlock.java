package com.zensario.book.domain;

import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;

import static java.lang.Character.isDigit;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;
import static org.apache.commons.lang3.StringUtils.isWhitespace;

/**
 * Represents a block of content.  A block consists of a Markdown HTML tag
 * indicator and a string of text.
 */
public final class ContentBlock
{
    String         tag;



    private String content;
    private String imageSource;

    /**
     * Constructs a new ContentBlock.
     *
     * @param tag     a Markdown HTML tag indicator
     * @param content a string of text
     */
    ContentBlock(
            final String tag,
            final String content)
    {
        this.tag     = tag;
        this.content = content;
    }

    /**
     * Returns this ContentBlock's style type.
     *
     * @return a style type: "heading1", "ordered_list", "unordered_list", etc.
     */
    public final String getBlockType()
    {
        // The "+ " prefix appears in both list checks; because this test runs first, a block
        // starting with "+ " is always reported as an ordered list.
        if (
                !isBlank(content) &&
                (content.startsWith("# ") ||
                 content.startsWith("## ") ||
                 content.startsWith("### ") ||
                 content.startsWith("+ ") ||
                 content.startsWith("#+ ") ||
                 content.startsWith("##+ ")))
            return "ordered_list";
        if (
                !isBlank(content) &&
                (content.startsWith("* ") ||
                 content.startsWith("** ") ||
                 content.startsWith("*** ") ||
                 content.startsWith("+ ") ||
                 content.startsWith("*+ ") ||
                 content.startsWith("**+ ")))
            return "unordered_list";
        // Content prefixes win over the tag, so a tagged block whose text starts with a list
        // marker is still typed as a list.
        if (tag == null)
            return "normal";
        switch (tag)
        {
            case "h1":
                return "heading1";
            case "h2":
                return "heading2";
            case "h3":
                return "heading3";
            case "h4":
                return "heading4";
            case "h5":
                return "heading5";
        }
        switch (tag)
        {
            case "ul":
                return "unordered_list";
            case "ol":
                return "ordered_list";
            case "dl":
                return "definition_list";
            case "blockquote":
                return "blockquote";
            case "pre":
                return "code";
        }
        // Unknown tags, including "table" and "p", fall back to "normal".
        return "normal";
    }

    /**
     * Is this block an HTML table?
     */
    public final boolean isTable()
    {
        return "table".equals(tag);
    }

    /**
     * Is this block any kind of heading?
     */
    private boolean isHeading()
    {
        return getBlockType().startsWith("heading");
    }

    /**
     * Is the contents of this block a single image?
     *
     * @return true if this block contains an image; false otherwise
     */
    public final boolean isImage()
    {
        // Side effect: on a match, imageSource is stored for toHtml to return.
        if (isBlank(content))
            return false;
        final Node node = new HtmlParser(content).parse();
        // Only a lone child counts; an image next to any text or second element is not a single
        // image.
        if (node != null && node.getChildren().size() == 1)
        {
            final Node first = node.firstChild();
            if ("img".equals(first.getTagName()))
            {
                imageSource = first.getAttribute("src");
                // Sources under "/r/image" are not treated as a single image, so such blocks take
                // the plain-content path in toHtml.
                return imageSource != null && !imageSource.startsWith(
                        "/r/image");
            }
            else
            {
                if ("a".equals(first.getTagName()))
                {
                    // Handles a linked image, where the img is the first child of an a element.
                    final Node secondary = first.firstChild();
                    if (secondary != null && "img".equals(
                            secondary.getTagName()))
                    {
                        imageSource = secondary.getAttribute("src");
                        return imageSource != null && !imageSource.startsWith(
                                "/r/image");
                    }
                }
            }
        }
        return false;
    }

    /**
     * Does this block contain any visible text?  Blocks that are blank or
     * hold only &amp;nbsp; entities count as having no text.
     *
     * @return true if this block contains visible text; false otherwise
     */
    public final boolean hasVisibleText()
    {
        // Example: "&nbsp; &nbsp;" is not blank, but removing the entities leaves only spaces, so
        // it has no visible text.
        if (
                isNotBlank(content) &&
                !isWhitespace(content) &&
                !isBlank(content.replace("&nbsp;", "")))
            return true;
        return false;
    }

    /**
     * Is this block a list item?
     *
     * @return true if this block is a list item; false otherwise
     */
    public final boolean isListItem()
    {
        if (isBlank(content))
            return false;
        // Ordered markers use "#" and unordered use "*"; a trailing "+" form follows the same
        // depth rules.
        if (content.startsWith("# ") || content.startsWith("## ") ||
            content.startsWith("### ") || content.startsWith("* ") ||
            content.startsWith("** ") || content.startsWith("*** ") ||
            content.startsWith("+ ") || content.startsWith("#+ ") ||
            content.startsWith("##+ ") || content.startsWith("*+ ") ||
            content.startsWith("**+ "))
            return true;
        return false;
    }

    /**
     * Returns this block's output: a rebuilt HTML table, the source of a
     * single image, or the cleaned-up content.  The cleaned-up text replaces
     * the stored content.
     *
     * @return a string containing this block instance's content
     */
    public final String toHtml()
    {
        // Tables are rebuilt from their parsed structure and the stored content is left unchanged.
        if (isTable())
        {
            Node node =
                    new HtmlParser(content).parseAndClean(true).firstChild();
            final StringBuilder html = new StringBuilder("<table>");
            // Moves from the table node to its first child; a leading text node (such as
            // whitespace) is skipped once.
            node = node.firstChild();
            if (node != null && node.isText())
                node = node.nextSibling();
            // Sections are expected in the order caption, colgroup, thead, tbody; each one is
            // consumed only if it is next, so anything out of order is dropped.
            if ((node = skipText(node)) != null && node.getTagName().equals("caption"))
            {
                html.append("<caption>");
                html.append(node.toMarkdown());
                html.append("</caption>");
                node = node.nextSibling();
            }
            // The colgroup is skipped and never written.
            if ((node = skipText(node)) != null && node.getTagName().equals("colgroup"))
                node = node.nextSibling();
            if ((node = skipText(node)) != null && node.getTagName().equals("thead"))
            {
                html.append("<thead>");
                for (Node trow : node.getChildren())
                {
                    html.append("<tr>");
                    for (Node cell : trow.getChildren())
                    {
                        // Only colspan and rowspan are copied from the cell; other attributes are
                        // dropped.
                        html.append("<th");
                        final String cs = cell.getAttribute("colspan");
                        if (isNotBlank(cs))
                            html.append(" colspan=\"").append(cs).append("\"");
                        final String rs = cell.getAttribute("rowspan");
                        if (isNotBlank(rs))
                            html.append(" rowspan=\"").append(rs).append("\"");
                        html.append("><div>");
                        html.append(cell.toMarkdown());
                        html.append("</div></th>");
                    }
                    html.append("</tr>");
                }
                html.append("</thead>");
                node = node.nextSibling();
            }
            if ((node = skipText(node)) != null && node.getTagName().equals("tbody"))
            {
                html.append("<tbody>");
                for (Node trow : node.getChildren())
                {
                    html.append("<tr>");
                    for (Node cell : trow.getChildren())
                    {
                        html.append("<td");
                        final String cs = cell.getAttribute("colspan");
                        if (isNotBlank(cs))
                            html.append(" colspan=\"").append(cs).append("\"");
                        final String rs = cell.getAttribute("rowspan");
                        if (isNotBlank(rs))
                            html.append(" rowspan=\"").append(rs).append("\"");
                        html.append("><div>");
                        html.append(cell.toMarkdown());
                        html.append("</div></td>");
                    }
                    html.append("</tr>");
                }
                html.append("</tbody>");
                node = node.nextSibling();
            }
            html.append("</table>");
            return html.toString();
        }
        else if (isImage())
        {
            return imageSource;
        }
        else if (content == null)
        {
            return null;
        }
        else
        {
            // A leading entity is removed outright, and the rest become spaces, so " &nbsp;x"
            // keeps a space but "&nbsp;x" does not.
            content = content.replaceAll("^&nbsp;", "").replace("&nbsp;",
                                                                " ");
            // Preformatted blocks keep their runs of spaces; a null tag skips space collapsing and
            // number stripping.
            if (tag != null && !tag.equals("pre"))
            {
                content = content.replaceAll("( )+", " ");
                // Any tag starting with "h" qualifies, not just h1 to h5.
                if (tag.startsWith("h"))
                {
                    // Strip leading heading numbering such as "1.2:".
                    for (int i = 0; i < content.length(); i++)
                    {
                        final char c = content.charAt(i);
                        if (!isDigit(c) && c != '.' && c != ':')
                        {
                            content = content.substring(i);
                            break;
                        }
                    }
                }
            }
            // Bold markup is stripped from headings.
            if (isHeading() || getBlockType().equals("headline"))
                content = content.replaceAll("</*strong>", "");
            return content;
        }
    }

    /**
     * Adds the specified String to the content of this ContentBlock.
     *
     * @param appendedText the additional content
     */
    public final void appendContent(final String appendedText)
    {
        // A lone newline is not allowed to start an empty block, but it is appended once content
        // exists.
        if (content == null)
        {
            if (!"\n".equals(appendedText))
                content = appendedText;
        }
        else
            content += appendedText;
    }

    /**
     * Returns a string representation of this ContentBlock, which is the Markdown HTML
     * tag name followed by a "/" and then the block's full content.
     *
     * @return a string representation of this ContentBlock
     */
    @Override
    public final String toString()
    {
        // Side effect: a null tag is set to "p" permanently, which later makes toHtml collapse
        // spaces for this block.
        if (tag == null)
            tag = "p";
        return tag + "/" + content;
    }

    /**
     * Returns the given node or the first following sibling that is not a text node.
     */
    private static Node skipText(Node node)
    {
        while (node != null && node.isText())
            node = node.nextSibling();
        return node;
    }



}
