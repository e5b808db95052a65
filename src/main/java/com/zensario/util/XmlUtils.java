package com.zensario.util;

import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM helpers: parsing without external entities or DTDs, finding elements, reading attributes and
 * texts, and preparing text for XML output. Also reached through {@code AppUtils.pageHelper}.
 */
public final class XmlUtils {

    XmlUtils() {
    }

    private static DocumentBuilder newBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, tag names are matched as written, prefix included, such as
        // "w:p".
        factory.setNamespaceAware(false);
        factory.setExpandEntityReferences(false);
        // Each setFeature throws when the JAXP implementation lacks the feature, so parsing then
        // fails instead of running with fewer limits.
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        // Any document with a DOCTYPE is rejected, and parse rethrows the error unchecked.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return factory.newDocumentBuilder();
    }

    /** Parses an XML document; any failure is rethrown unchecked. */
    public static Document parse(InputSource source) {
        try {
            // A new builder on every call, because DocumentBuilder is not thread-safe and none is
            // shared.
            return newBuilder().parse(source);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Parses an XML document from a stream; the stream is not closed. */
    public static Document parse(InputStream in) {
        // No encoding is set, so the parser takes it from the byte order mark or the XML
        // declaration.
        return parse(new InputSource(in));
    }

    /** The first element with the tag name under the node (a Document or an Element), or null. */
    public static Element findElement(Node parent, String tagName) {
        NodeList list;
        if (parent instanceof Document) {
            // getElementsByTagName searches all descendants in document order, not just children,
            // so the first match may be nested deeper.
            list = ((Document) parent).getElementsByTagName(tagName);
        } else if (parent instanceof Element) {
            list = ((Element) parent).getElementsByTagName(tagName);
        } else {
            return null;
        }
        // The cast holds because the list contains only elements.
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    /** The text of the first element with the tag name under the element, or null when there is none. */
    public static String getChildText(Element parent, String tagName) {
        Element child = findElement(parent, tagName);
        // getTextContent joins the text of all descendants, markup removed.
        return child == null ? null : child.getTextContent();
    }

    /** The attribute of the node (an Element), or null when it is absent. */
    public static String getAttribute(Node node, String name) {
        // The hasAttribute check is needed because DOM getAttribute returns "" for an absent
        // attribute, not null.
        if (!(node instanceof Element) || !((Element) node).hasAttribute(name)) {
            return null;
        }
        return ((Element) node).getAttribute(name);
    }

    /** The attribute of the first node of the list, or null when the list is empty or the attribute absent. */
    public static String firstAttribute(NodeList nodes, String name) {
        if (nodes == null || nodes.getLength() == 0) {
            return null;
        }
        return getAttribute(nodes.item(0), name);
    }

    /** Like {@link #firstAttribute}, but the default value when there is none. */
    public static String firstAttributeOrDefault(NodeList nodes, String name, String defaultValue) {
        String value = firstAttribute(nodes, name);
        return value == null ? defaultValue : value;
    }

    /** The attribute of the node as an int; 0 when absent or not a number. */
    public static int intAttribute(Node node, String name) {
        // A blank attribute counts as absent.
        String value = StringUtils.trimToNull(getAttribute(node, name));
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The attribute of the first node of the list as an int; 0 when absent or not a number. */
    public static int getIntAttribute(NodeList nodes, String name) {
        return nodes == null || nodes.getLength() == 0 ? 0 : intAttribute(nodes.item(0), name);
    }

    /** The text without the characters XML 1.0 does not allow (control characters, lone surrogates). */
    public static String normalizeText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A surrogate pair is kept together and the index skips its low half. A lone surrogate
            // falls through and is dropped, since D800 to DFFF lies outside the ranges below.
            if (Character.isHighSurrogate(ch) && i + 1 < text.length() && Character.isLowSurrogate(text.charAt(i + 1))) {
                result.append(ch).append(text.charAt(++i));
            } else if (ch == 0x9 || ch == 0xA || ch == 0xD || (ch >= 0x20 && ch <= 0xD7FF) || (ch >= 0xE000 && ch <= 0xFFFD)) {
                result.append(ch);
            }
        }
        return result.toString();
    }

    /**
     * An attribute value with its tab, carriage return and line feed written as character
     * references, so attribute-value normalisation of the reader does not turn them into spaces.
     */
    public static String escapeValue(String value) {
        if (value == null) {
            return null;
        }
        // Only tab, carriage return and line feed are replaced. Characters such as &, < and " are
        // left as they are.
        return normalizeText(value).replace("\t", "&#9;").replace("\r", "&#13;").replace("\n", "&#10;");
    }

    /** CDATA content with every "]]>" split over two sections, so it cannot end the section early. */
    public static String escapeCData(String text) {
        if (text == null) {
            return null;
        }
        // "a]]>b" becomes "a]]]]><![CDATA[>b": the first section ends after "]]" and the next one
        // starts with ">".
        return normalizeText(text).replace("]]>", "]]]]><![CDATA[>");
    }
}
