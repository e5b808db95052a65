/*
 * Reports element, word, letter, reference and inline-image counts for a book. load only prepares
 * the view, adding a simple book summary when the user may access it. get runs one
 * DocumentAnalytics pass and then reads its counters three ways: totals for the whole book, one
 * row per element style that actually occurs, and one row per chapter. Built-in styles come first
 * in a fixed order, followed by custom block styles.
 */
package com.zensario.analytics.controller;

import com.zensario.ErrorType;
import com.zensario.analytics.domain.DocumentAnalytics;
import com.zensario.analytics.domain.DocumentAnalyticsType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.BookUtils;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.theme.StyleType;
import com.zensario.theme.UserStyleType;
import com.zensario.theme.UserStyleTypes;

import java.util.ArrayList;
import java.util.List;

public class DocumentStatisticsController extends BaseController {

    @AccessControl2(roles = Role.WRITER)
    public ViewResult load(final User authUser, final String bookId) {
        JsonObject jo;
        if (bookId == null) {
            jo = new JsonObject();
        } else {
            Book book;
            if ((book = BookUtils.findBookById(bookId)) == null) {
                jo = new JsonObject();
            } else {
                if (!book.canAccess(authUser)) {
                    throw ErrorType.ERROR_401.newException();
                }
                jo = new JsonObject();
                jo.putValue("book", book.toJson(JsonMode.SIMPLE));
            }
        }
        return new ViewResult("DocumentStatistics", jo);
    }

