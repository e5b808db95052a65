/*
 * Turns an HTML string into a flat list of styled TextFragment objects for PDF layout. convert
 * resets the fragment list, takes its style state from the given default style, splits the input
 * into lines and parses each one. Each top-level node becomes one fragment through a helper picked
 * by tag or class; a node with nested content is opened one level, its children styled from a
 * style derived for the parent. A final pass splits ordinary text fragments at font-run
 * boundaries, and also at word boundaries for Korean, Japanese and Chinese. The helpers read the
 * shared currentStyle, fontResolver and fontFamily fields, so they are only meaningful during
 * convert.
 */
package com.zensario.pdf.element;

import com.zensario.analytics.domain.HtmlStructureValidator;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.pdf.component.footnote.FootnoteText;
import com.zensario.pdf.component.index.IndexException;
import com.zensario.pdf.component.link.LinkMarker;
import com.zensario.pdf.component.step.StepNumberDecoration;
import com.zensario.pdf.component.visibility.VisibilityElement;
import com.zensario.pdf.element.token.ImageSize;
import com.zensario.pdf.element.token.Marker;
import com.zensario.pdf.element.token.NamedFont;
import com.zensario.pdf.element.token.Rest;
import com.zensario.pdf.element.token.Space;
import com.zensario.pdf.element.token.Wrapper;
import com.zensario.pdf.style.ComputedStyle;
import com.zensario.pdf.style.StyleCache;
import com.zensario.pdf.style.StyleOverlay;
import com.zensario.pdf.syntax.font.FontNotFoundException;
import com.zensario.theme.StyleType;
import com.zensario.theme.UserStyleTypes;
import com.zensario.theme.numbering.NumberingContext;
import com.zensario.theme.numbering.SectionNumber;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts HTML nodes into a list of {@link TextFragment} elements.
 *
 * <p>Handles inline content: text, images, links, ruby, footnotes (cite),
 * labels, callouts, material icons, step numbers, index marks and
 * styled spans.</p>
 */
public final class HtmlElementConverter {

    /**
     * Collects the fragments of one call to convert and is replaced by the split list at the end.
     */
    private List<TextFragment> elements = new ArrayList<>();
    /**
     * Style that new fragments take; convert swaps it for a derived style while a nested node's
     * children are converted, then restores it.
     */
    private ComputedStyle currentStyle;
    /**
     * Taken from the default style's layout context; when null, footnotes, nested content and "_n"
     * classes yield nothing and styleFor returns a scaled overlay instead of a derived style.
     */
    private StyleCache fontResolver;
    /**
     * Set only by the constructor; read by footnoteElement after each footnote marker is
     * formatted.
     */
    private boolean footnoteNumbering;
    /**
     * Font family of the default style, passed to every deriveStyle call.
     */
    private String fontFamily;

    /** Default constructor; footnote numbering stays disabled. */
    public HtmlElementConverter() {
        // default: footnoteNumbering = false
    }

    /**
     * @param footnoteNumbering when true, the footnote counter is stepped back
     *                          after each footnote marker has been formatted
     */
    public HtmlElementConverter(boolean footnoteNumbering) {
        this.footnoteNumbering = footnoteNumbering;
    }

