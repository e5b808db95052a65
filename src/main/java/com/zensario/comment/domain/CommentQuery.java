/*
 * Static queries on comments. Most of them filter on the R_SUBJECT column, and hasReplies filters
 * on R_PARENT_ID. Each one hands its condition to ModelQueries as a lambda. findTreeBySubject
 * sorts by R_CREATE_TIME ascending before building a CommentTree, so replies are attached in
 * creation order.
 */
package com.zensario.comment.domain;

import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.List;

/**
 * 评论查询。
 *
 */
public final class CommentQuery {

    public static List<Comment> findBySubject(String subject) {
        return ModelQueries.findAll(Comment.class, condition -> {
            condition.addEqual("R_SUBJECT", subject);
        });
    }

    public static CommentTree findTreeBySubject(String subject) {
        List<Comment> comments = ModelQueries.findAll(Comment.class, condition -> {
            condition.addEqual("R_SUBJECT", subject);
        }, OrderBy.asc("R_CREATE_TIME"));
        // The list is already in creation order here, so each top-level comment receives its
        // replies oldest first.
        return new CommentTree(comments);
    }

    public static boolean existsBySubject(String subject) {
        long count = ModelQueries.count(Comment.class, condition -> {
            condition.addEqual("R_SUBJECT", subject);
        });
        return count > 0;
    }

    public static boolean hasReplies(Comment comment) {
        // A null comment returns false without running a count query.
        if (comment == null) {
            return false;
        }
        long count = ModelQueries.count(Comment.class, condition -> {
            condition.addEqual("R_PARENT_ID", comment.getId());
        });
        return count > 0;
    }

    public static void deleteBySubject(Model subjectModel) {
        // A null subject model deletes nothing, and no query is issued.
        if (subjectModel != null) {
            ModelQueries.delete(Comment.class, model -> {
                model.addEqual("R_SUBJECT", subjectModel.getId());
            });
        }
    }
}
