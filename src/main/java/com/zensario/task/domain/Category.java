package com.zensario.task.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.text.TextMode;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.OnSave;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * This class is a generic class for categorizing objects in the system
 * (tasks etc.). Categories form a hierarchy of parents and children.
 * <p/>
 * Category objects are mapped with target objects by using {@link CategoryMap}
 * class.
 */
@OnSave(handler = CategoryBeforeDelete.class)
public class Category extends Model
{
    private static final long serialVersionUID = 1870307091443723301L;
    private String name;
    private String description;
    private List<Category> children;

    /**
     * Find category by primary key.
     *
     * @param id Category's primary key attribute.
     * @return Category or null if not found.
     */
    public static Category findById(String id)
    {
        // isNoneBlank returns false for null or blank ids, so no query runs and null is returned.
        if (StringUtils.isNoneBlank(id))
        {
            return ModelQueries.findById(Category.class, id);
        }
        return null;
    }

    /**
     * Return all root categories for the given user.
     *
     * @param user User for the categories
     * @return Object list.
     */
    public static List<Category> getRootCategories(User user)
    {
        // Roots are categories that have neither a subject nor a parent, limited to the ones the
        // user can access.
        Condition condition = AccessConditions.accessibleTo(user);
        condition.addIsNull("R_SUBJECT");
        condition.addIsNull("R_PARENT_ID");
        return ModelQueries.findAll(Category.class, condition);
    }

    /**
     * Find root categories for desk items.
     * <ul>
     * <li>Desk mode: categories accessible to the user
     * <li>Other modes: categories mapped with the external channel given by id
     * </ul>
     *
     * @param user      User
     * @param channelId Channel id
     * @param mode      Type of desk
     * @return List of category models
     */
    public static List<Category> getDeskCategories(User user, String channelId, DeskMode mode)
    {
        Condition condition;
        if (mode == DeskMode.DESK)
        {
            condition = AccessConditions.accessibleTo(user);
        }
        else
        {
            // In a mode other than DESK, an unknown or non-external channel adds no restriction
            // beyond the root checks below.
            condition = new Condition();
            Channel channel = Channel.findById(channelId);
            if (channel != null)
            {
                if (channel.isExternal())
                {
                    condition.addInSubquery("R_ID", "R_CATEGORY_ID", "R_CATEGORY_MAP", sq -> {
                        sq.addEqual("R_TARGET_ID", channelId);
                    });
                }
            }
        }
        condition.addIsNull("R_SUBJECT");
        condition.addIsNull("R_PARENT_ID");
        List<Category> parents = new ArrayList<>();
        // loadTree is called for every root found here, not only the first one.
        ModelQueries.forEach(Category.class, condition, category -> {
            parents.add(category);
            loadTree(category);
        });
        return parents;
    }

    /**
     * Walks the child categories recursively. The results are not stored, and a parent cycle would
     * recurse without end.
     */
    private static void loadTree(Category category)
    {
        ModelQueries.forEach(Category.class, condition -> condition
                .addEqual("R_PARENT_ID", category.getId()), Category::loadTree);
    }

    /**
     * Returns auto-assignment categories that are leaves, meaning no category names them as
     * parent. Every category is scanned once.
     */
    public static List<Category> getAutoAssignmentCategories()
    {
        List<Category> autoCategories = new ArrayList<>();
        Set<String> nonLeafs = new HashSet<>();
        ModelQueries.forEach(Category.class, category -> {
            String parentId = category.getStringAttribute("R_PARENT_ID");
            if (StringUtils.isNotBlank(parentId))
            {
                nonLeafs.add(parentId);
            }
            if (category.isAutoAssignment())
            {
                autoCategories.add(category);
            }
        });
        return autoCategories.stream()
                             .filter(category -> !nonLeafs.contains(category.getId()))
                             .collect(Collectors.toList());
    }

    public String getName()
    {
        return TextMode.HTML.get(name);
    }

    public final void setName(String name)
    {
        this.name = name;
    }

    public final void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * A blank parent id counts as having no parent here.
     */
    private boolean hasParent()
    {
        String parentId = getParentId();
        return StringUtils.isNotBlank(parentId);
    }

    public Category getParent()
    {
        if (hasParent())
        {
            return ModelQueries.findById(Category.class, getStringAttribute("R_PARENT_ID"));
        }
        return null;
    }

    /**
     * Passing null leaves the current parent unchanged; it does not clear it.
     */
    public final void setParent(Category category)
    {
        if (category != null)
        {
            setAttribute("R_PARENT_ID", category.getId());
        }
    }

