package com.zensario.task.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Condition;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Category;
import com.zensario.task.domain.CategoryMap;
import com.zensario.task.domain.DeskMode;
import com.zensario.task.domain.Task;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Manages the category tree: root categories carry an owner grant, and sub categories sit under
 * R_PARENT_ID with an R_SORT position.
 */
public class CategoryController extends BaseController {

	@AccessControl2(roles = Role.WRITER)
	public ViewResult load(User currentUser) {		
		JsonObject dataModel = new JsonObject();
		dataModel.putValue("categories", list(currentUser, null));
		return new ViewResult("Category", dataModel);
	}

	@AccessControl2(roles = Role.WRITER)
	public JsonArray list(User currentUser, String parentId) {
		List<Category> categories;
		
		// A blank parent id lists the user's root categories. An unknown id is rejected rather
		// than giving an empty list.
		if (StringUtils.isBlank(parentId)) {
			categories = Category.getRootCategories(currentUser);
		} else {
			Category parent = Category.findById(parentId);
			if (parent == null) {
				throw ErrorType.INVALID_PARAMETER.newException();
			}
			categories = parent.getChildren();
		}
		
		return JsonConverter.toJsonArrayWithMode(categories, JsonMode.PAGE);
	}
	
	@AccessControl2(allowAnonymous = true)
	public JsonArray get(User currentUser, String targetId, String deskModeStr) {
		// DeskMode.valueOf throws on a null or unknown name, so the caller must send the exact
		// constant name.
		return JsonConverter.toJsonArrayWithMode(Category.getDeskCategories(currentUser, targetId, DeskMode.valueOf(deskModeStr)), JsonMode.FULL);
	}
	
	@Transactional
	@AccessControl2(roles = Role.WRITER)
	public JsonObject create(User currentUser, String parentId, JsonObject json) {
		Category category = new Category();
		
		category.setName(json.getString("name"));
		category.setDescription(json.getString("description"));
	
		if (StringUtils.isNotBlank(parentId)) {
			category.setAttribute("R_PARENT_ID", parentId);

			// Set the sort as a sub category of the parent.
			int sort = ModelQueries.count(Category.class, Condition.ofPairs("R_PARENT_ID", parentId)) + 1;
			// With three existing children, the new one gets sort 4.
			category.setAttribute("R_SORT", sort);
		}
		
		// Only admins may set autoAssignment; for others the request field is ignored.
		if (currentUser.isAdmin()) {
			category.setAutoAssignment(json.isTrue("autoAssignment"));
		}
		
		category.save();

		// Only root categories get an owner grant; sub categories get none here.
		if (StringUtils.isBlank(parentId)) {
			AccessControlHelper.grantOwner(category, currentUser());	
		}
		
		return category.toJson(JsonMode.PAGE);
	}

	@Transactional
	@AccessControl2(roles = Role.WRITER)
	public JsonObject update(User currentUser, Category category, JsonObject json) {
		if (!category.isOwner(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		category.setName(json.getString("name"));		
		category.setDescription(json.getString("description"));
		
		if (currentUser.isAdmin()) {
			category.setAutoAssignment(json.isTrue("autoAssignment"));
		}
		
		category.save();
		
		return category.toJson(JsonMode.PAGE);
	}
	
	@Transactional
	@AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
	public void remove(User currentUser, Category category) {
		if (!category.isOwner(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// A category with any child is refused, so a tree has to be removed from the bottom up.
		boolean hasSubs = ModelQueries.count(Category.class, Condition.ofPairs("R_PARENT_ID", category.getId())) > 0;
		if (hasSubs) {
			throw ErrorType.CANNOT_DELETE_CATEGORY_WITH_SUBCATEGORIES.newException();
		}
		category.delete();
	}
	
	/**
	 * To sort the category set either the parent and sort order of the category
	 * or the sort order only if the parent of the category is not changed.
	 * <p>
	 * The first non-source element in the array represents the target element,
	 * whose parent becomes the parent of the source category.
	 * @param sourceCategory the category to sort.
	 * @param idList the sorted category identifiers.
	 */
	@Transactional
	@AccessControl2(roles = Role.WRITER)
	public void sort(User currentUser, Category sourceCategory, JsonArray idList) {
		if (!sourceCategory.isOwner(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		// With fewer than two ids there is no neighbour to place against, so nothing changes.
		if (idList.size() < 2) {
			return;
		}
		
		Category targetCategory = null;
		// The first id that is not the source picks the target. If every id is the source, or the
		// id is unknown, there is no target parent, and the source is handled as moved to the root
		// level.
		for (com.zensario.json.JsonValue item : idList.getItems()) {
			if (!sourceCategory.getId().equals(item.toString())) {
				targetCategory = Category.findById(item.toString());
				break;
			}
		}
		
		Model sourceParent = sourceCategory.getParent();
		Category targetParent = targetCategory != null ? targetCategory.getParent() : null;
		
		// Moving to the root clears the parent and grants ownership, since roots carry the owner
		// grant. Moving from the root under a parent revokes the grant. Moving between parents
		// only changes the parent. Staying under the same parent only reorders.
		if (targetParent == null) {
			if (sourceParent != null) {
				sourceCategory.setAttribute("R_PARENT_ID", null);
				sourceCategory.save();
				AccessControlHelper.grantOwner(sourceCategory, currentUser());
			}
		} else if (sourceParent == null) {
			sourceCategory.setParent(targetParent);
			sourceCategory.save();
			AccessControlHelper.revokeBySubject(sourceCategory);
		} else if (!sourceParent.getId().equals(targetParent.getId())) {
			sourceCategory.setParent(targetParent);
			sourceCategory.save();
		}
	
		// Runs in every case, after any parent change, and follows the order of idList.
		ModelQueries.reorder(Category.class, idList);
	}
	
	/**
	 * Map the selected category to a target.
	 * @param targetId the id of the target to which the category is mapped.
	 * @param categoryId the category identifier.
	 */
	@Transactional
	@AccessControl2(method = HttpMethod.POST)
	public void select(String targetId, String categoryId) {
		new CategoryMap().addMapping(categoryId, targetId);
	}
	
	/** 
	 * Remove the target to category mapping.
	 * @param targetId the identifier of the target
	 * @param categoryId the category identifier.
	 */
	@Transactional
	@AccessControl2(method = HttpMethod.POST)
	public void unselect(String targetId, String categoryId) {
		CategoryMap.removeMapping(categoryId, targetId);
	}	
	
	/**
	 * Change the old category of the specified tasks to a new one.
	 * @param currentUser the user making this request
	 * @param oldCategoryId the old category id
	 * @param newCategoryId the new category id
	 */
	@Transactional
	@AccessControl2(roles = Role.WRITER, method = HttpMethod.POST)
	public void changeCategoryForTasks(User currentUser, String oldCategoryId, String newCategoryId) {
		// Both categories must exist and be owned by the user. Unknown ids give INVALID_PARAMETER
		// before ownership is checked.
		Category oldCategory = Category.findById(oldCategoryId);
		Category newCategory = Category.findById(newCategoryId);
		if (oldCategory == null || newCategory == null) {
			throw ErrorType.INVALID_PARAMETER.newException();
		}
		if (!oldCategory.isOwner(currentUser) || !newCategory.isOwner(currentUser)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		List<Task> tasks = Task.findByCategoryId(oldCategoryId);
		// For each task, the old mapping is removed and addMapping is called for the new category,
		// whatever mappings the task already has.
		for (Task task : tasks) {
			CategoryMap.removeMapping(oldCategoryId, task.getId());
			new CategoryMap().addMapping(newCategoryId, task.getId());
		}
	}
}
