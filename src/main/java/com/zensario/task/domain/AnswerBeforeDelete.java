package com.zensario.task.domain;

import com.zensario.base.domain.Upload;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.domain.DomainEvent;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.ModelAction;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Event-Hook for operations before Answer is removed. This in flexible way
 * implements the connection between answer and possible uploaded attachments.
 * <p/>
 * When user deletes answer its attached files will also become automatically
 * deleted.
 * <p/>
 * Technically the attachments are tied to answer by JSON format registered in
 * metadata field <code>Answer.json</code>. Atm supported format has object
 * {@code files} as array containing {@code object} as each item having mandatory
 * field <code>id</code> which points back to actual existing attachment.
 */
public class AnswerBeforeDelete implements ModelAction
{
    /**
     * Attached upload files are deleted first, then the event is dispatched and published, and
     * finally the answer is detached from its task.
     */
    @Override
    public final <M extends Model> void apply(M model)
    {
        Answer answer = (Answer) model;
        JsonObject jsonObject = answer.getJson();
        if (jsonObject != null)
        {
            JsonArray jsonArray = jsonObject.getArray("files");
            if (jsonArray != null)
            {
                for (JsonValue value : jsonArray.getItems())
                {
                    // Each files entry is assumed to be an object; any other value fails the cast.
                    JsonObject item = (JsonObject) value;
                    String id = item.getString("id");
                    // Blank ids and uploads that no longer exist are skipped.
                    if (StringUtils.isNotBlank(id))
                    {
                        Upload upload = ModelQueries.findById(Upload.class, id);
                        if (upload != null)
                        {
                            upload.deleteFiles(true);
                        }
                    }
                }
            }
        }
        EventRegistry.dispatch(model, EventType.ANSWER_DELETE);
        Task task = answer.getTask();
        // The cast picks which publish overload to call for the lambda.
        DomainEvent.publish(task, EventType.ANSWER_DELETE, (Consumer<DomainEvent>) event -> {
            event.setJson(JsonConverter.buildObject(json -> {
                json.putString("answerId", answer.getId());
            }));
        });
        // getTask is used without a null check, so the answer must still point to an existing
        // task.
        task.removeAnswer(answer);
    }
}