    /**
     * Follows parent links up to the root. It loops forever if the parents form a cycle, and fails
     * if a parent id points to a missing row.
     */
    public Category getRoot()
    {
        Category category = this;
        while (category.hasParent())
        {
            category = category.getParent();
        }
        return category;
    }

    /**
     * The children are cached after the first load. An unsaved category returns an empty list and
     * caches nothing.
     */
    public List<Category> getChildren()
    {
        if (children == null)
        {
            if (!isPersistent())
            {
                return Collections.emptyList();
            }
            children = ModelQueries.findAll(Category.class, Condition.ofPairs("R_PARENT_ID", getId()));
        }
        return this.children;
    }

    /**
     * Only siblings with the same R_SUBJECT are searched. A null parentId selects the roots.
     */
    public final List<Category> findChildren(String parentId)
    {
        Condition condition = new Condition();
        condition.addEqual("R_SUBJECT", getAttribute("R_SUBJECT"));
        if (parentId == null)
        {
            condition.addIsNull("R_PARENT_ID");
        }
        else
        {
            condition.addEqual("R_PARENT_ID", parentId);
        }
        return ModelQueries.findAll(Category.class, condition);
    }

    public List<Category> getDescendants()
    {
        List<Category> descendants = new ArrayList<>();
        collectDescendants(descendants, this);
        return descendants;
    }

    /**
     * Depth-first, so each child is followed by its own descendants before its next sibling.
     */
    private void collectDescendants(List<Category> descendants, Category category)
    {
        List<Category> children = findChildren(category.getId());
        for (Category child : children)
        {
            descendants.add(child);
            collectDescendants(descendants, child);
        }
    }

    @Override
    public JsonObject toJson(JsonMode jsonMode)
    {
        JsonObject result = new JsonObject();
        result.putString("id", getId());
        result.putString("name", getName());
        result.putString("description", description);
        // FULL mode nests the children recursively. PAGE mode adds owner and auto-assignment
        // flags.
        if (jsonMode == JsonMode.FULL)
        {
            result.putArray("children", views -> getChildren()
                    .forEach(category -> views.addValue(category.toJson(jsonMode))));
        }
        else if (jsonMode == JsonMode.PAGE)
        {
            User user = RequestContext.getUser();
            if (user != null)
            {
                result.putBoolean("isOwner", isOwner(user));
            }
            if (isAutoAssignment())
            {
                result.putBoolean("autoAssignment", true);
            }
        }
        return result;
    }

    private String getParentId()
    {
        return getStringAttribute("R_PARENT_ID");
    }

    /**
     * Return whether target objects of the category are assigned automatically.
     *
     * @return true if target object is automatically assigned.
     */
    public boolean isAutoAssignment()
    {
        return getConfigBoolean("auto_assignment", false);
    }

    public final void setAutoAssignment(boolean auto)
    {
        // Turning it off removes the config key instead of storing "false".
        if (auto)
        {
            setConfig("auto_assignment", "true");
        }
        else
        {
            setConfig("auto_assignment", null);
        }
    }

    /**
     * Ownership is always checked on the root category, never on the category itself.
     */
    public final boolean isOwner(User user)
    {
        return AccessControlHelper.hasAccess(getRoot(),
                user,
                AccessControlType.OWNER);
    }

    /**
     * Determine if the user has access to the category.
     * Access is successful if:
     * - The root category is mapped with the external channel.
     * OR
     * - User has owner or collaboration rights for the root category.
     *
     * @param user    Current or specified user
     * @param channel Current channel (probably external)
     * @return true if the user is granted to access the category
     */
    public final boolean canAccess(User user, Channel channel)
    {
        Category category = getRoot();
        // A mapping from the root to the external channel grants access even when there is no
        // user.
        if (channel != null && channel.isExternal())
        {
            int numbers = ModelQueries.count(CategoryMap.class, condition -> {
                condition.addEqual("R_CATEGORY_ID", category.getId());
                condition.addEqual("R_TARGET_ID", channel.getId());
            });
            if (numbers > 0)
            {
                return true;
            }
        }
        if (user != null)
        {
            return AccessControlHelper.hasAccess(category,
                    user,
                    AccessControlType.OWNER,
                    AccessControlType.COLLABORATOR);
        }
        return false;
    }

    @Override
    public String toString()
    {
        return String.format("%s/%s", getId(), getName());
    }

}