    /**
     * Converts an HTML string into fragments carrying the correct style.
     *
     * @param html           raw HTML content
     * @param defaultStyle   the segment or block style to use as the base
     * @return list of fragments; empty for blank input
     */
    public final List<TextFragment> convert(String html, ComputedStyle defaultStyle) {
        // Blank input returns an immutable empty list and leaves the fields, including the
        // previous result list, untouched.
        if (StringUtils.isBlank(html)) return Collections.emptyList();
        // A fresh list, so this call never adds to a list handed out by an earlier call.
        elements = new ArrayList<>();

        // normalise the input and take the style state from the default style
        new HtmlStructureValidator();
        html = HtmlStructureValidator.fixNewlines(html);
        // These three fields must be set before any helper runs, since styleFor and
        // footnoteElement read them.
        currentStyle = defaultStyle;
        fontFamily = defaultStyle.getStyle().getFontFamily();
        fontResolver = defaultStyle.getLayoutContext();

        // split the HTML into individual lines
        List<String> lines = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        String inputString = html;
        int length = inputString.length();

        char c;
        // Each "\n", "\r\n" or lone "\r" ends a line; for example "a\r\nb\rc" gives "a", "b", "c",
        // and two breaks in a row give an empty line between them.
        for(int i = 0; i < length; ++i) {
            if ((c = inputString.charAt(i)) == '\n') {
                lines.add(current.length() == 0 ? "" : current.toString());
                current.setLength(0);
            } else if (c == '\r' && i < length - 1) {
                // Consuming the next character makes "\r\n" count as one break; any other
                // character after "\r" becomes the first of the next line.
                char next = inputString.charAt(++i);
                lines.add(current.length() == 0 ? "" : current.toString());
                current.setLength(0);
                if (next != '\n') {
                    current.append(next);
                }
            } else {
                current.append(c);
            }
        }
        // Keeps text after the last break; a trailing break adds no extra empty line.
        if (current.length() > 0) {
            lines.add(current.toString());
        }

        // convert each HTML line into fragments
        for (String lineHtml : lines) {
            Node tree;
            List<Node> nodes;
            // Each line is parsed on its own, so tags that span a line break are not matched
            // across lines.
            if ((nodes = (tree = new HtmlParser(lineHtml).parse()).getChildren()).isEmpty()) {
                // empty line — emit an empty fragment to preserve line breaks
                elements.add(new TextFragment("", currentStyle, true));
                continue;
            }

            List<Node> processedNodes = nodes;
            HtmlElementConverter htmlElementConverter = this;
            // True until the first fragment of this line is added, so only that fragment carries
            // the line-break flag, even when it comes from a nested child.
            boolean isLineBreak = true;

            for (Node node : processedNodes) {
                Node child;
                String childTag;

                // An "ins" node is skipped together with all its children.
                if (!"ins".equals(childTag = (child = node).getTagName())) {
                    // ins nodes are skipped entirely
                    boolean hasNestedContent = false;

                    // Ruby is always handled flat because rubyElement reads its rt and rp children
                    // itself.
                    if (!childTag.equals("ruby")) {
                        int childCount = child.getChildren().size();
                        // More than one child, or a single child that is neither text nor a span
                        // without a user style class, counts as nested; for example
                        // "<strong>x</strong>" is flat but "<em><img/></em>" is nested, and a
                        // childless node is flat.
                        if (childCount > 1) {
                            hasNestedContent = true;
                        } else if (childCount == 1) {
                            Node grandChild = child.getChildren().get(0);
                            if (grandChild.isText() || grandChild.getTagName().equals("span") && !isStyledSpan(grandChild.getTagName(), grandChild)) {
                                hasNestedContent = false;
                            } else {
                                hasNestedContent = true;
                            }
                        }
                    }

                    if (!hasNestedContent) {
                        TextFragment textFragment;
                        String className;

                        // Order matters: icon spans are caught before isNotSpan, which takes every
                        // remaining non-span tag such as strong or em, so the later branches only
                        // see spans, and step1_n is checked before user style classes.
                        if (child.isText()) {
                            textFragment = new TextFragment(child.toMarkdown(), htmlElementConverter.currentStyle, isLineBreak);
                        } else if (childTag.equals("img")) {
                            textFragment = htmlElementConverter.imageElement(child, isLineBreak);
                        } else if (childTag.equals("a")) {
                            textFragment = htmlElementConverter.linkElement(child, isLineBreak);
                        } else if (childTag.equals("ruby")) {
                            textFragment = htmlElementConverter.rubyElement(child, isLineBreak);
                        } else if (childTag.equals("cite")) {
                            textFragment = htmlElementConverter.footnoteElement(child, isLineBreak);
                        } else if (childTag.equals("label")) {
                            // Labels get the "strong" style plus a Space marker, so the split pass
                            // keeps them whole.
                            textFragment = new TextFragment(child.toMarkdown(), htmlElementConverter.styleFor("strong"), isLineBreak, Space.SPACE);
                        } else if (isIconSpan(childTag, child)) {
                            textFragment = htmlElementConverter.symbolElement(child, isLineBreak);
                        } else if (isNotSpan(childTag)) {
                            textFragment = htmlElementConverter.plainElement(child, isLineBreak);
                        } else if (isCalloutSpan(childTag, child)) {
                            textFragment = htmlElementConverter.calloutElement(child, isLineBreak);
                        } else if (childTag.equals("span") && (className = child.getAttribute("class")) != null && className.equals("step1_n")) {
                            textFragment = new TextFragment(child.toMarkdown(), htmlElementConverter.styleFor("step1"), isLineBreak, new StepNumberDecoration());
                        } else if (isStyledSpan(childTag, child)) {
                            textFragment = htmlElementConverter.classedElement(child, isLineBreak);
                        } else {
                            // Spans matched by no earlier test go to markElement, which may return
                            // null.
                            textFragment = htmlElementConverter.markElement(child, isLineBreak);
                        }

                        // Null fragments, such as an image without src or an unrecognised span,
                        // are dropped and do not clear the line-break flag.
                        if (textFragment != null) {
                            htmlElementConverter.elements.add(textFragment);
                            isLineBreak = false;
                        }
                    } else {
                        // Without a font resolver, nested nodes produce no fragments at all.
                        if (htmlElementConverter.fontResolver != null) {
                            ComputedStyle outerStyle = htmlElementConverter.currentStyle;
                            // User-style spans derive by their class name, other nodes by tag
                            // name; the result becomes currentStyle, so every helper below
                            // inherits it.
                            htmlElementConverter.currentStyle = htmlElementConverter.fontResolver.deriveStyle(
                                htmlElementConverter.fontFamily, htmlElementConverter.currentStyle,
                                isStyledSpan(childTag, child) ? child.getAttribute("class") : childTag);

                            // A link with an href on the outer node is attached to each child
                            // fragment, so all parts of the link text stay clickable.
                            LinkMarker linkAnnotation = null;
                            if (childTag.equals("a")) {
                                linkAnnotation = createLinkAnnotation(child);
                            }

                            // Same dispatch as the flat case, minus the label and step1_n
                            // branches: a label child goes to plainElement here. Deeper levels are
                            // not opened further, since helpers read them through toMarkdown.
                            for (Node grandChild : child.getChildren()) {
                                childTag = grandChild.getTagName();
                                TextFragment textFragment;

                                // Text children derive again from the already derived
                                // currentStyle, keyed by the parent's tag.
                                if (grandChild.isText()) {
                                    textFragment = new TextFragment(grandChild.toMarkdown(),
                                        htmlElementConverter.styleFor(child.getTagName()), isLineBreak);
                                } else if (childTag.equals("img")) {
                                    textFragment = htmlElementConverter.imageElement(grandChild, isLineBreak);
                                } else if (childTag.equals("a")) {
                                    textFragment = htmlElementConverter.linkElement(grandChild, isLineBreak);
                                } else if (childTag.equals("ruby")) {
                                    textFragment = htmlElementConverter.rubyElement(grandChild, isLineBreak);
                                } else if (childTag.equals("cite")) {
                                    textFragment = htmlElementConverter.footnoteElement(grandChild, isLineBreak);
                                } else if (isIconSpan(childTag, grandChild)) {
                                    textFragment = htmlElementConverter.symbolElement(grandChild, isLineBreak);
                                } else if (isNotSpan(childTag)) {
                                    textFragment = htmlElementConverter.plainElement(grandChild, isLineBreak);
                                } else if (isCalloutSpan(childTag, grandChild)) {
                                    textFragment = htmlElementConverter.calloutElement(grandChild, isLineBreak);
                                } else if (isStyledSpan(childTag, grandChild)) {
                                    textFragment = htmlElementConverter.classedElement(grandChild, isLineBreak);
                                } else {
                                    textFragment = htmlElementConverter.markElement(grandChild, isLineBreak);
                                }

                                if (textFragment != null) {
                                    if (linkAnnotation != null) {
                                        textFragment.setLinkAnnotation(linkAnnotation);
                                    }
                                    htmlElementConverter.elements.add(textFragment);
                                    isLineBreak = false;
                                }
                            }
                            // Restores the outer style so later siblings on the line are not
                            // styled as children of this node.
                            htmlElementConverter.currentStyle = outerStyle;
                        }
                    }
                }
            }
        }

        // split fragments at font-run boundaries (and word boundaries for CJK)
        List<TextFragment> processed = new ArrayList<>();
        for (TextFragment fragment : elements) {
            // only split if NOT a special element type that occupies a full fragment
            Marker marker;
            Marker wrapped;
            // Fragments whose marker is a NamedFont, VisibilityElement, Rest.REST, ImageSize,
            // StepNumberDecoration, FootnoteText, IndexException, Space, or a Wrapper around an
            // ImageSize or NamedFont are kept whole; all others, including those with no marker,
            // are split.
            if (!((marker = fragment.getFontFallback()) instanceof NamedFont) &&
                !(marker instanceof VisibilityElement) && marker != Rest.REST &&
                !(marker instanceof ImageSize) && !(marker instanceof StepNumberDecoration) &&
                !(marker instanceof FootnoteText) && !(marker instanceof IndexException) &&
                !(marker instanceof Space) &&
                (!(marker instanceof Wrapper) || !((wrapped = ((Wrapper) marker).getElement()) instanceof ImageSize) &&
                    !(wrapped instanceof NamedFont))) {

                NumberingContext numberingContext = NumberingContext.currentContext();
                Locale locale;
                boolean cjk = false;
                // Word splitting applies only when the CJK preference is not explicitly false and
                // the current locale's language is ko, ja or zh.
                if (!Preference.SUPPORT_CJK_PDF_OPTIMIZATION.isFalse() && (locale = numberingContext.getLocale()) != null) {
                    String language = locale.getLanguage();
                    cjk = "ko".equals(language) || "ja".equals(language) || "zh".equals(language);
                }

                if (cjk) {
                    // Splits by font run first, then each run by word, keeping the original order.
                    for (TextFragment subFragment : fragment.splitByFont()) {
                        processed.addAll(subFragment.splitByWord());
                    }
                } else {
                    processed.addAll(fragment.splitByFont());
                }
            } else {
                processed.add(fragment);
            }
        }
        // The result list replaces elements, so the field and the returned list are the same
        // object.
        elements = processed;
        return elements;
    }

