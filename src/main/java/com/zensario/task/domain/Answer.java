/*
 * Models a reply attached to a task, whose kind comes from AnswerType and whose text is kept as
 * HTML. Input text has its data URIs imported and is converted to HTML on set, then rendered again
 * on every read, while isChanged and toString see the stored HTML. A JSON metadata string is
 * parsed once into a cached JsonObject, and upload links live in its "files" array, which each
 * edit writes back to the string. Participants, the author label and the JSON view all branch on
 * the type, which is read as ANSWER when unset.
 */
package com.zensario.task.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.domain.InlineImageImporter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.Unversioned;
import com.zensario.model.annotation.OnInsert;
import com.zensario.model.annotation.OnSave;
import com.zensario.model.annotation.OnSelect;
import com.zensario.model.annotation.OnUpdate;
import com.zensario.outline.RichEditorRenderer;
import com.zensario.util.AppUtils;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * This class represents an answer or reply to a task.
 * Content of answer is rich-text which needs some parsing
 * before passing to front-interface.
 * <p/>
 * Answer description is unversioned so it change is not logged.
 */
@OnInsert(handler = AnswerAfterCreate.class)
@OnSelect(handler = AnswerAfterUpdate.class)
@OnSave(handler = AnswerBeforeDelete.class)
@OnUpdate(handler = AnswerAfterDelete.class)
public class Answer extends Model
{
    private static final long serialVersionUID = 8846043287244608208L;
    /**
     * Null is allowed and reported as ANSWER by getType, while isNote and getParticipants compare
     * this raw field.
     */
    private AnswerType type;
    @Unversioned
    private String description;
    /**
     * Stored form of the metadata; jsonObject is its parsed cache, filled lazily by getJson and
     * rendered back into this string by setJson.
     */
    private String json;
    private JsonObject jsonObject;
    private Task task;

    public boolean isNote()
    {
        if (type == AnswerType.NOTE)
        {
            return true;
        }
        return false;
    }

    public boolean isDialog()
    {
        return getType().isDialog();
    }

    public AnswerType getType()
    {
        if (type == null)
        {
            return AnswerType.ANSWER;
        }
        return type;
    }

    public final void setType(AnswerType type)
    {
        this.type = type;
    }

    public String getDescription()
    {
        return new RichEditorRenderer().render(description, true);
    }

    public String getInitialDescription()
    {
        return new RichEditorRenderer().render((String) getInitialData("DESCRIPTION"), true);
    }

    public final void setDescription(String value)
    {
        // Data URIs are converted before the HTML conversion, and the result is the value
        // isChanged compares with the initial DESCRIPTION data.
        this.description = new RichEditorRenderer().toHtml(new InlineImageImporter().convertDataUris(value));
    }

    public JsonObject getJson()
    {
        // Parsed only once, so later calls return the same object that addUpload and removeUpload
        // change in place; a blank string yields an empty object.
        if (this.jsonObject == null)
        {
            if (StringUtils.isBlank(this.json))
            {
                this.jsonObject = new JsonObject();
            }
            else
            {
                JsonParser jsonParser = new JsonParser(this.json);
                this.jsonObject = (JsonObject) jsonParser.parseValue();
            }
        }
        return this.jsonObject;
    }

    private void setJson(JsonObject jsonObject)
    {
        // Only the string is refreshed; it stays in step with the cache because callers pass the
        // object they got from getJson.
        this.json = jsonObject.render();
    }

    public Task getTask()
    {
        if (this.task == null)
        {
            // A null result is not cached, so a missing task is looked up again on each call.
            this.task = ModelQueries.findById(Task.class, getStringAttribute("R_TASK_ID"));
        }
        return this.task;
    }

    public Channel getChannel()
    {
        Task task = getTask();
        if (task == null)
        {
            return null;
        }
        return task.getChannel();
    }

    public boolean isEditable()
    {
        return isRemovable();
    }

    public boolean isRemovable()
    {
        User user = RequestContext.getUser();
        if (user == null || user.getUserid() == null)
        {
            return false;
        }
        String creatorId = getCreator();
        if (Strings.CS.equals(user.getUserid(), creatorId))
        {
            return true;
        }
        // Ids also match when they differ only by a trailing "@mcp": user "u1@mcp" may remove an
        // answer created by "u1", and the other way round.
        return Strings.CS.equals(Strings.CS.removeEnd(user.getUserid(), "@mcp"),
                Strings.CS.removeEnd(creatorId, "@mcp"));
    }

    public String getUrl()
    {
        Task task = getTask();
        return task.getUrl();
    }