    @AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR,
                    AccessControlType.BOOK_REVIEWER})
    public JsonObject get(final Book book) {
        final DocumentAnalytics analytics;
        (analytics = new DocumentAnalytics(book)).analyze();

        final JsonObject jResult = new JsonObject();
        // Articles get no chapterCount key at all rather than a zero.
        if (!book.isArticle()) {
            jResult.putInt("chapterCount", analytics.countOfType(DocumentAnalyticsType.CHAPTER));
        }
        jResult.putInt("elementCount", analytics.countOfType(DocumentAnalyticsType.ELEMENT));
        jResult.putInt("wordCount", analytics.countOfType(DocumentAnalyticsType.WORD));
        jResult.putInt("letterCount", analytics.countOfType(DocumentAnalyticsType.LETTER));
        jResult.putInt("referenceCount", analytics.countOfType(DocumentAnalyticsType.REFERENCE));
        jResult.putInt("inlineImageCount", analytics.countOfType(DocumentAnalyticsType.INLINE_IMAGE));
        // Element rows are emitted in the order of the types list, so that list order is also the
        // display order.
        jResult.putArray("elements", ja -> {
            final List<StyleType> types = new ArrayList<>();
            // Pseudo styles among the supported paragraphs are left out; the rest keep the order
            // getSupportedParagraphs returns.
            for (StyleType type : StyleType.getSupportedParagraphs()) {
                if (!type.isPseudo()) {
                    types.add(type);
                }
            }

            // Non-paragraph types are appended in fixed groups: notes and media, generated lists,
            // glossary-style lists, breaks and spacing, layout and embedding types, then web page.
            types.add(StyleType.FOOTNOTE);
            types.add(StyleType.IMAGE);
            types.add(StyleType.TABLE);

            types.add(StyleType.TOC);
            types.add(StyleType.LIST_OF_FIGURES);
            types.add(StyleType.LIST_OF_TABLES);
            types.add(StyleType.LIST_OF_CODES);

            types.add(StyleType.GLOSSARY);
            types.add(StyleType.ABBREVIATION);
            types.add(StyleType.INDEX);

            types.add(StyleType.PAGE_BREAK);
            types.add(StyleType.BLANK_PAGE);
            types.add(StyleType.SPACE);
            types.add(StyleType.HORIZONTAL_LINE);

            types.add(StyleType.CLEAR_FLOAT);
            types.add(StyleType.LAYOUT_PAGE);
            types.add(StyleType.SINGLE_DESIGN_PAGE);
            types.add(StyleType.INCLUDE);
            types.add(StyleType.JAVASCRIPT_MODULE);

            types.add(StyleType.WEB_PAGE);
            // Styles with no elements produce no row, so a book using only two styles gets just
            // two built-in rows.
            for (StyleType type : types) {
                int count;
                if ((count = analytics.countOfStyle(type, DocumentAnalyticsType.ELEMENT)) <= 0) {
                    continue;
                }
                ja.addObject(jo -> {
                    // The object test comes first, so a type that is an object is labelled as one
                    // before the image and table checks; anything not object, image or table
                    // counts as a text paragraph.
                    if (type.isObjectType()) {
                        jo.putString("generalType", I18n.translate("label.object"));
                    } else if (type == StyleType.IMAGE) {
                        jo.putString("generalType", I18n.translate("label.image"));
                    } else if (type == StyleType.TABLE) {
                        jo.putString("generalType", I18n.translate("label.table"));
                    } else {
                        jo.putString(
                                "generalType", I18n.translate("label.text_paragraph")
                        );
                    }
                    jo.putString("name", type.getName());
                    jo.putInt("elementCount", count);
                    // The remaining counts for the row are read from the same analysis for this
                    // style.
                    jo.putInt(
                            "wordCount",
                            analytics.countOfStyle(type, DocumentAnalyticsType.WORD)
                    );
                    jo.putInt(
                            "letterCount",
                            analytics.countOfStyle(type, DocumentAnalyticsType.LETTER)
                    );
                    jo.putInt(
                            "referenceCount",
                            analytics.countOfStyle(type, DocumentAnalyticsType.REFERENCE)
                    );
                    jo.putInt(
                            "inlineImageCount",
                            analytics.countOfStyle(
                                    type, DocumentAnalyticsType.INLINE_IMAGE
                            )
                    );
                });
            }
            // Custom block styles follow the built-in ones under the same non-zero rule, but are
            // written with type and paragraphType keys instead of generalType.
            for (UserStyleType userStyleType : UserStyleTypes.getBlockUserStyles()) {
                int count;
                if ((count = analytics.countOfUserStyle(
                        userStyleType, DocumentAnalyticsType.ELEMENT)
                ) > 0) {
                    ja.addObject(jo -> {
                        jo.putString("type", userStyleType.getKey());
                        jo.putString("paragraphType", I18n.translate("label.custom"));
                        jo.putString("name", userStyleType.getDisplayName());
                        jo.putInt("elementCount", count);
                        jo.putInt(
                                "wordCount",
                                analytics.countOfUserStyle(
                                        userStyleType, DocumentAnalyticsType.WORD
                                )
                        );
                        jo.putInt(
                                "letterCount",
                                analytics.countOfUserStyle(
                                        userStyleType, DocumentAnalyticsType.LETTER
                                )
                        );
                        jo.putInt(
                                "referenceCount",
                                analytics.countOfUserStyle(
                                        userStyleType,
                                        DocumentAnalyticsType.REFERENCE
                                )
                        );
                        jo.putInt(
                                "inlineImageCount",
                                analytics.countOfUserStyle(
                                        userStyleType,
                                        DocumentAnalyticsType.INLINE_IMAGE
                                )
                        );
                    });
                }
            }
        });
        // Every chapter gets a row in the book's chapter order, including chapters whose counts
        // are all zero.
        jResult.putArray("chapters", ja -> {
            for (Chapter chapter : analytics.getBook().getChapters()) {
                ja.addObject(jo -> {
                    jo.putString("type", chapter.getType().getName());
                    jo.putString("title", chapter.resolveTitle(TextMode.PLAIN_TITLE, TextMode.HTML_MD));
                    jo.putInt(
                            "elementCount",
                            analytics.countOfChapter(
                                    chapter, DocumentAnalyticsType.ELEMENT
                            )
                    );
                    jo.putInt(
                            "wordCount",
                            analytics.countOfChapter(
                                    chapter, DocumentAnalyticsType.WORD
                            )
                    );
                    jo.putInt(
                            "letterCount",
                            analytics.countOfChapter(
                                    chapter, DocumentAnalyticsType.LETTER
                            )
                    );
                    jo.putInt(
                            "referenceCount",
                            analytics.countOfChapter(
                                    chapter, DocumentAnalyticsType.REFERENCE
                            )
                    );
                    jo.putInt(
                            "inlineImageCount",
                            analytics.countOfChapter(
                                    chapter, DocumentAnalyticsType.INLINE_IMAGE
                            )
                    );
                });
            }
        });
        return jResult;
    }


}