    private static boolean isNotSpan(String tagName) {
        return !tagName.equals("span");
    }

    /**
     * True only for a span whose class is a user style name.
     */
    private static boolean isStyledSpan(String tagName, Node node) {
        return "span".equals(tagName) && UserStyleTypes.isUserStyleName(node.getAttribute("class"));
    }

    /**
     * Any class starting with "callout" matches, for example "callout bullet".
     */
    private static boolean isCalloutSpan(String tagName, Node node) {
        if (!tagName.equals("span")) return false;
        tagName = node.getAttribute("class");
        return tagName != null && tagName.startsWith("callout");
    }

    /**
     * Requires the class to be exactly "icon"; "icon big" does not match.
     */
    private static boolean isIconSpan(String tagName, Node node) {
        if (!tagName.equals("span")) return false;
        return "icon".equals(node.getAttribute("class"));
    }

    /**
     * The fragment text is the image source, and the width and height attributes go into
     * ImageSize; a blank src yields null, so convert drops the image.
     */
    private TextFragment imageElement(Node node, boolean lineBreak) {
        String src;
        if (StringUtils.isNotBlank(src = node.getAttribute("src"))) {
            return new TextFragment(src, currentStyle, lineBreak,
                new ImageSize(node.getIntAttribute("width"), node.getIntAttribute("height")));
        }
        return null;
    }

