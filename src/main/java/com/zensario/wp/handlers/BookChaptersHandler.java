/*
 * Adds a chapter tree to a tag node for the book or blog named by its id attribute, which is
 * resolved through the page context. A blank id, an unknown document or any other document type is
 * reported as an error on the node itself and leaves chapters unset.
 */
package com.zensario.wp.handlers;

import com.zensario.ErrorType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.BookHolder;
import com.zensario.book.domain.BookTreeBuilder;
import com.zensario.json.JsonObject;
import com.zensario.webpage.WebPageRenderer;

import org.apache.commons.lang3.StringUtils;

public final class BookChaptersHandler extends TagHandler {

    @Override
    public final void process(JsonObject node) {
        String docId = node.getString("id");
        // A blank or absent id stops here, so no lookup is attempted.
        if (StringUtils.isBlank(docId)) {
            WebPageRenderer.addError(node, ErrorType.REQUIRED_PARAMETER_MISSING.format("(id)"));
            return;
        }
        BookHolder holder = source.getBookHolder(docId);
        if (holder != null) {
            Book book = holder.getBook();
            if (book.isBook() || book.isBlog()) {
                // A title the author set on the tag is kept.
                if (!node.hasKey("title")) {
                    node.putString("title", book.formatTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                }
                node.putValue("chapters", new BookTreeBuilder().toNodes(holder));
            } else {
                WebPageRenderer.addError(node, ErrorType.UNSUPPORTED_DOC_TYPE.format("(%s)", book.getType()));
            }
        } else {
            WebPageRenderer.addError(node, ErrorType.DOC_NOT_EXIST);
        }
    }
}
