/*
 * Builds a menu of r-item entries for a tag node from up to three sources: documents tagged with a
 * named label, books and articles of a project, and the node's own children. Items are gathered
 * into one array in that order, each carrying a title, an href and any public labels. The array
 * finally replaces the node's children. Lookups go through the page context first and fall back to
 * WebPageLinkResolver.
 */
package com.zensario.wp.handlers;

import com.zensario.ErrorType;
import com.zensario.api.domain.Label;
import com.zensario.api.domain.LabelManager;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.DocumentType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.webpage.WebPageLink;
import com.zensario.webpage.WebPageLinkResolver;
import com.zensario.webpage.WebPageRenderer;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public final class LabelMenuHandler extends TagHandler {

    @Override
    public final void process(JsonObject node) {
        LabelManager manager = LabelManager.getInstance();
        JsonArray array = new JsonArray();
        String name;
        Model label;
        // The label attribute is tried as a label id first, then as a label name. If neither
        // matches, no items are added and no error is reported.
        if (StringUtils.isNotBlank(name = node.getString("label"))) {
            if ((label = manager.getLabel(name)) == null) {
                label = manager.findLabelByName(name);
            }
            if (label != null) {
                String id = label.getId();
                Set<String> targetIds = manager.getTargetIdsOfLabel(id);
                targetIds.forEach(key -> array.addObject(item -> {
                    item.putString("tagName", "r-item");
                    // A null target id yields an item holding only its tagName.
                    if (key != null) {
                        BookHolder holder = source.getBookHolder(key);
                        if (holder != null) {
                            item.putString("title", holder.getBook().formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                            item.putString("href", holder.getFilePath());
                        } else {
                            // Targets that are not books in this context are resolved as links.
                            // Unresolvable ones get an error field instead of an addError entry.
                            WebPageLink url = new WebPageLinkResolver().resolve(source, key);
                            if (url != null) {
                                item.putString("title", url.getTitle());
                                item.putString("href", url.getUrl());
                            } else {
                                item.putString("error", String.format("document(%s)_not_founded", key));
                            }
                        }
                        // Other public labels of the target, excluding the one being listed
                        List<Label> labels = manager.getLabelsByTarget(key).stream().filter(it -> {
                            if (it.isPublic() && !id.equals(it.getId())) {
                                return true;
                            }
                            return false;
                        }).collect(Collectors.toList());
                        if (!labels.isEmpty()) {
                            item.putValue("labels", JsonConverter.toJsonArray(labels));
                        }
                    }
                }));
                // This sort runs before project and child items are appended, so only label items
                // are ordered by title. Missing titles compare as empty, so error-only items sort
                // first.
                array.getItems().sort((i1, i2) -> {
                    JsonObject o1 = (JsonObject) i1;
                    JsonObject o2 = (JsonObject) i2;
                    String i1Title = o1.getString("title");
                    String i2Title = o2.getString("title");
                    return Objects.requireNonNullElse(i1Title, "")
                            .compareTo(Objects.requireNonNullElse(i2Title, ""));
                });
            }
        }
        String projectId = node.getString("project");
        if (StringUtils.isNotBlank(projectId)) {
            // Project books and articles arrive from the query already in ascending title order.
            ModelQueries.forEach(Book.class, root -> {
                root.addEqual("R_PROJECT_ID", projectId);
                root.addInValues("R_TYPE", DocumentType.BOOK, DocumentType.ARTICLE);
            }, OrderBy.asc("R_TITLE"), book -> array.addObject(item -> {
                item.putString("tagName", "r-item");
                BookHolder holder = source.getBookHolder(book);
                item.putString("href", holder.getFilePath());
                item.putString("title", holder.getBook().formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                // The labels key is set only when the book has public labels.
                JsonArray labels = manager.getPublicLabelsJson(book.getId());
                if (!labels.isEmpty()) {
                    item.putValue("labels", labels);
                }
            }));
        }
        // Explicit children are resolved in place and appended after the generated items, keeping
        // their order.
        if (node.hasKey("children")) {
            JsonArray nodes = Objects.requireNonNull(node.getArray("children"));
            for (int i = 0; i < nodes.size(); i++) {
                JsonObject item = nodes.getObjectAt(i);
                String tagName = item.getString("tagName");
                if ("r-item".equals(tagName)) {
                    String referenceId = item.getString("id");
                    if (referenceId != null) {
                        BookHolder holder = source.getBookHolder(referenceId);
                        if (holder != null) {
                            // A title set on the child wins, but href is always replaced by the
                            // resolved document path or link.
                            if (!item.hasKey("title")) {
                                item.putString("title", holder.getBook().formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                            }
                            item.putString("href", holder.getFilePath());
                        } else {
                            WebPageLink url = new WebPageLinkResolver().resolve(source, referenceId);
                            if (url != null) {
                                if (!item.hasKey("title")) {
                                    item.putString("title", url.getTitle());
                                }
                                item.putString("href", url.getUrl());
                            } else {
                                // For an unknown id abc at index 1, the error detail is built from
                                // "[%d](%s)" with 1 and abc.
                                WebPageRenderer.addError(item, ErrorType.DOC_NOT_EXIST.format("[%d](%s)", i, referenceId));
                            }
                        }
                        // Labels are looked up by the raw id even when the reference did not
                        // resolve.
                        JsonArray labels = manager.getPublicLabelsJson(referenceId);
                        if (!labels.isEmpty()) {
                            item.putValue("labels", labels);
                        }
                    } else {
                        // A child without an id is accepted if it already has an href.
                        if (!item.hasKey("href")) {
                            WebPageRenderer.addError(item, ErrorType.REQUIRED_PARAMETER_MISSING.format("[%d](id|(href))", i));
                        }
                    }
                } else {
                    WebPageRenderer.addError(item, ErrorType.UNSUPPORTED_CHILD.format("[%d](%s)", i, tagName));
                }
                // Every child goes into the result, including children with errors.
                array.addValue(item);
            }
        } else {
            // Children are required only when neither the label key nor the project key is
            // present, even if those keys are blank.
            if (!node.hasKey("label") && !node.hasKey("project")) {
                WebPageRenderer.addError(node, ErrorType.CHILDREN_REQUIRED.format("(r-item)"));
            }
        }
        // With no matches, the node gets an empty children array.
        node.putValue("children", array);
    }
}
