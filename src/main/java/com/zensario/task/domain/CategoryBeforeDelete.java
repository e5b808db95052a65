/*
 * Clears what hangs off a category: its child categories are deleted one at a time, its
 * CategoryMap rows go in one query, and a root category also loses its access controls.
 */
package com.zensario.task.domain;

import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.model.annotation.ModelAction;

import org.apache.commons.lang3.StringUtils;

/**
 * Remove child categories, category mappings and, for a root category,
 * its access controls.
 */
public class CategoryBeforeDelete implements ModelAction
{
    @Override
    public final <M extends Model> void apply(M model)
    {
        Category parent = (Category) model;
        String parentId = parent.getId();
        // findChildren matches only children that share this category's R_SUBJECT.
        for (Category child : parent.findChildren(parentId))
        {
            child.delete();
        }
        ModelQueries.delete(CategoryMap.class, Condition.ofPairs("R_CATEGORY_ID", parentId));
        // A blank parent id counts as a root here, as in Category.hasParent.
        if (StringUtils.isBlank(parent.getStringAttribute("R_PARENT_ID")))
        {
            AccessControlHelper.revokeBySubject(parent);
        }
    }
}