    public boolean isChanged()
    {
        // Compares the stored HTML, not the rendered getDescription result, with the value loaded
        // for DESCRIPTION.
        if (!Strings.CS.equals(this.description, (String) getInitialData("DESCRIPTION")))
        {
            return true;
        }
        return false;
    }

    /**
     * Add link to file upload object (screenshot etc.)
     *
     * @param upload Upload object
     */
    public final void addUpload(Upload upload)
    {
        JsonObject jsonObject = getJson();
        // Appends without checking for an existing entry, so adding the same upload twice leaves
        // two entries with its id.
        jsonObject.getOrCreateArray("files")
                  .addObject(obj -> obj.putString("id", upload.getId()));
        setJson(jsonObject);
    }

    /**
     * Remove link to file upload object (screenshot etc.).
     *
     * @param upload Upload object
     * @return true if file removed, false if the file was not found.
     */
    public final boolean removeUpload(Upload upload)
    {
        AtomicBoolean ab = new AtomicBoolean(false);
        JsonObject jsonObject = getJson();
        if (jsonObject.hasKey("files"))
        {
            // Rebuilds the array from the entries whose id differs, so every entry matching the
            // upload is dropped, not just the first.
            JsonArray array = new JsonArray();
            jsonObject.forEachObject("files", obj -> {
                if (!obj.getRequiredString("id").equals(upload.getId()))
                {
                    array.addValue(obj);
                }
                else
                {
                    ab.set(true);
                }
            });
            // The string is rewritten only when something matched, so an unknown upload leaves the
            // stored JSON untouched.
            if (ab.get())
            {
                jsonObject.putValue("files", array);
                setJson(jsonObject);
            }
        }
        return ab.get();
    }

    public Collection<User> getParticipants()
    {
        // An unset type falls through to the task's participants, because getType reports it as
        // ANSWER.
        if (AnswerType.NOTE == this.type)
        {
            return getChannel().getParticipants();
        }
        if (getType().isDialog())
        {
            return getDialogUsers();
        }
        return getTask().getParticipants();
    }

    public List<User> getDialogUsers()
    {
        if (!getType().isDialog())
        {
            throw new IllegalStateException();
        }
        // The set drops duplicate ids from the dialog's "users" array before the single IN query,
        // and the result is copied into a CopyOnWriteArrayList.
        Set<String> ids = new HashSet<>();
        getJson().getObject("dialog").forEachString("users", ids::add);
        List<User> users = ModelQueries.findAll(User.class, condition -> {
            condition.addInValues("ID", ids);
        });
        return new CopyOnWriteArrayList<>(users);
    }

    public String getAuthor()
    {
        if (isNote())
        {
            return I18n.translateWithArgs("label.noted_by_at_time",
                    AppUtils.formatDateTime(getCreateTimeInMillis()),
                    Users.getDisplayName(getCreator()));
        }
        if (isDialog())
        {
            // Dialogs pass the localized type name as a third argument, after the formatted time
            // and the creator's display name.
            return I18n.translateWithArgs("label.dialog_by_at_time",
                    AppUtils.formatDateTime(getCreateTimeInMillis()),
                    Users.getDisplayName(getCreator()),
                    getType().getName());
        }
        return I18n.translateWithArgs("label.answered_by_at_time",
                AppUtils.formatDateTime(getCreateTimeInMillis()),
                Users.getDisplayName(getCreator()));
    }

    @Override
    public JsonObject toJson(JsonMode jsonMode)
    {
        JsonObject result = new JsonObject();
        result.putString("id", getId());
        result.putString("author", getAuthor());
        // MCP output holds only id, author and the description converted to Markdown; other modes
        // add type, HTML description, role and resolved files.
        if (jsonMode == JsonMode.MCP)
        {
            result.putString("description", new HtmlToMarkdown().toMarkdown(getDescription()));
        }
        else
        {
            result.putEnum("type", getType());
            result.putString("description", getDescription());
            // Role follows isRemovable for the request user, so "creator" also covers the "@mcp"
            // id variant.
            result.putString("role", isEditable() ? "creator" : "reader");
            JsonObject jsonObject = getJson();
            if (jsonObject.hasKey("files"))
            {
                result.putArray("files", array -> {
                    jsonObject.forEachObject("files", obj -> {
                        Upload upload = ModelQueries.findById(Upload.class, obj.getString("id"));
                        // Entries whose upload no longer exists are skipped, so the output array
                        // may be shorter than the stored one.
                        if (upload != null)
                        {
                            array.addValue(upload.toJson(JsonMode.SIMPLE));
                        }
                    });
                });
            }
        }
        return result;
    }

    @Override
    public String toString()
    {
        // Uses the stored HTML rather than the rendered description.
        return String.format("%s/%s", getId(), description);
    }
}
