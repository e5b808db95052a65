/*
 * Keeps one in-memory SearchIndex per channel id in a process-wide singleton. A channel's index is
 * built on its first non-blank search, from all of that channel's tasks. A search runs the query
 * against the index, then reloads the matching tasks from the model to return id, title and
 * author, leaving out tickets the current user cannot view. Task and answer events keep an index
 * that already exists current by dropping and re-adding the task's text. Channels that have never
 * been searched have no index and ignore events until their first search.
 */
package com.zensario.search.index;

import com.zensario.base.RequestContext;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelEventType;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Answer;
import com.zensario.task.domain.Channel;
import com.zensario.task.domain.Task;
import com.zensario.task.domain.TaskAuthorFormatter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public final class ChannelSearchCache {

    private static final Logger logger = Logger.getLogger(ChannelSearchCache.class.getName());
    public static final ChannelSearchCache INSTANCE = new ChannelSearchCache();

    /**
     * Maps a channel id to its index; an entry exists only after a search found the channel, and
     * removeChannel drops it so the next search rebuilds it.
     */
    private final Map<String, SearchIndex> indexes;

    private ChannelSearchCache() {
        this.indexes = new ConcurrentHashMap<>();
    }

    /**
     * A blank or whitespace-only query gives just count 0 and leaves the index untouched. An
     * unknown channel id also gives count 0, because a null from Channel.findById leaves no index
     * entry.
     */
    public JsonObject searchChannel(String channelId,
                                    String q) {
        var json = new JsonObject();
        if (StringUtils.isBlank(q)) {
            json.putInt("count", 0);
        } else {
            // build the channel's index lazily on first search
            if (!indexes.containsKey(channelId)) {
                var channel = Channel.findById(channelId);
                if (channel != null) {
                    var index = new SearchIndex();
                    // The index is registered before the tasks are loaded, and then every task
                    // whose R_CHANNEL_ID equals the channel's id is added to it.
                    indexes.put(channelId, index);
                    ModelQueries.forEach(
                        Task.class,
                        where -> {
                            where.addEqual("R_CHANNEL_ID", channel.getId());
                        },
                        task -> {
                            indexTask(index, task);
                        }
                    );
                }
            }
            if (!indexes.containsKey(channelId)) {
                json.putInt("count", 0);
            } else {
                var index = indexes.get(channelId);
                var set = index.search(q);
                // count is the number of matching task ids, so it can exceed the size of values
                // when tickets are filtered out below.
                json.putInt("count", set.size());
                if (!set.isEmpty()) {
                    json.putArray("values", array -> {
                        var user = RequestContext.getUser();
                        // Matching ids are reloaded in one query restricted to both the channel
                        // and the id set; plain tasks are always listed, and tickets only when
                        // canView accepts the request user.
                        ModelQueries.forEach(
                            Task.class,
                            where -> {
                                where.addEqual("R_CHANNEL_ID", channelId);
                                where.addInValues("R_ID", set);
                            },
                            task -> {
                                if (!task.isTicket() || task.canView(user)) {
                                    var object = new JsonObject();
                                    object.putString("id", task.getId());
                                    object.putString("title", task.getTitle());
                                    object.putString("author",
                                        new TaskAuthorFormatter().formatAuthor(task));
                                    array.addValue(object);
                                }
                            }
                        );
                    });
                }
            }
        }
        return json;
    }

    public void removeChannel(String channelId) {
        indexes.remove(channelId);
    }

    public void onTaskEvent(Task task,
                            ModelEventType eventType) {
        if (task == null) {
            return;
        }
        // Errors while reindexing are logged at SEVERE and not rethrown, so a failing task never
        // reaches the caller.
        try {
            var channelId = task.getStringAttribute("R_CHANNEL_ID");
            if (channelId == null) {
                return;
            }
            // Channels without a built index are skipped; their tasks are picked up when the first
            // search builds the index.
            var index = indexes.get(channelId);
            if (index == null) {
                return;
            }
            // UPDATE removes the old entries and then re-adds the current text, DELETE only
            // removes, and any other event type only adds.
            if (eventType == ModelEventType.UPDATE
                || eventType == ModelEventType.DELETE) {
                index.removeDocument(task.getId());
            }
            if (eventType != ModelEventType.DELETE) {
                indexTask(index, task);
            }
        } catch (Throwable t) {
            logger.log(
                Level.SEVERE,
                t.getMessage(),
                t);
        }
    }

    public void onAnswerEvent(Answer answer,
                              ModelEventType eventType) {
        if (indexes.isEmpty()) {
            return;
        }
        // An answer change reindexes its whole task; deleting an answer is handled as an update
        // of its task.
        onTaskEvent(
            answer.getTask(),
            eventType == ModelEventType.DELETE ? ModelEventType.UPDATE : eventType);
    }

    /**
     * Indexes the title HTML, the description and each answer's description as one document keyed
     * by the task id. The answers are appended back to back without a separator, and HTML is
     * stripped later by SearchIndex.
     */
    private static void indexTask(SearchIndex index,
                                  Task task) {
        var ref = new DocumentRef(task.getId());
        var buffer = new StringBuilder();
        buffer.append(task.getTitleHtml()).append("\n");
        buffer.append(task.getDescription()).append("\n");
        task.getAnswers().forEach(answer -> {
            buffer.append(answer.getDescription());
        });
        index.indexDocument(
            ref,
            buffer.toString());
    }

    /**
     * Dumps the channel's trie for inspection, or returns an empty object when no index has been
     * built.
     */
    public JsonObject channelJson(String channelId) {
        if (!indexes.containsKey(channelId)) {
            return new JsonObject();
        }
        var index = indexes.get(channelId);
        return index.toJson();
    }

}