    /**
     * A blank href gives a null annotation, yet the text is still styled as a link.
     */
    private TextFragment linkElement(Node node, boolean lineBreak) {
        return new TextFragment(node.toMarkdown(), styleFor("a"), lineBreak, createLinkAnnotation(node));
    }

    /**
     * rt children form the annotation text, rp children are dropped, and everything else forms the
     * base; for example "<ruby>kanji<rp>(</rp><rt>k</rt><rp>)</rp></ruby>" gives base "kanji" with
     * a NamedFont carrying "k". If either part is blank, only the base text is emitted,
     * unannotated.
     */
    private TextFragment rubyElement(Node node, boolean lineBreak) {
        StringBuilder baseText = new StringBuilder();
        StringBuilder rtText = new StringBuilder();

        for (Node child : node.getChildren()) {
            String tagName = child.getTagName();
            if ("rt".equals(tagName)) {
                rtText.append(child.toMarkdown());
            } else if (!"rp".equals(tagName)) {
                baseText.append(child.toMarkdown());
            }
        }

        return !StringUtils.isBlank(baseText) && !StringUtils.isBlank(rtText)
            ? new TextFragment(baseText.toString(), currentStyle, lineBreak,
                                new NamedFont(rtText.toString(), styleFor("rt")))
            : new TextFragment(baseText.toString(), currentStyle, lineBreak);
    }

