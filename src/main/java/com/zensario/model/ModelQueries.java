/*
 * Static entry points for reading and changing stored models: lookups, lists, pages, counts,
 * iteration, JSON export and deletes each build one finder or executor and run it. Overloads
 * taking a Consumer<Condition> fill a fresh Condition and then delegate, and null condition or
 * order arguments fall back to the simpler overload. Writes to link-table classes record a
 * revision before the change runs. Linked-list models keep PREV_ID/NEXT_ID pointers that
 * insertLinked and moveLinked rewire after queueing a revision into the request transaction, and
 * validateLinks walks such a chain to check it.
 */
package com.zensario.model;

import com.zensario.base.RequestContext;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.model.executor.CountExecutor;
import com.zensario.model.executor.LinkDeleteExecutor;
import com.zensario.model.executor.LinkFinder;
import com.zensario.model.executor.LinkInsertExecutor;
import com.zensario.model.executor.LinkRevisionFinder;
import com.zensario.model.executor.LinkedInsertExecutor;
import com.zensario.model.executor.LinkedModelFinder;
import com.zensario.model.executor.LinkedModelUpdateExecutor;
import com.zensario.model.executor.ManyToManyModelFinder;
import com.zensario.model.executor.ModelDeleteExecutor;
import com.zensario.model.executor.ModelFinder;
import com.zensario.model.executor.ModelInsertExecutor;
import com.zensario.model.executor.ModelRevisionFinder;
import com.zensario.model.executor.ModelUpdateExecutor;
import com.zensario.model.executor.ModelUpdater;
import com.zensario.model.executor.ObjectFinder;
import com.zensario.model.executor.PageModelFinder;
import com.zensario.model.executor.PrevIdUpdater;
import com.zensario.model.executor.RevisionInsertExecutor;
import com.zensario.model.executor.StatementBuilder;
import com.zensario.model.executor.Updater;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public final class ModelQueries {

  public static final int FETCH_SIZE;

  static {

    // Read once at class load from a system property; 100 applies when it is unset.
    String fetchSize = System.getProperty("3rabbitz.model_fetch_size", "100");
    // Only plain digit strings are accepted, and they are raised to at least 10: "5" gives 10,
    // "250" gives 250, "-5" or "abc" give 100. A digit string beyond int range makes parseInt
    // throw and fails class initialization.
    FETCH_SIZE = StringUtils.isNumeric(fetchSize) ? Math.max(10, Integer.parseInt(fetchSize))
        : 100;
  }

  /**
   * Returns the first model the id finder yields, or null for a blank id (no query is run) or when
   * nothing matches.
   */
  public static <M extends Model> M findById(Class<M> cls, String id) {

    if (StringUtils.isBlank(id)) {

      return null;
    }

    List<M> models = new ModelFinder<M>(cls, id).find();

    if (models.isEmpty()) {

      return null;
    }

    return models.get(0);
  }

  /**
   * Same lookup as findById, but throws NullPointerException when nothing is found, including for
   * a blank id.
   */
  public static <M extends Model> M getById(Class<M> cls, String id) {

    M model = findById(cls, id);

    return Objects.requireNonNull(model);
  }

  /**
   * Loads all ids in one IN query and returns the models in the order of the ids array; unknown
   * ids are dropped, and a repeated id yields the same model again. Null or empty input returns an
   * immutable empty list without querying.
   */
  public static <M extends Model> List<M> findByIds(Class<M> cls, String[] ids) {

    if ((ids == null) || (ids.length == 0)) {

      return Collections.emptyList();
    }

    // Keyed by id so the query's row order does not affect the returned order.
    Map<String, M> models = new HashMap<String, M>();

    forEach(
        cls,
        condition -> {

          condition.addInValues("ID", ids);
        },
        model -> {

          models.put(model.getId(), model);
        });

    List<M> cachedModels = new ArrayList<M>();

    for (String id : ids) {

      if (models.containsKey(id)) {

        cachedModels.add(models.get(id));
      }
    }

    return cachedModels;
  }

  /**
   * Dispatches on which arguments are null so each combination reaches the matching ModelFinder
   * constructor.
   */
  public static <M extends Model> List<M> findAll(Class<M> cls, Condition condition,
      OrderBy orderBy) {

    if ((condition == null) && (orderBy == null)) {

      return findAll(cls);
    }

    if (condition == null) {

      return findAll(cls, orderBy);
    }

    if (orderBy == null) {

      return findAll(cls, condition);
    }

    ModelFinder<M> finder = new ModelFinder<M>(cls, condition, orderBy);

    return finder.find();
  }

  public static <M extends Model> List<M> findAll(Class<M> cls, Consumer<Condition> conditionAction,
      OrderBy orderBy) {

    Condition condition = new Condition();

    conditionAction.accept(condition);

    return findAll(cls, condition, orderBy);
  }

  public static <M extends Model> List<M> findAll(Class<M> cls, Condition condition) {

    if (condition == null) {

      return findAll(cls);
    }

    return new ModelFinder<M>(cls, condition).find();
  }

  public static <M extends Model> List<M> findAll(Class<M> cls,
      Consumer<Condition> conditionAction) {

    Condition condition = new Condition();

    conditionAction.accept(condition);

    return findAll(cls, condition);
  }

  /**
   * Unlike the other overloads, this one passes a raw order clause and has no null fallback.
   */
  public static <M extends Model> List<M> findAll(Class<M> cls, Condition condition,
      String orderByClause) {

    return new ModelFinder<M>(cls, condition, orderByClause).find();

  }

  public static <M extends Model> List<M> findAll(Class<M> cls, OrderBy orderBy) {

    if (orderBy == null) {

      return findAll(cls);
    }

    return new ModelFinder<M>(cls, orderBy).find();

  }

  public static <M extends Model> List<M> findAll(Class<M> cls) {

    return new ModelFinder<M>(cls).find();
  }

  public static <M extends Model> M findOne(Class<M> cls, Condition condition) {

    return findOne(cls, condition, null);
  }

  public static <M extends Model> M findOne(Class<M> cls, Consumer<Condition> conditionAction) {

    return findOne(cls, conditionAction, (OrderBy) null);
  }

  public static <M extends Model> M findOne(Class<M> cls, Consumer<Condition> conditionAction,
      OrderBy orderBy) {

    Condition condition = new Condition();

    conditionAction.accept(condition);

    return findOne(cls, condition, orderBy);
  }

  /**
   * Asks for page 1 with a page size of 1 rather than loading every match; an empty page gives
   * null.
   */
  public static <M extends Model> M findOne(Class<M> cls, Condition condition, OrderBy orderBy) {

    List<M> models = paginate(cls, condition, orderBy, 1, 1);

    if (models.isEmpty()) {

      return null;
    }

    return models.get(0);
  }

  public static <M extends Model> List<M> findRelated(Class<M> cls, Model model,
      String middleTableName) {

    return new ManyToManyModelFinder<M>(cls, model, middleTableName).find();
  }

  public static <M extends LinkedModel> List<M> findLinked(Class<M> cls, Condition condition) {

    return new LinkedModelFinder<M>(cls, condition).find();
  }

  // ----------------------------------------
  // toJson
  // ----------------------------------------

  public static <M extends Model> JsonArray toJsonArray(Class<M> cls, OrderBy orderBy) {

    return toJsonArray(cls, orderBy, JsonMode.SIMPLE);
  }

  public static <M extends Model> JsonArray toJsonArray(Class<M> cls, JsonMode jsonMode) {

    return toJsonArray(cls, (OrderBy) null, jsonMode);
  }

  /**
   * Collects each model's JSON in the finder's iteration order through the private forEach; no
   * condition is applied.
   */
  public static <M extends Model> JsonArray toJsonArray(Class<M> cls, OrderBy orderBy,
      JsonMode jsonMode) {

    JsonArray array = new JsonArray();

    forEach(cls, (Condition) null, orderBy, model -> array.addValue(model.toJson(jsonMode)));

    return array;
  }

  public static <M extends Model> JsonArray toJsonArray(Class<M> cls,
      Consumer<Condition> conditionAction, OrderBy orderBy) {

    return toJsonArray(cls, conditionAction, orderBy, (JsonMode) null);
  }

  public static <M extends Model> JsonArray toJsonArray(Class<M> cls,
      Consumer<Condition> conditionAction) {

    return toJsonArray(cls, conditionAction, null, JsonMode.SIMPLE);
  }

  public static <M extends Model> JsonArray toJsonArray(Class<M> cls,
      Consumer<Condition> conditionAction, JsonMode jsonMode) {

    return toJsonArray(cls, conditionAction, null, jsonMode);
  }

  public static <M extends Model> JsonArray toJsonArray(Class<M> cls,
      Consumer<Condition> conditionAction, OrderBy orderBy, JsonMode jsonMode) {

    JsonArray array = new JsonArray();

    forEach(cls, conditionAction, orderBy, model -> array.addValue(model.toJson(jsonMode)));

    return array;
  }

  // ---------------------------------------
  // LinkModel
  // ---------------------------------------

  public static void insertLinked(Class<? extends LinkedModel> cls, String recordId, String prevId,
      String nextId) {

    // The revision is recorded before the link row is written. When cls carries ModelRef, the
    // record must already be findable by id, or recordRevision fails on a null model.
    recordRevision(cls, recordId, RevisionType.INSERT);

    new LinkedInsertExecutor(cls, recordId, prevId, nextId).execute();

    // After the link row exists, each neighbour is pointed at the new record: the previous
    // record's next pointer and the next record's previous pointer. Each side is skipped when
    // blank, so inserting at the head or tail touches only one neighbour.
    updatePrev(cls, recordId, prevId);

    updateNext(cls, recordId, nextId);

  }

  public static void moveLinked(Class<? extends LinkedModel> cls, String recordId, String moveToId,
      String fromId,
      String toId) {

    // Both findLink results are used without a null check, so recordId and moveToId must each have
    // a link row.
    recordRevision(cls, recordId, RevisionType.MOVE);

    Link moveRecordLink = findLink(cls, recordId);
    Link moveToLink = findLink(cls, moveToId);

    //先把moveRecord从中断中去掉
    unlinkPair(cls, moveRecordLink.getPrevId(), moveToLink.getNextId());

    //修复moveRecord修后的link
    new PrevIdUpdater(cls, recordId, fromId).execute();

    //修复moveTo后的link
    new LinkedModelUpdateExecutor(cls, moveToId, toId).execute();

    // update prev status
    updatePrev(cls, recordId, fromId);

    // update next status
    updateNext(cls, moveToId, toId);
  }

  /**
   * Joins prevId and nextId directly; a blank side is skipped, so detaching at the head or tail
   * only fixes the surviving neighbour.
   */
  static void unlinkPair(Class<? extends LinkedModel> cls, String prevId, String nextId) {

    if (!StringUtils.isBlank(prevId)) {

      new LinkedModelUpdateExecutor(cls, prevId, nextId).execute();
    }

    if (!StringUtils.isBlank(nextId)) {

      new PrevIdUpdater(cls, nextId, prevId).execute();
    }
  }

  public static void recordRevision(Class<? extends LinkedModel> cls, String modelId,
      RevisionType revisionType) {

    // model is dereferenced only when cls carries ModelRef; in that case a missing record throws
    // NullPointerException.
    LinkedModel model = findById(cls, modelId);

    String columnName = getLinkKey(cls);
    String reference = (columnName == null) ? null : (String) model.getAttribute(columnName);

    // The request context may replace the requested type, and the queued task carries the resolved
    // one. The task is added to the current transaction rather than run here.
    final RevisionType type = RequestContext.resolveRevisionType(revisionType);
    RequestContext.addToTransaction(new LinkRevisionTask(cls, reference, type));
  }

  /**
   * Points prevId's next pointer at recordId, using the same executor as the first step of
   * unlinkPair; a blank prevId means recordId is the head.
   */
  private static void updatePrev(Class<? extends LinkedModel> cls, String recordId, String prevId) {

    if (!StringUtils.isBlank(prevId)) {

      new LinkedModelUpdateExecutor(cls, prevId, recordId).execute();
    }
  }

  /**
   * Points nextId's previous pointer at recordId; a blank nextId means recordId is the tail.
   */
  private static void updateNext(Class<? extends LinkedModel> cls, String recordId, String nextId) {

    if (!StringUtils.isBlank(nextId)) {

      new PrevIdUpdater(cls, nextId, recordId).execute();
    }
  }

  static void unlink(Class<? extends LinkedModel> cls, String id) {

    new LinkDeleteExecutor(cls, id).execute();
  }

  /**
   * Loads every model id with its PREV_ID/NEXT_ID, optionally limited to one link-key value.
   * Throws ModelException unless the rows form one chain from a head with no previous link to a
   * tail with no next link, with each successor pointing back. An empty result passes.
   */
  public static void validateLinks(Class<? extends LinkedModel> cls, String version) {

    StatementBuilder builder = new StatementBuilder();

    String linkTableName = AppUtils.columnNamer.getLinkName(cls);
    String modelName = AppUtils.columnNamer.getTableName(cls);

    builder.append("SELECT");

    builder.appendColumn(modelName, "ID", null);
    builder.appendColumn(linkTableName, "PREV_ID", null);
    builder.appendColumn(linkTableName, "NEXT_ID", null);

    // The link row holds PREV_ID/NEXT_ID; the model row holds the link key (as LinkedModelFinder).
    builder.leftJoin(modelName, linkTableName, "ID", "ID");

    if (version != null) {
      Condition condition = new Condition();

      condition.addEqual(getLinkKey(cls), version, modelName);

      builder.appendCondition(condition);
    }

    ObjectFinder<Link> finder = new ObjectFinder<>(Link.class, builder);

    List<Link> links = finder.find();

    Map<String, Link> arr = new HashMap<>();
    String next = null;

    for (Link link : links) {

      arr.put(link.getId(), link);

      // If several rows lack a previous link, the last one read becomes the start, and the count
      // check below then fails.
      if (link.getPrevId() == null) {

        next = link.getId();
      }
    }

    // walk the chain from its head; every link must point back and all links must be reached
    int count = 0;

    // Example: A(prev null, next B) and B(prev A, next null). The walk starts at A, removes A
    // (count 1), sees that B points back and moves to B. It removes B (count 2), finds no
    // successor and a null next id, and stops; 2 equals the row count. With no head, next stays
    // null, remove(null) finds nothing, and the count check throws.
    while (!arr.isEmpty()) {

      Link model = arr.remove(next);

      if (model == null) {

        break;
      }

      count++;

      Link nextModel = arr.get(model.getNextId());

      // A successor that was already removed is not found here, so a cycle back into the chain
      // reaches the throw below because its next id is still set.
      if (nextModel != null) {

        if (!model.getId().equals(nextModel.getPrevId())) {

          throw new ModelException();
        }

        next = nextModel.getId();

        continue;
      }

      if (model.getNextId() != null) {

        throw new ModelException();
      }

      break;
    }

    if (count != links.size()) {

      throw new ModelException();
    }
  }

  /**
   * Returns the id column name of the model named by ModelRef, or null when cls has no such
   * annotation. recordRevision and validateLinks use it as the column holding each record's
   * reference.
   */
  public static String getLinkKey(Class<? extends LinkedModel> cls) {

    if (cls.isAnnotationPresent(ModelRef.class)) {

      ModelRef ref = cls.getAnnotation(ModelRef.class);

      String vc = AppUtils.columnNamer.getIdName(ref.model());

      return vc;
    }

    return null;
  }

  // ----------------------------------------
  // Modify
  // ----------------------------------------

  public static void insert(Class<? extends Model> cls, Model model) {

    // Only link-table classes get revision rows, and insert, update and delete all write the
    // revision before running the change.
    if (SchemaHelper.isLinkTable(cls)) {

      recordRevision(model, RevisionType.INSERT);
    }

    new ModelInsertExecutor(model).execute();
  }

  public static int update(Class<? extends Model> cls, Model model, Condition condition) {

    if (SchemaHelper.isLinkTable(cls)) {

      recordRevision(model, RevisionType.UPDATE);
    }

    Updater updater = new ModelUpdateExecutor(model, condition);
    updater.execute();

    return updater.getAffectedRows();
  }

  public static void delete(Class<? extends Model> cls, String id) {

    if (SchemaHelper.isLinkTable(cls)) {

      // The model is read before deletion because it can no longer be found afterwards; its
      // current state is what the DELETE revision records.
      Model model = findById(cls, id);
      recordRevision(model, RevisionType.DELETE);
    }

    new ModelDeleteExecutor(cls, id).execute();
  }

  /**
   * The cutoff is the request start minus timestamp, in milliseconds as Timestamp(long) takes
   * them. With a start of 1,000,000 and a timestamp of 60,000, rows whose column is below 940,000
   * are deleted. This overload adds the bound to the caller's condition, so that object is
   * changed.
   */
  public static void deleteOlderThan(Class<? extends Model> cls, String columnName, long timestamp,
      Condition condition) {

    condition.addLess(columnName,
        new Timestamp(RequestContext.getStartTime() - timestamp));

    delete(cls, condition);
  }

  public static void deleteOlderThan(Class<? extends Model> cls, String columnName,
      long timestamp) {

    Condition condition = new Condition();

    condition.addLess(columnName,
        new Timestamp(RequestContext.getStartTime() - timestamp));

    delete(cls, condition);
  }

  public static <M extends Model> void delete(Class<M> cls, Condition condition) {

    if (SchemaHelper.isLinkTable(cls)) {

      // Each matching model is loaded and revisioned one at a time before the single delete
      // statement runs.
      for (Model model : findAll(cls, condition)) {

        recordRevision(model, RevisionType.DELETE);
      }
    }

    new ModelDeleteExecutor(cls, condition).execute();
  }

  public static <M extends Model> void delete(Class<M> cls, Consumer<Condition> conditionAction) {

    Condition condition = new Condition();

    conditionAction.accept(condition);

    delete(cls, condition);
  }

  /**
   * The type is resolved first, so the skip for unchanged versions applies to whatever type the
   * request context yields, not only to a requested UPDATE.
   */
  private static void recordRevision(Model model, RevisionType type) {

    type = RequestContext.resolveRevisionType(type);

    if (RevisionType.UPDATE == type && model.isVersionUnchanged()) {

      return;
    }

    new RevisionInsertExecutor(model, type).execute();
  }

  // ---------------------------------------
  // Paginate
  // ---------------------------------------

  public static <M extends Model> PageList<M> paginate(Class<M> cls, int pageNumber, int pageSize) {

    return new PageModelFinder<M>(cls, pageNumber, pageSize).findPage();
  }

  public static <M extends Model> PageList<M> paginate(Class<M> cls, OrderBy orderBy,
      int pageNumber) {

    // A null order uses the plain page finder; both paths use a page size of 20.
    return (orderBy == null) ? paginate(cls, pageNumber, 20)
        : new PageModelFinder<M>(cls, orderBy, pageNumber, 20).findPage();
  }

  public static <M extends Model> PageList<M> paginate(Class<M> cls, Condition condition,
      OrderBy orderBy, int pageNumber) {

    return paginate(cls, condition, orderBy, pageNumber, 20);
  }

  /**
   * Private so findOne can request a page size of 1. It falls back to the unfiltered, unordered
   * finder only when condition and order are both null.
   */
  private static <M extends Model> PageList<M> paginate(Class<M> cls, Condition condition,
      OrderBy orderBy, int pageNumber, int pageSize) {

    if (condition == null && orderBy == null) {

      return paginate(cls, pageNumber, pageSize);
    }

    return new PageModelFinder<M>(cls, condition, orderBy, pageNumber, pageSize).findPage();
  }

  public static <M extends Model> PageList<M> paginate(Class<M> cls, Condition condition, int page,
      int size) {

    if (condition == null) {

      return paginate(cls, page, size);
    }

    return new PageModelFinder<M>(cls, condition, page, size).findPage();
  }

  // ---------------------------------------------
  // Count
  // ---------------------------------------------

  public static int count(Class<? extends Model> cls) {

    return new CountExecutor(cls).count();
  }

  public static int count(Class<? extends Model> cls, Condition condition) {

    if (condition == null) {

      return count(cls);
    }

    return new CountExecutor(cls, condition).count();
  }

  public static int count(Class<? extends Model> cls, Consumer<Condition> conditionAction) {

    Condition condition = new Condition();

    conditionAction.accept(condition);

    return count(cls, condition);
  }

  static void insertRelation(Model source, Model target) {

    new LinkInsertExecutor(source, target).execute();
  }

  /**
   * Returns the first link row found for id, or null when there is none.
   */
  public static Link findLink(Class<? extends LinkedModel> cls, String id) {

    List<Link> links = new LinkFinder(cls, id).find();

    if (links.isEmpty()) {

      return null;
    }

    return links.get(0);
  }

  public static List<Link> findLinks(Class<? extends LinkedModel> cls, Condition condition) {

    return new LinkFinder(cls, condition).find();
  }

  /**
   * Returns the first model the revision finder yields for modelId, or null when it yields
   * nothing.
   */
  public static <M extends Model> M findFirst(Class<M> cls, String modelId) {

    ModelRevisionFinder<M> finder = new ModelRevisionFinder<M>(cls, modelId);
    List<M> models = finder.find();

    if (models.isEmpty()) {

      return null;
    }

    return models.get(0);
  }

  public static <M extends Model> M findFirst(Class<M> cls, String modelId, int maxAmount) {

    ModelRevisionFinder<M> finder = new ModelRevisionFinder<M>(cls, modelId, maxAmount);
    List<M> models = finder.find();

    if (models.isEmpty()) {

      return null;

    }

    return models.get(0);
  }

  public static <M extends Model> List<M> findSorted(Class<M> cls, Condition condition) {

    ModelRevisionFinder<M> finder = new ModelRevisionFinder<M>(cls, condition);
    return finder.find();
  }

  public static List<Revision> findChain(Class<? extends LinkedModel> cls, Condition condition) {

    LinkRevisionFinder finder = new LinkRevisionFinder(cls, condition);
    return finder.find();
  }

  /**
   * Sets the update time, the updater and the content edit time, then passes the model id to
   * stampTimesById. The two timestamps are read separately, so they may differ slightly.
   */
  public static <M extends Model> void stampTimes(M model) {

    model.setUpdateTime(AppUtils.currentTimestamp());
    model.setUpdater(AppUtils.getCurrentUserId());
    model.setContentEditedTime(AppUtils.currentTimestamp());

    stampTimesById(model.getClass(), model.getId());
  }

  /**
   * A null id is ignored, so stampTimes on a model without an id changes only its in-memory
   * fields.
   */
  public static void stampTimesById(Class<? extends Model> cls, String id) {

    if (id != null) {

      new ModelUpdater(cls, id).execute();
    }
  }

  // ------------------------------------------
  // Each
  // ------------------------------------------

  public static <M extends Model> void forEach(Class<M> cls, Consumer<M> modelConsumer) {

    // The casts are required: a bare null would match both the Condition and the
    // Consumer<Condition> four-argument overloads and would not compile.
    forEach(cls, (Condition) null, (OrderBy) null, modelConsumer);
  }

  public static <M extends Model> void forEach(Class<M> cls, Condition condition,
      Consumer<M> modelConsumer) {

    forEach(cls, condition, null, modelConsumer);
  }

  /**
   * The Consumer overloads always pass a fresh, possibly empty Condition rather than null.
   */
  public static <M extends Model> void forEach(Class<M> cls,
      Consumer<Condition> conditionConsumer, Consumer<M> modelConsumer) {

    Condition condition = new Condition();

    conditionConsumer.accept(condition);

    forEach(cls, condition, (OrderBy) null, modelConsumer);
  }

  public static <M extends Model> void forEach(Class<M> cls, OrderBy orderBy,
      Consumer<M> modelConsumer) {

    forEach(cls, (Condition) null, orderBy, modelConsumer);
  }

  public static <M extends Model> void forEach(Class<M> cls,
      Consumer<Condition> conditionConsumer, OrderBy orderBy, Consumer<M> modelConsumer) {

    Condition condition = new Condition();

    conditionConsumer.accept(condition);

    forEach(cls, condition, orderBy, modelConsumer);
  }

  /**
   * Every forEach overload ends here and hands each model to the consumer through
   * ModelFinder.each.
   */
  private static <M extends Model> void forEach(Class<M> cls, Condition condition, OrderBy orderBy,
      Consumer<M> modelConsumer) {

    new ModelFinder<M>(cls, condition, orderBy).each(modelConsumer);
  }

  private static <M extends Model> void forEachSorted(Class<M> cls, Condition condition,
      Consumer<M> modelConsumer, SortType sortType) {

    new ModelRevisionFinder<M>(cls, condition).each(modelConsumer, sortType);
  }

  /**
   * Fixes the revision finder's order to descending.
   */
  public static <M extends Model> void forEachDesc(Class<M> cls,
      Consumer<Condition> conditionConsumer, Consumer<M> modelConsumer) {

    forEachSorted(cls, conditionConsumer, modelConsumer, SortType.DESC);
  }

  public static <M extends Model> void forEachSorted(Class<M> cls,
      Consumer<Condition> conditionConsumer, Consumer<M> modelConsumer, SortType sortType) {

    Condition condition = new Condition();

    conditionConsumer.accept(condition);

    forEachSorted(cls, condition, modelConsumer, sortType);
  }

  /**
   * Assigns R_SORT positions 1, 2, 3 and so on in array order, saving only the models whose value
   * differs. For ids [a, b, c] with R_SORT 1, 5, 3: a stays, b is set to 2 and saved, and c stays
   * at 3. Ids that are not found are skipped without using up a position.
   */
  public static <M extends Model> void reorder(Class<M> cls, JsonArray idArray) {

    AtomicInteger count = new AtomicInteger(1);

    idArray.forEachString(id -> {

      M model = findById(cls, id);

      if (model == null) {

        return;
      }

      int i = model.getIntAttribute("R_SORT");

      if (i != count.get()) {

        // getAndIncrement writes the current position and advances it in one step. The counter is
        // an AtomicInteger only so the lambda can change it.
        model.setAttribute("R_SORT", count.getAndIncrement());
        model.save();

        return;
      }

      count.getAndIncrement();
    });
  }

  // ------------------------------------------
  // Modify
  // ------------------------------------------

  public static <M extends Model> M modify(Class<M> cls, String id, Consumer<M> modifier) {

    // A blank id creates a new instance through the no-argument constructor; otherwise the stored
    // model is loaded. The modifier runs before save, and any failure is rethrown wrapped in a
    // RuntimeException.
    try {

      M model = StringUtils.isBlank(id) ? cls.newInstance() : findById(cls, id);

      modifier.accept(model);

      model.save();

      return model;

    } catch (Exception e) {

      throw new RuntimeException(e);
    }
  }
}
