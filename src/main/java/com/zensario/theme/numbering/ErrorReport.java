/*
 * Holds one export error or warning and renders it either as a JSON object or as an HTML string
 * for display. A report carries an error type, optional group and element ids that locate the
 * problem, and an optional description. The Throwable constructor instead fills the description
 * with a root-cause stack trace wrapped in a pre block and leaves both ids null.
 */
package com.zensario.theme.numbering;

import com.zensario.ErrorType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * Encapsulates an error or warning for formatting during export.
 */
public final class ErrorReport {

    private final ErrorType errorType;
    private final String description;
    private String groupId;
    private String elementId;

    public ErrorReport(ErrorType errorType) { this(errorType, null, null, null); }
    public ErrorReport(ErrorType errorType, String groupId, String elementId) { this(errorType, groupId, elementId, null); }

    public ErrorReport(ErrorType errorType, String groupId, String elementId, String description) {
        this.errorType = errorType;
        this.groupId = groupId;
        this.elementId = elementId;
        this.description = description;
    }

    public ErrorReport(Throwable e) {
        this.errorType = ErrorType.THROWABLE;

        // Lines come root cause first. The first tab in each line becomes two spaces, so frames
        // stay indented inside the pre block.
        String[] messageLines = ExceptionUtils.getRootCauseStackTrace(e);
        StringBuilder stackTrace = new StringBuilder("<pre class=\"code\">");
        for (String message : messageLines) {
            stackTrace.append(message.replaceFirst("\t", "  ")).append("\n");
        }
        stackTrace.append("</pre>");

        description = stackTrace.toString();
    }

    public final JsonObject toJson() {
        JsonObject json = new JsonObject();

        // Null or blank fields are left out of the JSON rather than written empty.
        if (errorType != null) {
            json.putEnum("type", errorType);
            json.putString("name", errorType.i18n());
        }

        if (StringUtils.isNotBlank(groupId)) {
            json.putString("groupId", groupId);
        }

        if (StringUtils.isNotBlank(elementId)) {
            json.putString("elementId", elementId);
        }

        if (StringUtils.isNotBlank(description)) {
            json.putString("description", description);
        }

        return json;
    }

    @Override
    public final String toString() {
        StringBuilder result = new StringBuilder();

        if (description != null) {
            result.append(description);
        } else {
            // Without a description, the text is the translation of label.<type name lowercased>.
            String key = "label." + errorType.toString().toLowerCase();
            result.append(I18n.translate(key));
        }

        // Font errors never get a link, and both ids must be present, so a report from the
        // Throwable constructor never gets one.
        boolean addLink = errorType != ErrorType.UNAVAILABLE_FONT
                && groupId != null
                && elementId != null;

        if (addLink) {
            // Page-layout errors get a plain translated suffix of the form " (page layout label -
            // label of elementId)" instead of a link.
            if (groupId.equals("PDF_PAGE_LAYOUT")) {
                result.append(" (")
                        .append(I18n.translate("label.pdf_page_layout"))
                        .append(" - ")
                        .append(I18n.translate("label." + elementId))
                        .append(")");
            } else {
                String linkLabel = I18n.translate("label.view");
                // Positional specifiers put the label as the link text and put groupId and
                // elementId into the data-group and data-element attributes.
                String format = "<a href=\"#\" data-group=\"%2$s\" data-element=\"%3$s\">%1$s</a>";
                result.append(String.format(format, linkLabel, groupId, elementId));
            }
        }

        return result.toString();
    }

}
