/*
 * In-memory label index backed by Label and LabelMap rows. labelsById holds every label.
 * labelIdsByTarget maps a target id to the ids of its labels, and each Label also keeps its own
 * set of target ids. reload rebuilds all three from the database. The mutating methods write the
 * database, keep both sides of the mapping in step, then broadcast LABEL_REFRESH to the cluster.
 * Lookups and JSON helpers read only memory. The single instance is created when the class loads,
 * and its constructor runs reload.
 */
package com.zensario.api.domain;

import com.zensario.base.domain.User;
import com.zensario.base.tool.event.EventType;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.project.ProjectType;
import com.zensario.system.ClusterBroadcaster;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public final class LabelManager {
    private static final LabelManager INSTANCE = new LabelManager();

    private final Map<String, Label> labelsById;
    /**
     * This is the reverse of each Label's target set. Every mutator updates both sides so that
     * lookups from either direction agree.
     */
    private final ConcurrentHashMap<String, Set<String>> labelIdsByTarget;

    public static LabelManager getInstance() {
        return INSTANCE;
    }

    private LabelManager() {
        labelsById = new ConcurrentHashMap<>();
        labelIdsByTarget = new ConcurrentHashMap<>();
        reload();
    }

    // （重新）加载数据
    public final void reload() {
        // Clearing first makes labels and mappings deleted in the database disappear from memory.
        clearAll();
        // Labels are loaded before mappings so that each mapping can find its label.
        ModelQueries.forEach(Label.class, label -> {
            Label previous = labelsById.put(label.getId(), label);
        });
        ModelQueries.forEach(LabelMap.class, m -> {
            Label label;
            // A mapping is skipped when its label is not loaded or its target id is null.
            if ((label = labelsById.get(m.getStringAttribute("R_LABEL_ID"))) != null) {
                String targetId;
                if ((targetId = m.getStringAttribute("R_TARGET_ID")) != null) {
                    label.addTarget(targetId);
                    Set<String> set;
                    (set = labelIdsByTarget.computeIfAbsent(targetId, k -> ConcurrentHashMap.newKeySet())).add(label.getId());
                }
            }
        });
    }

    private void clearAll() {
        labelsById.clear();
        labelIdsByTarget.clear();
    }

    // 列出标签
    public final List<Label> listLabels(User accessor, Project directory) {
        List<Label> list = new ArrayList<>();
        if (directory == null) {
            // 展开目录树
            Set<String> ids = new HashSet<>();
            new ProjectTreeBuilder();
            ProjectTreeBuilder.buildProjectTree(accessor, ProjectType.LABEL_DIRECTORY).forEach(root -> {
                ids.add(root.getId());
                if (root.getSizeOfChildren() > 0) {
                    root.getChildren().forEach(e -> ids.add(e.getId()));
                }
            });
            labelsById.values().forEach(label -> {
                String did;
                if (StringUtils.isBlank(did = label.getStringAttribute("R_DIRECTORY_ID")) || ids.contains(did)) {
                    list.add(label);
                }
            });
        } else {
            labelsById.values().forEach(label -> {
                if (directory.getId().equals(label.getStringAttribute("R_DIRECTORY_ID"))) {
                    list.add(label);
                }
            });
        }
        // Comparator.comparing throws on null keys, so every label name must be non-null.
        list.sort(Comparator.comparing(Label::getName));
        return list;
    }

    // 根据标签ID获取标签
    public final Label getLabel(String id) {
        return labelsById.get(id);
    }

    // 根据标签名称查找标签
    public final Label findLabelByName(String name) {
        // This is a linear scan that returns the first match. With duplicate names, which label is
        // returned depends on the map's iteration order.
        if (StringUtils.isBlank(name)) {
            return null;
        }
        for (Label label : labelsById.values()) {
            if (name.equals(label.getName())) {
                return label;
            }
        }
        return null;
    }

    // 插入标签
    public final void addLabel(Label m) {
        // A new label has no targets, so only labelsById needs the entry.
        m.insert();
        labelsById.put(m.getId(), m);
        ClusterBroadcaster.INSTANCE.broadcast(EventType.LABEL_REFRESH);
    }

    // 保存标签
    public static void saveLabel(Label m) {
        m.save();
        ClusterBroadcaster.INSTANCE.broadcast(EventType.LABEL_REFRESH);
    }

    // 删除标签
    public final void deleteLabel(Label m) {
        // The label id is removed from each of its targets' sets. The sets themselves stay, so an
        // emptied target yields an empty list rather than none. Mapping rows are deleted by
        // LABEL_ID before the label row itself.
        m.getTargets().forEach(id -> {
            Set<String> set;
            if ((set = labelIdsByTarget.get(id)) != null) {
                set.remove(m.getId());
            }
        });
        labelsById.remove(m.getId());
        ModelQueries.delete(LabelMap.class, c -> {
            c.addEqual("LABEL_ID", m.getId());
        });
        m.delete();
        ClusterBroadcaster.INSTANCE.broadcast(EventType.LABEL_REFRESH);
    }

    // 移动标签
    public static void moveLabel(Label m, String directoryId) {
        m.setAttribute("R_DIRECTORY_ID", directoryId);
        m.save();
        ClusterBroadcaster.INSTANCE.broadcast(EventType.LABEL_REFRESH);
    }

    // 删除对象已经关联的所有标签
    public final void unlinkTarget(Model target) {
        // Uses the target's own id, not its ORIGINAL_ID, unlike findLabelsOf.
        String id = target.getId();
        Set<String> set;
        if ((set = labelIdsByTarget.get(id)) != null) {
            set.forEach(labelId -> {
                Label label;
                if ((label = labelsById.get(labelId)) != null) {
                    label.removeTarget(id);
                }
            });
        }
        labelIdsByTarget.remove(id);
        ModelQueries.delete(LabelMap.class, c -> {
            c.addEqual("TARGET_ID", id);
        });
        ClusterBroadcaster.INSTANCE.broadcast(EventType.LABEL_REFRESH);
    }

    public final void toggleBookLabel(Label label, Book book) {
        toggleLabel(label.getId(), book.getId());
    }

    // 切换标签
    public final void toggleLabel(String labelId, String targetId) {
        Label label;
        // An unknown label id is a no-op and sends no broadcast.
        if ((label = getLabel(labelId)) == null) {
            return;
        }
        // Removal deletes only the mapping row that matches both the target and the label.
        if (label.hasTarget(targetId)) {
            // 删除
            ModelQueries.delete(LabelMap.class, c -> {
                c.addEqual("TARGET_ID", targetId);
                c.addEqual("LABEL_ID", labelId);
            });
            label.removeTarget(targetId);
            Set<String> set;
            if ((set = labelIdsByTarget.get(targetId)) != null) {
                set.remove(labelId);
            }
        } else {
            // 添加
            LabelMap m;
            (m = new LabelMap()).setAttribute("R_TARGET_ID", targetId);
            m.setAttribute("R_LABEL_ID", labelId);
            m.insert();

            label.addTarget(targetId);
            Set<String> set;
            (set = labelIdsByTarget.computeIfAbsent(targetId, k -> ConcurrentHashMap.newKeySet())).add(labelId);
        }
        ClusterBroadcaster.INSTANCE.broadcast(EventType.LABEL_REFRESH);
    }

    // 获取实体关联的标签列表
    public final List<Label> findLabelsOf(Model target) {
        String targetId;
        // A model carrying an ORIGINAL_ID config value is looked up under that id instead of its
        // own.
        if ((targetId = target.getConfigString("ORIGINAL_ID", null)) == null) {
            targetId = target.getId();
        }
        return getLabelsByTarget(targetId);
    }

    // 获取标签列表
    public final List<Label> getLabelsByTarget(String targetId) {
        // A null or unknown target gives an immutable empty list.
        if (targetId != null && labelIdsByTarget.containsKey(targetId)) {
            List<Label> list = new ArrayList<>();
            labelIdsByTarget.get(targetId).forEach(labelId -> list.add(labelsById.get(labelId)));
            return list;
        }
        return Collections.emptyList();
    }

    // 获取目标绑定的所有标签
    public final JsonArray getLabelsJson(String targetId) {
        return JsonConverter.toJsonArray(getLabelsByTarget(targetId));
    }

    // 获取目标绑定的公开标签
    public final JsonArray getPublicLabelsJson(String targetId) {
        // Only labels whose isPublic is true are included, rendered in SIMPLE mode.
        JsonArray array = new JsonArray();
        List<Label> list;
        if (!(list = getLabelsByTarget(targetId)).isEmpty()) {
            list.forEach(e -> {
                if (e.isPublic()) {
                    array.addValue(e.toJson(JsonMode.SIMPLE));
                }
            });
        }
        return array;
    }

    // 获取使用标签的目标ID集合
    public final Set<String> getTargetIdsOfLabel(String labelId) {
        // Scans every target entry, so the cost grows with the number of labelled targets.
        HashSet<String> set = new HashSet<>();
        labelIdsByTarget.forEach((tid, mapValue) -> {
            if (mapValue.contains(labelId)) {
                set.add(tid);
            }
        });
        return set;
    }

    // 填充目标关联的标签列表
    public static void putLabels(JsonObject object, Model target, boolean simple) {
        String targetId;
        if ((targetId = target.getConfigString("ORIGINAL_ID", null)) == null) {
            targetId = target.getId();
        }
        putLabelsForId(object, targetId, simple
        );
    }

    /**
     * The labels key is set only when the array is non-empty. simple selects public labels only.
     */
    public static void putLabelsForId(JsonObject object, String targetId, boolean simple) {
        JsonArray array;
        if (!(array = simple ? INSTANCE.getPublicLabelsJson(targetId) : INSTANCE.getLabelsJson(targetId)).isEmpty()) {
            object.putValue("labels", array);
        }
    }
}
