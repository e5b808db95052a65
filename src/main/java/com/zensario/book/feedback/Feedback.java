/*
 * Feedback on a subject id, holding a rating or change-request type, a bit mask of reasons and an
 * optional comment. Reasons arrive as a JSON array of ReasonType names and are folded into the
 * mask, which hasReason then tests. For change requests the comment starts with an element alias.
 * The comment getters strip a fixed prefix, and getChapterElement resolves the alias to a chapter
 * element.
 */
package com.zensario.book.feedback;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.web.WebUtils;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.ChapterElementHelper;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.annotation.OnLoad;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The handler named here dispatches the book-feedback-create event for this model.
 */
@OnLoad(handler = FeedBackBeforePersist.class)
public class Feedback extends Model {

    private static final long serialVersionUID = 7074391018654562372L;

    private String subject;
    private FeedbackType type;
    /**
     * OR of ReasonType flags; zero means no reason was given.
     */
    private long reasons;
    private String comment;

    public String getSubject() {
        return this.subject;
    }

    public final void setSubject(final String iSubject) {
        this.subject = iSubject;
    }

    public FeedbackType getType() {
        return this.type;
    }

    /**
     * Enum valueOf throws IllegalArgumentException for a name that matches no constant.
     */
    public final void setTypeByName(final String name) {
        this.type = FeedbackType.valueOf(name);
    }

    public final void setType(final FeedbackType type) {
        this.type = type;
    }

    public final void setReasons(final JsonArray values) {

        // A null array leaves the existing mask untouched rather than clearing it.
        if (values == null) {
            return;
        }

        long mask = 0;

        // Each name must be a ReasonType constant; e.g. NOT_RELATED_TO_MY_ISSUE and
        // INCORRECT_INFORMATION give 1 | 16 = 17.
        for (final String value : JsonConverter.toStringArray(values)) {
            mask |= ReasonType.valueOf(value).getType();
        }

        this.reasons = mask;
    }

    public final boolean hasReason(final ReasonType type) {
        return ReasonType.hasReason(this.reasons, type);
    }

    public final boolean hasComment() {
        return this.comment != null;
    }

    public String getComment() {
        return this.comment;
    }

    public String getCommentHtml() {

        String comment = this.comment;

        // For change requests the first 17 characters are dropped; StringUtils.substring yields an
        // empty string when the comment is shorter.
        if (this.type == FeedbackType.CHANGE_REQUEST) {
            comment = StringUtils.substring(this.comment, 17);
        }

        return WebUtils.escapeHtml(comment).replace("\n", "<br />");
    }

    public String getCommentText() {

        String comment = this.comment;

        if (this.type == FeedbackType.CHANGE_REQUEST) {
            comment = StringUtils.substring(this.comment, 17);
        }

        return comment;
    }

    public final void setComment(final String iComment) {
        // Blank input is ignored, so an earlier comment is kept, and hasComment stays false if
        // none was ever set.
        if (StringUtils.isNotBlank(iComment)) {
            this.comment = iComment;
        }
    }

    public ChapterElement getChapterElement() {

        if (this.type != FeedbackType.CHANGE_REQUEST) {
            throw new IllegalStateException();
        }

        String alias = null;

        // a change request comment starts with the element alias, followed by a space
        final String comment = this.getComment();
        final int separatorIdx = comment.indexOf(" ");

        if (separatorIdx != -1) {
            alias = comment.substring(0, separatorIdx);
        }

        if (alias == null) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }

        // The subject must be a chapter id; its book is cached in the request context before the
        // element lookups run.
        final Chapter chapter = Chapter.findById(this.subject);
        RequestContext.cacheModel(chapter.getBook());

        final String elementAlias = alias;
        // Lookup order: cached alias, then an alias match within this chapter, then the text after
        // the last underscore taken as an element id, e.g. alias intro_42 gives id 42.
        ChapterElement module = ChapterElementHelper.findElementCached(alias);
        List<?> matches;

        if ((module == null)
                && !(matches = ChapterElementHelper
                        .findElements((final Condition condition) -> {
                            condition.addEqual("R_CHAPTER_ID",
                                    Feedback.this.subject);
                            condition.addEqual("R_ALIAS", elementAlias);
                        })).isEmpty()) {
            module = (ChapterElement) matches.get(0);
        }

        if (module == null) {
            final int idIdx = alias.lastIndexOf("_");

            // An alias without an underscore that matched nothing yields null instead of an
            // exception.
            if (idIdx == -1) {
                return null;
            }

            final String moduleId = alias.substring(idIdx + 1);
            module = ChapterElementHelper.findElement(moduleId);
        }

        return module;
    }

}
