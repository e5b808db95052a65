/*
 * Serves and edits a tree of mandala nodes kept under a book: a root main goal whose R_PARENT_ID
 * holds the book id, categories created under the root, and goals created under anything else. get
 * creates the root on first access, and the editing methods change nodes below it. Every editing
 * method first calls belongsTo, which walks R_PARENT_ID links up to the main goal and compares
 * that root's parent with the book id. Sibling order lives in R_SORT, and changePosition and move
 * swap sort values with whichever node already holds the target position.
 */
package com.zensario.task.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.PublishingLookup;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.task.domain.Mandala;
import com.zensario.task.domain.MandalaType;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class MandalaController extends BaseController {
	@AccessControl2(allowAnonymous = true)
	public JsonObject get(User currentUser, Book book) {
		// Signed-in users who can access the book pass, and so does anyone, anonymous or not, once
		// the book has a mandalart publishing; everyone else gets a 401.
		if ((currentUser != null && book.canAccess(currentUser)) || PublishingLookup.findMandalartByBook(book) != null) {
			// The root is recognised by the book id stored in its R_PARENT_ID, the same link
			// belongsTo checks at the top of its walk.
			Mandala main = ModelQueries.findOne(Mandala.class, (condition) -> {
				condition.addEqual("R_PARENT_ID", book.getId());
			});
			
			// The first access creates and saves the root, titled after the book, so later calls
			// and child creation find it.
			if (main == null) {
				main = new Mandala();
				main.setName(book.getTitle());
				main.setType(MandalaType.MAIN_GOAL);
				main.setAttribute("R_PARENT_ID", book.getId());
				main.save();
			}
			
			return main.toJson(JsonMode.VIEW);
		}
		
		throw ErrorType.ERROR_401.newException();
	}
	
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
	public JsonObject create(Book book, JsonObject jsonObject) {
		// parentId must name an existing node; an unknown id makes requireNonNull throw
		// NullPointerException before anything is written.
		String parentId = jsonObject.getString("parentId");
		Mandala parent = ModelQueries.findById(Mandala.class, parentId);
		
		Objects.requireNonNull(parent);
		
		// Stops a writer who owns this book from attaching children to a node in another book's
		// tree.
		if (!belongsTo(parent, book)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		Mandala mandala = new Mandala();
		// The type follows from depth: a child of the main goal becomes a CATEGORY, and a child of
		// any other node becomes a GOAL.
		mandala.setType(parent.isMainGoal() ? MandalaType.CATEGORY : MandalaType.GOAL);
		
		mandala.setAttribute("R_PARENT_ID", parentId);
		// The client's sort is stored as given, and siblings are not shifted to make room.
		mandala.setAttribute("R_SORT", jsonObject.getInt("sort"));
		
		// The node is first persisted here, because applyFields saves after setting name and
		// color.
		applyFields(mandala, jsonObject);
		
		return mandala.toJson(JsonMode.SIMPLE);
	}
	
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
	public JsonObject update(Book book, Mandala mandala, JsonObject jsonObject) {
		if (!belongsTo(mandala, book)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// remove goal only when name is empty and there is no sub-goals
		if (!mandala.isMainGoal() && StringUtils.isBlank(jsonObject.getString("name")) &&
				ModelQueries.count(Mandala.class, (condition) -> {
					condition.addEqual("R_PARENT_ID", mandala.getId());
				}) == 0) {
			// The node has no children here, so nothing is orphaned, and returning null tells the
			// caller the node is gone; a main goal never reaches this branch.
			mandala.delete();
			
			return null;
		}
		
		applyFields(mandala, jsonObject);
		
		return mandala.toJson(JsonMode.SIMPLE);
	}
	
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
	@Transactional
	public void changePosition(Book book, Mandala mandala, int sort) {
		if (!belongsTo(mandala, book)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// update other mandala's position
		Mandala cpos = ModelQueries.findOne(Mandala.class, (condition) -> {
			condition.addEqual("R_SORT", sort);
			condition.addEqual("R_PARENT_ID", mandala.getAttribute("R_PARENT_ID"));
		});
		
		if (cpos != null) {
			cpos.setAttribute("R_SORT", mandala.getIntAttribute("R_SORT"));
			cpos.save();
		}
		
		mandala.setAttribute("R_SORT", sort);
		mandala.save();
	}
	
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER})
	@Transactional
	public void move(Book book, Mandala mandala, JsonObject jsonObject) {
		if (!belongsTo(mandala, book)) {
			throw ErrorType.ERROR_401.newException();
		}
		
		// Categories stay under the main goal, so for them a move only reorders, using the sort
		// from the request.
		if (mandala.isCategory()) {
			changePosition(book, mandala, jsonObject.getInt("sort"));
			return;
		}
		
		String newParentId = jsonObject.getString("parentId");
		Mandala newParent = ModelQueries.findById(Mandala.class, newParentId);
		
		// Other nodes may only move under a category of the same book; if the new parent fails any
		// check, the call returns without changing anything.
		if (newParent != null && newParent.isCategory() && belongsTo(newParent, book)) {
			String targetId = jsonObject.getString("targetId");
			
			if (StringUtils.isNotBlank(targetId)) {
				Mandala target = ModelQueries.findById(Mandala.class, targetId);
				
				if (target != null && !target.getId().equals(mandala.getId())) {
					// If the drop target sits under the new parent, it swaps places, taking the
					// moved node's old parent and sort; a target elsewhere is left untouched.
					Object oldParentId = target.getAttribute("R_PARENT_ID");
					
					if (Objects.equals(oldParentId, newParentId)) {
						target.setAttribute("R_PARENT_ID", mandala.getAttribute("R_PARENT_ID"));
						target.setAttribute("R_SORT", mandala.getIntAttribute("R_SORT"));
						target.save();
					}
				}
		 	}
			
			mandala.setAttribute("R_PARENT_ID", newParentId);
			mandala.setAttribute("R_SORT", jsonObject.getInt("sort"));
			mandala.save();
		}
	}
	
	/**
	 * Returns false if the chain breaks because a parent lookup returns null; otherwise it
	 * compares the root's R_PARENT_ID with the book id as strings.
	 */
	private static boolean belongsTo(Mandala mandala, Book book) {
		Mandala current = mandala;
		
		while (current != null && !current.isMainGoal()) {
			// Objects.toString with a null default turns a missing parent into null rather than
			// the text "null", so the lookup finds nothing and the loop ends.
			current = ModelQueries.findById(Mandala.class, Objects.toString(current.getAttribute("R_PARENT_ID"), null));
		}
		
		return current != null && Objects.equals(Objects.toString(book.getId(), null), Objects.toString(current.getAttribute("R_PARENT_ID"), null));
	}
	
	private static void applyFields(Mandala mandala, JsonObject jsonObject) {
		mandala.setName(jsonObject.getString("name"));
		mandala.setConfig("color", jsonObject.getString("color"));
		mandala.save();
	}
}
