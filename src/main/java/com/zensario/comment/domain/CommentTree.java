/*
 * Turns a flat list of comments into top-level comments that hold all of their descendants as
 * direct replies, then serialises them as JSON with the total count.
 */
package com.zensario.comment.domain;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class CommentTree {

    private final int count;
    private final List<Comment> roots;

    CommentTree(List<Comment> comments) {

        // Collectors.toMap throws IllegalStateException if two comments share an id.
        final Map<String, Comment> items = comments.stream().collect(Collectors.toMap(Model::getId, Function.identity()));
        for (Comment comment : comments) {
            String parentid = comment.getParentId();
            if (parentid != null && items.containsKey(parentid)) {
                Comment parent = items.get(parentid);
                String grandparentId = parent.getParentId();
                // Climbs to the topmost ancestor that is in the list. For example, if C replies to
                // B and B replies to A, then C is added to A, so the tree is only two levels deep.
                while (grandparentId != null && items.containsKey(grandparentId)) {
                    parent = items.get(grandparentId);
                    grandparentId = parent.getParentId();
                }
                parent.addReply(comment);
            }
        }
        // Counts every comment, replies included, even ones that are not reachable from a root.
        this.count = comments.size();
        // Only comments with a null parent id become roots. A comment whose parent is missing from
        // the list is not attached anywhere and does not appear in the JSON.
        this.roots = comments.stream().filter(e -> e.getParentId()==null).collect(Collectors.toList());
    }

    public final JsonObject toJson() {

        final JsonObject rs = new JsonObject();
        rs.putInt("count", count);
        rs.putArray("comments", array -> roots.forEach(c -> array.addValue(c.toJson(JsonMode.FULL))));
        return rs;
    }
}