    /**
     * Returns null when the href attribute is blank or absent.
     */
    private static LinkMarker createLinkAnnotation(Node node) {
        LinkMarker annotation = null;
        String href;
        if (StringUtils.isNotBlank(href = node.getAttribute("href"))) {
            annotation = new LinkMarker(href);
        }
        return annotation;
    }

    private TextFragment footnoteElement(Node node, boolean lineBreak) {
        if (fontResolver == null) return null;

        NumberingContext numberingContext;
        // Nested mode, as inside a table, chooses the table footnote style and counter instead of
        // the page ones.
        boolean isNested = (numberingContext = NumberingContext.currentContext()).isNestedMode();
        String marker;

        if (isNested) {
            ComputedStyle tableFootnoteStyle = fontResolver.getStyle("table_footnote_item");
            marker = new SectionNumber(StyleType.TABLE_FOOTNOTE_ITEM,
                tableFootnoteStyle.getNumberingFormat(), tableFootnoteStyle.getListStyleType()).formatAndAdvance(numberingContext);
        } else {
            ComputedStyle footnoteStyle = fontResolver.getStyle("footnote_item");
            marker = new SectionNumber(StyleType.FOOTNOTE_ITEM,
                footnoteStyle.getNumberingFormat(), footnoteStyle.getListStyleType()).formatAndAdvance(numberingContext);
        }

        // The footnote body is the first child's string form, with a leading "<span>" and trailing
        // "</span>" removed; "<span>See p. 4</span>" becomes "See p. 4".
        String text = node.firstChild().toString();
        text = text.replaceAll("^<span>", "").replaceAll("</span>$", "");

        FootnoteText footnoteText = new FootnoteText(text, marker);
        // Steps back the same counter type that was formatted above, chosen again by isNested.
        if (footnoteNumbering) {
            numberingContext.decrementNumber(isNested ? StyleType.TABLE_FOOTNOTE_ITEM : StyleType.FOOTNOTE_ITEM);
        }

        // The fragment text is the formatted marker in footnote_num style; the FootnoteText marker
        // carries the body for later placement.
        return new TextFragment(marker, styleFor("footnote_num"), lineBreak, footnoteText);
    }

    private TextFragment plainElement(Node node, boolean lineBreak) {
        return new TextFragment(node.toMarkdown(), styleFor(node.getTagName()), lineBreak);
    }

