/*
 * Base class for persisted entities: each instance keeps an id, a map of column values whose keys
 * carry the "R_" prefix, create and update timestamps, creator and updater ids, a version counter,
 * and a JSON config that is parsed lazily from the R_CONFIG column. Writes go through
 * ModelQueries: save picks insert or update by whether the id is blank, and each write is wrapped
 * in ModelAction handlers named by class-level annotations, which are created by reflection and
 * applied to this model. Related models are read into annotated list fields on first access and
 * written either by setting a foreign column or by adding a join-table row. For classes carrying
 * LinkedModelRef, revision rows and link records are queried by CREATE_TIME. They are used to
 * rebuild the ordered element list as it stood at a given time, to merge history into RevisionInfo
 * records for timeline sections, and to restore an earlier element list.
 */
package com.zensario.model;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.tool.timeline.ReverseTimeComparator;
import com.zensario.base.tool.timeline.TimelineBuilder;
import com.zensario.base.tool.timeline.TimelineSection;
import com.zensario.base.tool.timeline.Timestamped;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;
import com.zensario.json.JsonSerializable;
import com.zensario.model.annotation.ModelAction;
import com.zensario.model.annotation.OnCreate;
import com.zensario.model.annotation.OnDelete;
import com.zensario.model.annotation.OnInsert;
import com.zensario.model.annotation.OnLoad;
import com.zensario.model.annotation.OnRename;
import com.zensario.model.annotation.OnSave;
import com.zensario.model.annotation.OnSelect;
import com.zensario.model.annotation.OnUpdate;
import com.zensario.model.executor.BatchWriter;
import com.zensario.model.executor.SqlFactory;
import com.zensario.model.executor.StatementBuilder;
import com.zensario.util.AppUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public abstract class Model implements Timestamped, JsonSerializable, Serializable {
    private static final Logger LOGGER = Logger.getLogger(Model.class.getName());
    private static final long serialVersionUID = 1413253488638242801L;
    /**
     * Empty until the model is saved or assigned one; isPersistent, equals, hashCode and every
     * revision query depend on it.
     */
    private String id;
    /**
     * Column values keyed by "R_"-prefixed names; created on the first setAttribute.
     */
    private AttributeMap attributes;
    /**
     * Second value map with the same key rules as attributes, filled only through setInitialData.
     */
    private AttributeMap initialData;
    private Timestamp createTime;
    private Timestamp updateTime;
    private Timestamp contentEditedTime;
    private String creator;
    private String updater;
    /**
     * Raised by one on each insert and on each update unless isVersionUnchanged is set; restore
     * also sets it directly.
     */
    private int version;
    private boolean isVersionUnchanged;
    /**
     * Parsed form of R_CONFIG; null means not parsed yet, and setConfigValue resets it to null so
     * the next read parses again.
     */
    private JsonObject configObject;
    private Map<String, String> initialLongContentIds;
    private Map<String, String> longContentIdForRevisions;

    /**
     * Two models are equal only when they have the same runtime class and the same non-null id, so
     * two unsaved instances are equal only if they are the same object.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        if (id == null || !id.equals(((Model) obj).id)) {
            return false;
        }
        return true;
    }

    /**
     * Falls back to the identity hash while the id is null, so the hash changes once insert
     * assigns an id; a model put into a hash-based collection before saving will not be found
     * there afterwards.
     */
    @Override
    public int hashCode() {
        if (null == id) return super.hashCode();
        return id.hashCode();
    }

    public String getId() {
        return id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    /**
     * When no attribute has been set, a new empty map is returned without being stored, so entries
     * put into it do not reach this model.
     */
    public AttributeMap getAttributes() {
        if (null == attributes) {
            return new AttributeMap();
        }
        return attributes;
    }

    /**
     * A blank id ("" or whitespace) counts as not persistent, matching the test in save and
     * insert.
     */
    public boolean isPersistent() {
        return StringUtils.isNotBlank(id);
    }

    /**
     * Returns -1 as the marker for a missing timestamp; the Calendar getter and timeline code
     * depend on that marker.
     */
    public long getCreateTimeInMillis() {
        if (createTime == null) {
            return -1L;
        }
        return createTime.getTime();
    }

    public Calendar getCreateTimeInCalendar() {
        if (getCreateTimeInMillis() == -1L) {
            return null;
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getCreateTimeInMillis());
        return calendar;
    }

    public Timestamp getCreateTime() {
        return createTime;
    }

    public final void setCreateTime(Timestamp createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTimeInMillis() {
        if (null == updateTime) {
            return -1L;
        }
        return updateTime.getTime();
    }

    public Calendar getUpdateTimeInCalendar() {
        if (getUpdateTimeInMillis() == -1L) {
            return null;
        }
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getUpdateTimeInMillis());
        return calendar;
    }

    public Timestamp getUpdateTime() {
        return updateTime;
    }

    public final void setUpdateTime(Timestamp updateTime) {
        this.updateTime = updateTime;
    }

    public Timestamp getContentEditedTime() {
        return contentEditedTime;
    }

    public long getContentEditedTimeInMillis() {
        if (null == contentEditedTime) {
            return -1L;
        }
        return contentEditedTime.getTime();
    }

    public final void setContentEditedTime(Timestamp contentEditedTime) {
        this.contentEditedTime = contentEditedTime;
    }

    public String getCreator() {
        return creator;
    }

    public final void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * Compares the user's userid with the stored creator id; a null user is never the creator.
     */
    public final boolean isCreator(User user) {
        if (null == user) {
            return false;
        }
        if (user.getUserid().equals(getCreator())) {
            return true;
        }
        return false;
    }

    public String getUpdater() {
        return updater;
    }

    public final void setUpdater(String updater) {
        this.updater = updater;
    }

    public final Object getAttribute(String key) {
        if (attributes == null) return null;

        // keys with the "R_" prefix are already column names
        if (key.startsWith("R_")) {
            return attributes.get(key);
        } else {
            return attributes.get(AppUtils.columnNamer.ensureRPrefix(key));
        }
    }

    /**
     * Casts without conversion, so a non-String value stored under the key throws
     * ClassCastException.
     */
    public final String getStringAttribute(String key) {
        return (String) getAttribute(key);
    }

    /**
     * Missing and non-numeric values give 0; other Number types are narrowed with intValue, so a
     * Long 5 gives 5 while a String "5" gives 0.
     */
    public final int getIntAttribute(String key) {
        final Object attribute = getAttribute(key);
        if (attribute == null) {
            return 0;
        } else if (attribute instanceof Integer) {
            return (Integer) attribute;
        } else if (attribute instanceof Number) {
            final Number number = (Number) attribute;
            return number.intValue();
        } else {
            return 0;
        }
    }

    /**
     * Applies the same key rule as getAttribute so a value written under "title" or "R_TITLE" is
     * read back by either form.
     */
    public final void setAttribute(String key, Object value) {
        if (attributes == null) {
            attributes = new AttributeMap();
        }
        if (key.startsWith("R_")) {
            attributes.putValue(key, value);
        } else {
            attributes.putValue(AppUtils.columnNamer.ensureRPrefix(key), value);
        }
    }

    /**
     * A blank id means a new row: insert assigns the id and always reports true, while an update
     * reports whether any row matched.
     */
    public boolean save() {
        if (StringUtils.isBlank(id)) {
            insert();
            return true;
        }
        return doUpdate(null);
    }

    /**
     * The extra condition is passed to ModelQueries.update together with this model; a blank id is
     * rejected before any hook runs.
     */
    public boolean update(Condition updateCondition) {
        if (StringUtils.isBlank(id)) {
            throw ErrorType.INVALID_PARAMETER.newException();
        }
        return doUpdate(updateCondition);
    }

    /**
     * Hook order: OnLoad, then the id is filled in, then OnCreate, then the row is written, then
     * OnInsert and OnRename.
     */
    public void insert() {
        runPreUpdateHooks();
        // An id set by the caller before inserting is kept, and only a blank one is replaced by a
        // random hex string.
        if (StringUtils.isBlank(id)) {
            id = AppUtils.generateRandomHex();
        }
        Class<? extends Model> cl = getClass();
        // OnCreate runs after the id exists and before the row is written, so its handler can read
        // the id and still change values that will be stored.
        OnCreate annotation = cl.getAnnotation(OnCreate.class);
        if (annotation != null) {
            runHook(annotation.handler());
        }
        // The version is raised before the row is written, so a new model with version 0 is stored
        // as version 1.
        incrementVersion();
        ModelQueries.insert(getClass(), this);
        cl = getClass();
        OnInsert insertAnnotation = cl.getAnnotation(OnInsert.class);
        if (insertAnnotation != null) {
            runHook(insertAnnotation.handler());
        }
        // The OnRename handler runs after inserts and also after every update.
        runPostInsertHooks();
    }

    /**
     * The version is bumped unless isVersionUnchanged is set. The OnSelect (after-update) and OnRename hooks run
     * even when no row matched. True only if at least one row was updated.
     */
    private boolean doUpdate(Condition condition) {
        runPreUpdateHooks();
        // For a model at version 3 the row is written with version 4; with isVersionUnchanged set
        // it stays at 3.
        if (!isVersionUnchanged) {
            incrementVersion();
        }
        final int updateCount = ModelQueries.update(getClass(), this, condition);
        runPostSaveHooks();
        runPostInsertHooks();
        if (updateCount > 0) return true;
        return false;
    }

    /**
     * Applies the class's OnSelect handler after an update's row write.
     */
    private void runPostSaveHooks() {
        Class<? extends Model> cl = getClass();
        // OnSelect carries the after-update handlers (BookAfterUpdate, TaskAfterUpdate, ...).
        OnSelect annotation = cl.getAnnotation(OnSelect.class);
        if (annotation != null) {
            runHook(annotation.handler());
        }
    }

    /**
     * Applies the class's OnLoad handler before both insert and update, ahead of any version
     * change or row write.
     */
    private void runPreUpdateHooks() {
        Class<? extends Model> cl = getClass();
        OnLoad annotation = cl.getAnnotation(OnLoad.class);
        if (annotation != null) {
            runHook(annotation.handler());
        }
    }

    /**
     * Applies the class's OnRename handler after insert and update.
     */
    private void runPostInsertHooks() {
        Class<? extends Model> cl = getClass();
        OnRename annotation = cl.getAnnotation(OnRename.class);
        if (annotation != null) {
            runHook(annotation.handler());
        }
    }

    /**
     * Applies the class's OnDelete handler; nothing in this class calls it, so callers invoke it
     * themselves.
     */
    public void runPostLoadHooks() {
        Class<? extends Model> cl = getClass();
        OnDelete annotation = cl.getAnnotation(OnDelete.class);
        if (annotation != null) {
            runHook(annotation.handler());
        }
    }

    /**
     * Runs the OnSave (before-delete) hook, then deletes dependent rows of REMOVE-cascade associations whose
     * column equals this id, then this row, then the OnUpdate hook. Dependents go first so that no
     * child row is left pointing at a deleted parent.
     */
    public void delete() {
        Class<? extends Model> cl = getClass();
        // OnSave carries the before-delete handlers (TaskBeforeDelete, CategoryBeforeDelete, ...).
        OnSave annotation = cl.getAnnotation(OnSave.class);
        if (annotation != null) {
            runHook(annotation.handler());
        }
        List<ModelField> fs = ModelFieldIndex.fieldsWithAnnotation(getClass(), Association.class);
        for (ModelField field : fs) {
            // Only associations marked REMOVE are cleared; rows of other associations keep their
            // column pointing at this id.
            if (field.getCascade() == CascadeType.REMOVE) {
                Condition cond = new Condition();
                String fieldName = field.getColumnName();
                // Dependent rows are found by their association column holding this model's id.
                cond.addEqual(fieldName, id);
                ModelQueries.delete(field.getTargetModel(), cond);
            }

        }
        ModelQueries.delete(getClass(), getId());
        Class<? extends Model> cl2 = getClass();
        OnUpdate annotation2 = cl2.getAnnotation(OnUpdate.class);
        if (annotation2 != null) {
            runHook(annotation2.handler());
        }
    }

    /**
     * Each call builds a new handler through its no-argument constructor, so handlers keep no
     * state between calls; construction failures are rethrown unchecked, while exceptions from
     * apply propagate as they are.
     */
    private void runHook(Class<? extends ModelAction> actionClass) {
        ModelAction action = null;
        try {
            action = actionClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        action.apply(this);
    }

    /**
     * Association fields are searched first, then ModelRelation fields, and the first field whose
     * target class equals the related object's exact runtime class is used; a subclass of the
     * target does not match, and no match throws.
     */
    public final <M extends Model> void addRelated(M related) {
        List<ModelField> list = ModelFieldIndex.fieldsWithAnnotation(getClass(), Association.class);
        Iterator<ModelField> iter = list.iterator();
        while (iter.hasNext()) {
            ModelField field = iter.next();
            // Association path: the related model is added to the in-memory list, its foreign
            // column is set to this id, its back-reference fields point here, and it is saved; if
            // this model has no id yet, the column is set to null.
            if (field.getTargetModel().equals(related.getClass())) {
                Model joined = related;
                Field f = field.getField();
                f.setAccessible(true);
                try {
                    List<Model> associatedList = (List<Model>) f.get(this);
                    if (associatedList == null) {
                        associatedList = new ArrayList<Model>();
                        f.set(this, associatedList);
                    }
                    associatedList.add(joined);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                joined.setAttribute(field.getColumnName(), id);
                // Sets the related model's ModelColumn fields that target this class before it is
                // saved.
                joined.linkRelated(this);
                joined.save();
                return;
            }
        }
        // Join-table path: the related model is saved before insertRelation so that it has an id
        // to store in the join row.
        list = ModelFieldIndex.fieldsWithAnnotation(getClass(), ModelRelation.class);
        iter = list.iterator();
        while (iter.hasNext()) {
            ModelField field = iter.next();
            if (field.getTargetModel().equals(related.getClass())) {
                Model joined = related;
                Field f = field.getField();
                f.setAccessible(true);
                try {
                    List<Model> associatedList = (List<Model>) f.get(this);
                    if (associatedList == null) {
                        associatedList = new ArrayList<Model>();
                        f.set(this, associatedList);
                    }
                    associatedList.add(joined);
                    joined.save();
                    ModelQueries.insertRelation(this, joined);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return;
            }
        }
        throw new RuntimeException(getClass().getSimpleName() + " do not have " + related.getClass().getSimpleName() + " type joined field");
    }

    /**
     * Writes the given model into every ModelColumn field of this model whose target class
     * matches, without saving.
     */
    private <M extends Model> void linkRelated(M value) {
        List<ModelField> fields = ModelFieldIndex.fieldsWithAnnotation(getClass(), ModelColumn.class);
        for (ModelField field : fields) {
            if (field.getTargetModel().equals(value.getClass())) {
                Field f = field.getField();
                f.setAccessible(true);
                try {
                    f.set(this, value);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    public final void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    private void incrementVersion() {
        ++this.version;
    }

    public boolean isVersionUnchanged() {
        return isVersionUnchanged;
    }

    /**
     * A null list field is loaded once and then cached in the field, so later calls, including an
     * empty result, skip the query; a list already started by addRelated is returned as it stands
     * without loading stored rows.
     */
    public final <M extends Model> List<M> getRelatedList(Class<M> clazz) {
        List<ModelField> fields = ModelFieldIndex.fieldsWithAnnotation(getClass(), Association.class);
        for (ModelField field : fields) {
            if (field.getTargetModel().equals(clazz)) {
                Field f = field.getField();
                f.setAccessible(true);
                try {
                    List<M> list = (List<M>) f.get(this);
                    // Association rows are found by their column equal to this id.
                    if (list == null) {
                        Condition condition = new Condition();
                        condition.addEqual(field.getColumnName(), id);
                        list = ModelQueries.findAll(clazz, condition);
                        f.set(this, list);
                    }
                    return list;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        fields = ModelFieldIndex.fieldsWithAnnotation(getClass(), ModelRelation.class);
        for (ModelField field : fields) {
            if (field.getTargetModel().equals(clazz)) {
                Field f = field.getField();
                f.setAccessible(true);
                try {
                    List<M> list = (List<M>) f.get(this);
                    if (list == null) {
                        // Join-table rows are found through the join table named on the field.
                        list = ModelQueries.findRelated(clazz, this, field.getJoinTableName());
                        f.set(this, list);
                    }
                    return list;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new RuntimeException(getClass().getCanonicalName() + " does not related for " + clazz.getCanonicalName());
    }

    /**
     * Returns the current element rows of the LinkedModelRef class; when getLinkKey returns null,
     * no filter on this model is added to the condition.
     */
    public <M extends LinkedModel> List<M> getElements() {
        final Class<M> elementClass = getElementClass();
        final String elementTable = AppUtils.columnNamer.getTableName(elementClass);
        final Condition condition = new Condition();
        final String key = ModelQueries.getLinkKey(elementClass);
        if (key != null) {
            final String value = getId();
            condition.addEqual(key, value, elementTable);
        }
        final List<M> elements = ModelQueries.findLinked(elementClass, condition);
        return elements;
    }

    /**
     * Revision rows are matched by the "<table>_ID" column equal to this id and read from the
     * table named by getRefName.
     */
    public <M extends Model> List<M> getRevisions() {
        Condition condition = new Condition();
        condition.addEqual(AppUtils.columnNamer.getTableName(getClass()) + "_ID", id);
        return ModelQueries.findAll((Class<M>) getClass(), condition, AppUtils.columnNamer.getRefName(getClass()));
    }

    /**
     * Looks up the revision row with this id and the given revision number.
     */
    public final <M extends Model> M getRevision(int revision) {
        Model model = ModelQueries.findFirst(getClass(), id, revision);
        return (M) model;
    }

    /**
     * Takes the first row returned by findSorted among revisions created at or before editTime;
     * when that row is a DELETE revision the model did not exist at that time and null is
     * returned.
     */
    public final <M extends Model> M getRevisionAtTime(Long editTime) {
        final Condition condition = new Condition();
        condition.addEqual(AppUtils.columnNamer.getTableName(getClass()) + "_ID", id);
        condition.addLessOrEqual("CREATE_TIME", new Timestamp(editTime));
        final List<M> list = (List<M>) ModelQueries.findSorted(getClass(), condition);
        if (!list.isEmpty()) {
            final Model leastEntry = list.get(0);
            final String revName = (String) leastEntry.getAttribute("R_REVISION_TYPE");
            if (revName.equals(RevisionType.DELETE.toString())) {
                return null;
            }
            return (M) leastEntry;
        }
        return null;
    }

    /**
     * Rebuilds the ordered element list as it stood at the given time from element revisions and
     * link records, with previous and next set on the returned revision objects.
     */
    public <M extends LinkedModel> List<M> getLinkedRevisions(long time) {
        final Map<String, M> idToRevMap = new HashMap<String, M>();
        final List<M> elemRevisions = (List<M>) getElementRevisions(null, time);
        final Map<String, Long> idToRemovedTime = new HashMap<String, Long>();
        // For each element id keep its latest delete time and its latest non-delete revision; on
        // equal times the row seen first wins because only strictly later rows replace it.
        for (final M rev : elemRevisions) {
            final String revName = (String) rev.getAttribute("R_REVISION_TYPE");
            if (revName.equals(RevisionType.DELETE.toString())) {
                final Long lastRemovedTime = idToRemovedTime.get(rev.getId());
                if (lastRemovedTime != null && rev.getCreateTimeInMillis() <= lastRemovedTime) {
                    continue;
                }
                idToRemovedTime.put(rev.getId(), rev.getCreateTimeInMillis());
            } else {
                final M lastRev = idToRevMap.get(rev.getId());
                if (lastRev != null) {
                    final long lastRevTime = lastRev.getCreateTimeInMillis();
                    if (rev.getCreateTimeInMillis() <= lastRevTime) {
                        continue;
                    }
                }
                idToRevMap.put(rev.getId(), rev);
            }
        }
        // Drops an element whose latest delete is later than its latest revision: created at 100,
        // deleted at 300, time 400 means it is removed; recreated at 350, it stays.
        for (final String key : idToRemovedTime.keySet()) {
            final M lastRev = idToRevMap.get(key);
            final long removedTime = idToRemovedTime.get(key);
            if (removedTime > lastRev.getCreateTimeInMillis()) {
                idToRevMap.remove(key);
            }
        }
        final Map<String, Revision> linkLastRevMap = new HashMap<String, Revision>();
        final List<Revision> linkRevisions = getLinkRecords(time);
        // Keeps only the latest link record per element id, which holds the element's predecessor
        // and successor at the given time.
        for (final Revision link : linkRevisions) {
            final Revision lastLink = linkLastRevMap.get(link.getLinkFirst());
            if (lastLink != null) {
                final long lastEditTime = lastLink.getTimeMillis();
                if (link.getTimeMillis() <= lastEditTime) {
                    continue;
                }
            }
            linkLastRevMap.put(link.getLinkFirst(), link);
        }
        String firstId = null;
        // Previous and next are resolved against the surviving revisions, so a neighbour that was
        // deleted becomes null and ends the chain there.
        for (final M rev : idToRevMap.values()) {
            final Revision link = linkLastRevMap.get(rev.getId());
            if (link != null) {
                final LinkedModel previous = idToRevMap.get(link.getLinkSecond());
                rev.setPrevious(previous);
                rev.setNext(idToRevMap.get(link.getLinkThird()));
                // The head is the element whose latest link has no predecessor id; elements with
                // no link record get no neighbours.
                if (previous == null && link.getLinkSecond() == null) {
                    firstId = rev.getId();
                }
            }
        }
        final List<M> resultList = new ArrayList<M>();
        String id = firstId;
        // Walks next pointers from the head, stopping at an id not in the map or at a null next;
        // elements not reachable from the head are left out.
        while (true) {
            final M rev = idToRevMap.get(id);
            if (rev == null) {
                break;
            }
            resultList.add(rev);
            if (rev.getNext() == null) {
                break;
            }
            id = rev.getNext().getId();
        }
        return resultList;
    }

    /**
     * Element revision rows for this model, created after searchStart (exclusive, skipped when
     * null) and at or before searchEnd (inclusive).
     */
    private <M extends LinkedModel> List<M> getElementRevisions(Long searchStart, Long searchEnd) {
        final Class<M> elementClass = getElementClass();
        final Condition condition = new Condition();
        final String elemTable = AppUtils.columnNamer.getRefName(elementClass);
        final String linkId = AppUtils.columnNamer.getTableName(getClass()) + "_ID";
        final String value = getId();
        condition.addEqual(linkId, value, elemTable);
        condition.addLessOrEqual("CREATE_TIME", new Timestamp(searchEnd), elemTable);
        if (searchStart != null) {
            condition.addGreater("CREATE_TIME", new Timestamp(searchStart), elemTable);
        }
        return ModelQueries.findSorted(elementClass, condition);
    }

    private List<Revision> getLinkRecords(long searchEnd) {
        return queryLinkRecords(null, searchEnd);
    }

    /**
     * Link records are matched by the GROUP column equal to this id, using the same exclusive
     * start and inclusive end as element revisions.
     */
    private List<Revision> queryLinkRecords(Long searchStart, Long searchEnd) {
        final Class<? extends LinkedModel> linkClass = getElementClass();
        final Condition condition = new Condition();
        condition.addEqual("GROUP", getId());
        condition.addLessOrEqual("CREATE_TIME", new Timestamp(searchEnd));
        if (searchStart != null) {
            condition.addGreater("CREATE_TIME", new Timestamp(searchStart));
        }
        return ModelQueries.findChain(linkClass, condition);
    }

    public <M extends Model> List<M> getRemovedElements(Long endTimeInMillis) {
        return getRemovedElementsInRange(null, endTimeInMillis);
    }

    /**
     * DELETE revisions of elements in [begin, end): begin inclusive and skipped when null, end
     * exclusive, which is the reverse of the element revision range.
     */
    public final <M extends Model> List<M> getRemovedElementsInRange(Long beginTimeInMills, Long endTimeInMills) {
        final List<M> resultList = new ArrayList<M>();
        final Class<M> clazz = getElementClass();
        final Condition condition = new Condition();
        condition.addEqual("R_REVISION_TYPE", RevisionType.DELETE.toString());
        condition.addEqual(AppUtils.columnNamer.getTableName(getClass()) + "_ID", getId());
        // A null end unboxes and throws, so callers pass a time; getRemovedElements passes the
        // current time for the timeline.
        condition.addLess("CREATE_TIME", new Timestamp(endTimeInMills));
        if (beginTimeInMills != null) {
            condition.addGreaterOrEqual("CREATE_TIME", new Timestamp(beginTimeInMills));
        }
        final List<M> removedList = ModelQueries.findSorted(clazz, condition);
        final Map<String, Long> restoredIds = getRestoredTimes();
        // A delete is kept unless the same element was restored at or after it: deleted at 100 and
        // restored at 150 drops the row, a second delete at 200 is kept; restores are taken up to
        // now, not just within the range.
        for (final M rev : removedList) {
            if (restoredIds.get(rev.getId()) == null || rev.getCreateTimeInMillis() > restoredIds.get(rev.getId())) {
                resultList.add(rev);
            }
        }
        return resultList;
    }

    /**
     * Maps each element id to the time of its latest RESTORE revision before the current time.
     */
    private Map<String, Long> getRestoredTimes() {
        final Map<String, Long> restoredMap = new HashMap<String, Long>();
        final Long endTimeInMills = System.currentTimeMillis();
        List<LinkedModel> elementRevisions = null;
        final Class<LinkedModel> clazz = getElementClass();
        final Condition condition = new Condition();
        condition.addEqual("R_REVISION_TYPE", RevisionType.RESTORE);
        condition.addEqual(AppUtils.columnNamer.getTableName(getClass()) + "_ID", getId());
        condition.addLess("CREATE_TIME", new Timestamp(endTimeInMills));
        elementRevisions = ModelQueries.findSorted(clazz, condition);
        // Rows that are not later than the time already stored for the id are skipped, so only the
        // latest restore remains.
        for (final LinkedModel elementRevision : elementRevisions) {
            if (restoredMap.containsKey(elementRevision.getId()) && elementRevision.getCreateTimeInMillis() <= restoredMap.get(elementRevision.getId())) {
                continue;
            }
            restoredMap.put(elementRevision.getId(), elementRevision.getCreateTimeInMillis());
        }
        return restoredMap;
    }

    /**
     * Each timeline method collects Timestamped records and groups them into sections with
     * TimelineBuilder.
     */
    public TimelineSection getIntervalResultOfGroupRevision() {
        final List<RevisionInfo> groupRevList = getRevisionRecordsOfGroup();
        final TimelineBuilder<RevisionInfo> builder = new TimelineBuilder<RevisionInfo>(groupRevList);
        return builder.buildSections();
    }

    public TimelineSection getIntervalResultOfRemovedElement() {
        final List<Model> elementsRemovedList = getRemovedElements(System.currentTimeMillis());
        final TimelineBuilder<Model> builder = new TimelineBuilder<Model>(elementsRemovedList);
        return builder.buildSections();
    }

    public TimelineSection getIntervalResultOfRevision() {
        final List<RevisionInfo> revList = getRevisionRecords();
        final TimelineBuilder<RevisionInfo> builder = new TimelineBuilder<RevisionInfo>(revList);
        return builder.buildSections();
    }

    /**
     * Converts each revision row of this model to a RevisionInfo holding its creation time,
     * creator and type label.
     */
    private List<RevisionInfo> getRevisionRecords() {
        final List<RevisionInfo> revInfoList = new ArrayList<RevisionInfo>();
        String revType = null;
        for (final Model revision : getRevisions()) {
            final RevisionInfo revInfo = new RevisionInfo();
            revInfo.setEditedTime(revision.getCreateTimeInMillis());
            revInfo.setUser(revision.getCreator());
            revType = (String) revision.getAttribute("R_REVISION_TYPE");
            revInfo.setTypeByLabel(revType);
            revInfoList.add(revInfo);
        }
        return revInfoList;
    }

    /**
     * Like getRevisionRecords but limited to revisions created after beginTimeInMillis (exclusive)
     * and at or before endTimeInMills (inclusive); both bounds are required.
     */
    public final List<RevisionInfo> getRevisionRecordsInRange(Long beginTimeInMillis, Long endTimeInMills) {
        final List<RevisionInfo> revInfoList = new ArrayList<RevisionInfo>();
        String revType = null;
        final Condition condition = new Condition();
        condition.addEqual(AppUtils.columnNamer.getTableName(getClass()) + "_ID", id);
        condition.addLessOrEqual("CREATE_TIME", new Timestamp(endTimeInMills));
        condition.addGreater("CREATE_TIME", new Timestamp(beginTimeInMillis));
        for (final Model revision : ModelQueries.findAll(getClass(), condition, AppUtils.columnNamer.getRefName(getClass()))) {
            final RevisionInfo revInfo = new RevisionInfo();
            revType = (String) revision.getAttribute("R_REVISION_TYPE");
            revInfo.setTypeByLabel(revType);
            revInfo.setEditedTime(revision.getCreateTimeInMillis());
            revInfo.setUser(revision.getCreator());
            revInfoList.add(revInfo);
        }
        return revInfoList;
    }

    /**
     * Combines element revisions and MOVE link records of the same range into one merged list.
     */
    public final List<RevisionInfo> getAllRevisionRecordsInRange(Long beginTimeInMillis, Long endTimeInMills) {
        final List<RevisionInfo> list = new ArrayList<RevisionInfo>();
        list.addAll(toRevisionRecords(getElementRevisions(beginTimeInMillis, endTimeInMills)));
        list.addAll(toMoveRecords(queryLinkRecords(beginTimeInMillis, endTimeInMills)));
        return mergeRevisionRecords(list);
    }

    /**
     * Same merge as getAllRevisionRecordsInRange over the whole history up to now.
     */
    public List<RevisionInfo> getRevisionRecordsOfGroup() {
        final List<RevisionInfo> list = new ArrayList<RevisionInfo>();
        list.addAll(getRevisionRecordFromElement());
        list.addAll(getRevisionRecordsFromLink());
        return mergeRevisionRecords(list);
    }

    /**
     * Sorts the given list in place with ReverseTimeComparator, then keeps only the first of each
     * run of adjacent records with equal edit times.
     */
    private List<RevisionInfo> mergeRevisionRecords(List<RevisionInfo> list) {
        final Set<Long> restored = new HashSet<Long>();
        RevisionInfo prev = null;
        list.sort(new ReverseTimeComparator());
        final List<RevisionInfo> timeList = new ArrayList<RevisionInfo>();
        for (final RevisionInfo rev : list) {
            if (rev.getType().equals(RevisionType.RESTORE)) {
                restored.add(rev.getEditedTimeInMills());
            }
            // An element update and a move written at the same instant, say 500, collapse into one
            // record; if a restore also has time 500, the kept record becomes RESTORE.
            if (!isSameEditTime(prev, rev)) {
                timeList.add(rev);
            }
            prev = rev;
        }
        // records sharing a restore's edit time are shown as a restore
        for (final RevisionInfo rev : timeList) {
            if (restored.contains(rev.getEditedTimeInMills())) {
                rev.setType(RevisionType.RESTORE);
            }
        }
        return timeList;
    }

    /**
     * A null previous record means the first record is always kept.
     */
    private static boolean isSameEditTime(RevisionInfo prev, RevisionInfo rev) {
        if (prev == null) return false;
        if (prev.getEditedTimeInMills() == rev.getEditedTimeInMills()) return true;
        return false;
    }

    private <M extends LinkedModel> List<RevisionInfo> getRevisionRecordFromElement() {
        final List<M> elementList = getElementRevisions(null, System.currentTimeMillis());
        return toRevisionRecords(elementList);
    }

    private static <M extends LinkedModel> List<RevisionInfo> toRevisionRecords(final List<M> elementList) {
        final List<RevisionInfo> revList = new ArrayList<RevisionInfo>();
        for (final M rev : elementList) {
            final String revType = (String) rev.getAttribute("R_REVISION_TYPE");
            final RevisionInfo revInfo = new RevisionInfo();
            revInfo.setEditedTime(rev.getCreateTimeInMillis());
            revInfo.setTypeByLabel(revType);
            revInfo.setUser(rev.getCreator());
            revList.add(revInfo);
        }
        return revList;
    }

    private List<RevisionInfo> getRevisionRecordsFromLink() {
        final long currentTime = System.currentTimeMillis();
        final List<Revision> revisionList = getLinkRecords(currentTime);
        return toMoveRecords(revisionList);
    }

    /**
     * Converts link records whose author field names the MOVE type, using the author as the type
     * label and the comment as the user.
     */
    private static List<RevisionInfo> toMoveRecords(final List<Revision> revisionList) {
        final List<RevisionInfo> revList = new ArrayList<RevisionInfo>();
        for (final Revision rev : revisionList) {
            final String author = rev.getAuthor();
            // valueOf throws IllegalArgumentException when the author is not the name of a
            // RevisionType constant and NullPointerException when it is null.
            final RevisionType type = RevisionType.valueOf(rev.getAuthor());
            if (RevisionType.MOVE.equals(type)) {
                final RevisionInfo revInfo = new RevisionInfo();
                revInfo.setEditedTime(rev.getTimeMillis());
                revInfo.setTypeByLabel(author);
                revInfo.setUser(rev.getComment());
                revList.add(revInfo);
            }
        }
        return revList;
    }

    /**
     * Restores the element list to its state at restoreTime. Current elements are first deleted
     * in one batch (one row plus one link row each). Their versions are recorded so the
     * restored copies can continue numbering from them.
     */
    public <M extends LinkedModel> void restore(Long restoreTime) {
        final List<M> elements = getElements();
        final List<StatementBuilder> executors = new ArrayList<StatementBuilder>();
        final Map<String, Integer> versionMap = new HashMap<String, Integer>();
        for (final M element : elements) {
            final StatementBuilder deleteElement = SqlFactory.forDelete(element);
            final StatementBuilder deleteElementLink = SqlFactory.forLinkDelete(element.getClass(), element);
            executors.add(deleteElement);
            executors.add(deleteElementLink);
            versionMap.put(element.getId(), element.getVersion());
        }
        // The deletes are written before the historical state is read and saved back.
        BatchWriter.executeStatements(executors);
        // Marks the request's revision type as RESTORE before the historical elements are saved
        // again.
        RequestContext.setRevisionType(RevisionType.RESTORE);
        // A null restoreTime unboxes and throws here.
        final List<M> revs = getLinkedRevisions((long) restoreTime);
        for (final M rev : revs) {
            // An element at version 4 now is saved back as version 5; elements not present now
            // keep the version stored in their revision.
            final Integer version = versionMap.get(rev.getId());
            if (version == null) continue;
            rev.setVersion(version + 1);
        }
        BatchWriter.save(revs, true, RevisionType.RESTORE);
    }

    /**
     * Reads the element class from the LinkedModelRef annotation; without it every element, link
     * and removed-element method throws UnsupportedOperationException. The cast to the caller's
     * type parameter is not checked.
     */
    private <M> Class<M> getElementClass() {
        Class<M> clazz = null;
        final Class<? extends Model> modelClass = getClass();
        final LinkedModelRef linkedRef = modelClass.getAnnotation(LinkedModelRef.class);
        if (linkedRef != null) {
            clazz = (Class<M>) linkedRef.linkedModel();
        }
        if (clazz == null) {
            throw new UnsupportedOperationException(modelClass.getName() + " does not have element");
        }
        return clazz;
    }

    /**
     * A missing, empty or blank value yields defaultValue.
     */
    public final String getConfigString(String key, String defaultValue) {
        final String result = getConfigObject().getString(key);
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        return defaultValue;
    }

    /**
     * A JSON boolean is returned as is; a missing or null value yields defaultValue.
     */
    public final boolean getConfigBoolean(String key, boolean defaultValue) {
        final JsonObject configObj = getConfigObject();
        final JsonValue jsonValue = configObj.getValue(key);
        if (jsonValue == null || jsonValue.isNull()) return defaultValue;
        if (jsonValue.isBoolean()) {
            return configObj.isTrue(key);
        }
        // Any other value counts as true only when its string form is exactly "true", so "TRUE" or
        // "yes" give false.
        final String strValue = configObj.getString(key);
        return "true".equals(strValue);
    }

    /**
     * A missing or null value gives 0; a string is parsed only when it is all digits, so "12"
     * gives 12 while "-5" or "1.5" give 0.
     */
    public final int getConfigInt(String key) {
        final JsonObject configObj = getConfigObject();
        final JsonValue jsonValue = configObj.getValue(key);
        if (jsonValue == null || jsonValue.isNull()) return 0;
        if (jsonValue.isString()) {
            final String strValue = configObj.getString(key);
            // isNumeric allows any length, so a digit string beyond int range makes parseInt throw
            // NumberFormatException.
            if (StringUtils.isNumeric(strValue)) {
                return Integer.parseInt(strValue);
            } else {
                return 0;
            }
        }
        return configObj.getInt(key);
    }

    /**
     * Only a missing or null value yields defaultValue; a string with non-digit characters yields
     * 0.
     */
    public final int getConfigIntOrDefault(String key, int defaultValue) {
        final JsonObject configObj = getConfigObject();
        final JsonValue jsonValue = configObj.getValue(key);
        if (jsonValue == null || jsonValue.isNull()) return defaultValue;
        if (jsonValue.isString()) {
            final String strValue = configObj.getString(key);
            if (StringUtils.isNumeric(strValue)) {
                return Integer.parseInt(strValue);
            } else {
                return 0;
            }
        }
        return configObj.getInt(key);
    }

    /**
     * Arguments alternate key then value; an odd count makes the last key read past the end of the
     * array and throw ArrayIndexOutOfBoundsException.
     */
    public final void setConfig(Object... kvPairs) {
        final JsonObject configObj = getConfigObject();
        for (int i = 0; i < kvPairs.length; i += 2) {
            final String key = kvPairs[i].toString();
            final Object value = kvPairs[i + 1];
            // A null value removes the key; other values are stored as the first type in the
            // instanceof chain they match.
            if (value != null) {
                if (value instanceof Boolean) {
                    configObj.putBoolean(key, (boolean) value);
                } else if (value instanceof Integer) {
                    configObj.putInt(key, (int) value);
                } else if (value instanceof Float) {
                    configObj.putFloat(key, (float) value);
                } else if (value instanceof Long) {
                    configObj.putLong(key, (long) value);
                } else if (value instanceof Double) {
                    configObj.putDouble(key, (double) value);
                } else if (value instanceof JsonValue) {
                    configObj.putValue(key, (JsonValue) value);
                } else {
                    // Types not listed above, such as Short or an enum, are stored as their
                    // toString text.
                    configObj.putString(key, value.toString());
                }
            } else {
                configObj.remove(key);
            }
        }
        // The cached object was changed in place; writing it back serializes it into R_CONFIG and
        // clears the cache.
        setConfigObject(configObj);
    }

    /**
     * Parses R_CONFIG on first access and caches the result until setConfigValue clears it; every
     * failure ends in an empty object instead of an exception.
     */
    public JsonObject getConfigObject() {
        if (configObject == null) {
            String config = getConfigValue();
            if (StringUtils.isBlank(config)) {
                configObject = new JsonObject();
            } else {
                try {
                    // ensureBraces is applied before parsing, and the retry below works on that
                    // result.
                    config = JsonConverter.ensureBraces(config);
                    final JsonParser parser = new JsonParser(config);
                    configObject = parser.parseObject();
                } catch (Throwable t) {
                    LOGGER.log(Level.WARNING, t.getMessage(), t);
                    // retry without search highlight markup left in the stored value
                    if (config.contains("<span class=\"\"find\">")) {
                        try {
                            final String str2 = config.replace("<span class=\"\"find\">", "");
                            final String str3 = str2.replace("</span>", "");
                            final JsonParser parser2 = new JsonParser(str3);
                            configObject = parser2.parseObject();
                        } catch (Throwable t2) {
                            configObject = new JsonObject();
                            LOGGER.log(Level.WARNING, t2.getMessage(), t2);
                        }
                    } else {
                        // A fallback to an empty object leaves R_CONFIG unchanged, so a later
                        // setConfig writes the new object over the unparsable text.
                        configObject = new JsonObject();
                    }
                }
            }
        }
        return configObject;
    }

    public String getConfigValue() {
        return getStringAttribute("R_CONFIG");
    }

    public final void setConfigValue(String configValue) {
        setAttribute("R_CONFIG", configValue);
        // Clearing the cache makes the next getConfigObject parse the new text.
        configObject = null;
    }

    public final void setConfigObject(JsonObject configObject) {
        setConfigValue(configObject.toString());
    }

    public String getIcon() {
        return getIconOrDefault("");
    }

    /**
     * Reads the "icon" config key; a blank value or the literal text "null" yields defaultValue.
     */
    public final String getIconOrDefault(String defaultValue) {
        final String key = "icon";
        String icon = getConfigString(key, null);
        if (StringUtils.isBlank(icon) || icon.equals("null")) {
            return defaultValue;
        }
        return icon;
    }

    /**
     * Passing null or "null" removes the icon key instead of storing it.
     */
    public void setIcon(String icon) {
        setConfig("icon", "null".equals(icon) ? null : icon);
    }

    /**
     * Reads from the separate initial-data map with the same "R_" key rule as getAttribute; null
     * when nothing was stored.
     */
    public final Object getInitialData(String key) {
        if (initialData == null) return null;
        if (key.startsWith("R_")) {
            return initialData.get(key);
        } else {
            return initialData.get(AppUtils.columnNamer.ensureRPrefix(key));
        }
    }

    public final void setInitialData(String key, Object value) {
        if (initialData == null) {
            initialData = new AttributeMap();
        }
        if (key.startsWith("R_")) {
            initialData.putValue(key, value);
        } else {
            initialData.putValue(AppUtils.columnNamer.ensureRPrefix(key), value);
        }
    }

    /**
     * Maps are created lazily, so reads before any write return null.
     */
    public final String getInitialLongContentId(String phase) {
        if (initialLongContentIds == null) return null;
        return initialLongContentIds.get(phase);
    }

    public final void setInitialLongContentId(String phase, String longContentId) {
        if (initialLongContentIds == null) {
            initialLongContentIds = new HashMap<String, String>();
        }
        initialLongContentIds.put(phase, longContentId);
    }

    public final String getLongContentIdForRevision(String field) {
        if (longContentIdForRevisions == null) return null;
        return longContentIdForRevisions.get(field);
    }

    public final void setLongContentIdForRevision(String field, String longContentId) {
        if (longContentIdForRevisions == null) {
            longContentIdForRevisions = new HashMap<String, String>();
        }
        longContentIdForRevisions.put(field, longContentId);
    }

    /**
     * Timestamped ordering uses the creation time, so a revision row sorts by when it was written;
     * returns -1 when unset.
     */
    @Override
    public long getEditedTimeInMills() {
        return this.getCreateTimeInMillis();
    }

    /**
     * Returns null for every mode.
     */
    @Override
    public JsonObject toJson(JsonMode mode) {
        return null;
    }
}