    /**
     * The VisibilityElement flag is true only for the exact class "callout bullet".
     */
    private TextFragment calloutElement(Node node, boolean lineBreak) {
        return new TextFragment(node.toMarkdown(), styleFor("callout"), lineBreak,
                                 new VisibilityElement("callout bullet".equals(node.getClassName())));
    }

    /**
     * The node's text is the icon name; when it cannot be resolved, the name itself is emitted in
     * the current style.
     */
    private TextFragment symbolElement(Node node, boolean lineBreak) {
        String resolved;
        return (resolved = MaterialIconResolver.resolve(node.toMarkdown())) == null
            ? new TextFragment(node.toMarkdown(), currentStyle, lineBreak)
            : new TextFragment(resolved, materialIconStyle(), lineBreak);
    }

    /**
     * Scales the icon font to 1.25 times the base size and shifts it by -0.22 times the base size;
     * at size 10 that is 12.5 with alignment "-2.2". With no colour the icon is grey 80,80,80. A
     * missing registry or font returns the current style unchanged.
     */
    private ComputedStyle materialIconStyle() {
        if (currentStyle.getFontRegistry() == null) return currentStyle;
        try {
            StyleOverlay overlay = new StyleOverlay(currentStyle);
            overlay.setFontFamily(currentStyle.getFontRegistry().loadFont("MaterialSymbolsRounded-ExtraLight"));
            float baseFontSize = currentStyle.getFontSize();
            overlay.setFontSize(baseFontSize * 1.25f);
            overlay.setVerticalAlign(Float.toString(baseFontSize * -0.22f));
            Color baseColor = currentStyle.getColor();
            overlay.setColor(
                baseColor == null
                    ? new Color(80, 80, 80)
                    : new Color(brighten(baseColor.getRed()), brighten(baseColor.getGreen()), brighten(baseColor.getBlue())));
            return overlay;
        } catch (FontNotFoundException fontNotFound) {
            return currentStyle;
        }
    }

    /**
     * Adds 25 to a colour channel, capped at 255; 100 becomes 125 and 240 becomes 255.
     */
    private static int brighten(int component) {
        return Math.min(255, component + 25);
    }

    /**
     * Uses the class attribute as the style key, so the class must be a user style name.
     */
    private TextFragment classedElement(Node node, boolean lineBreak) {
        return new TextFragment(node.toMarkdown(), styleFor(node.getAttribute("class")), lineBreak);
    }

    /**
     * Classes ending in "_n" take their style straight from the resolver with a Rest marker.
     * Classes starting with "mark" become empty fragments; "mark index" carries the node text in
     * an IndexException. Anything else returns null.
     */
    private TextFragment markElement(Node node, boolean lineBreak) {
        String className = node.getAttribute("class");
        if (className != null && className.endsWith("_n") && fontResolver != null) {
            return new TextFragment(node.toMarkdown(), fontResolver.getStyle(className), lineBreak, Rest.REST);
        } else if (className != null && className.startsWith("mark")) {
            // Strips the first "mark " so "mark index" becomes "index"; a bare "mark" stays as it
            // is.
            className = className.replaceFirst("mark ", "");
            IndexException indexException = null;
            if ("index".equals(className)) {
                indexException = new IndexException(node.toMarkdown());
            }
            // mark elements carry no text of their own
            return new TextFragment("", styleFor(className), lineBreak, indexException);
        } else {
            return null;
        }
    }

    /**
     * Without a resolver the tag name is ignored and a raised, smaller style is returned: size 12
     * becomes 8, with vertical alignment "4.0".
     */
    private ComputedStyle styleFor(String tagName) {
        if (fontResolver == null) {
            StyleOverlay overlay = new StyleOverlay(currentStyle);
            float baseFontSize = currentStyle.getFontSize();
            overlay.setVerticalAlign(Float.toString(baseFontSize / 3.0f));
            overlay.setFontSize(baseFontSize * 2.0f / 3.0f);
            return overlay;
        }
        return fontResolver.deriveStyle(fontFamily, currentStyle, tagName);
    }
}
