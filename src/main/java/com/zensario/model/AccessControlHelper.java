/*
 * Static helpers that read, grant and revoke access-control rows linking a subject id to an
 * accessor id under an access type. Grants and revokes write through ModelQueries or
 * AccessControl.save, then invalidate the matching entries in AccessProfileCache so that later
 * cache-backed checks see the change. hasAccess and listAccess answer from the cache, while
 * hasAccessBetween and countAccess query the rows directly. The two enter methods check the
 * request user against a project or branch and, when allowed, cache the book and chapter in the
 * RequestContext for the rest of the request.
 */
package com.zensario.model;

import com.zensario.api.domain.ExternalSystem;
import com.zensario.app.domain.AccessProfileCache;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Accessor;
import com.zensario.base.domain.User;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.branch.domain.Branch;
import com.zensario.branch.domain.BranchService;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.project.Project;
import com.zensario.resource.directory.DirectoryService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class AccessControlHelper {

	public static JsonObject accessSummary(Model param) {
		return accessSummary(param.getId());
	}

	/**
	 * Groups every access row for the subject by its type, skipping rows whose accessor info is
	 * null, then emits one JSON array per type, keyed by the type's toString. Each array holds the
	 * sorted accessors in simple JSON form. For example, two VIEW rows and one OWNER row give an
	 * object with an OWNER array of one entry and a VIEW array of two. A subject with no rows
	 * yields an empty object.
	 */
	public static JsonObject accessSummary(String subjectId) {
		final Map<AccessControlType, List<Accessor>> typeMap = new HashMap<>();

		ModelQueries.forEach(AccessControl.class, (Condition condition) -> {
			condition.addEqual("R_SUBJECT", subjectId);

		}, (AccessControl access) -> {
			final Accessor accessor;

			if ((accessor = access.getAccessorInfo()) == null) {
				return;
			}

			final AccessControlType type = access.getType();

			if (!typeMap.containsKey(type)) {
				typeMap.put(type, new ArrayList<>());
			}

			typeMap.get(type).add(accessor);
		});

		final JsonObject res = new JsonObject();

		typeMap.forEach((AccessControlType type, List<Accessor> accessorList) -> {
			Collections.sort(accessorList);
			res.putArray(type.toString(), (JsonArray jsonArray) -> {

				accessorList.forEach((Accessor accessor) -> {
					jsonArray.addValue(accessor.toJson(JsonMode.SIMPLE));
				});
			});
		});

		return res;
	}

	public static boolean hasAccess(Book book, AccessControlType... accessTypes) {
		return hasAccess(book, RequestContext.getUser(), accessTypes);
	}

	public static boolean hasAccess(Model subject, User user, AccessControlType... accessTypes) {
		return hasAccess(subject.getId(), user, accessTypes);
	}

	/**
	 * A null user is denied before the cache is consulted, so callers without a logged-in user get
	 * false rather than an error.
	 */
	public static boolean hasAccess(String subjectId, User user, AccessControlType... accessTypes) {
		if (user == null) {
			return false;
		}

		return AccessProfileCache.getInstance().hasAccess(subjectId, user, accessTypes);
	}

	public static JsonArray listAccess(String subjectId, AccessControlType... accessTypes) {
		return AccessProfileCache.getInstance().getAccessFor(subjectId, accessTypes);
	}

	public static AccessControl grantOwner(Model template, User user /*new owner*/) {
		return grant(AccessControlType.OWNER, template, user);
	}

	public static AccessControl grant(AccessControlType type, Model subject) {
		return grant(type, subject, RequestContext.requireUser());
	}

	public static AccessControl grant(AccessControlType accessType, Model subject, Model accessor) {
		return grant(accessType, subject.getId(), accessor.getId());
	}

	public static AccessControl grant(AccessControlType accessType, Model subject, String accessorId) {
		return grant(accessType, subject.getId(), accessorId);
	}

	/**
	 * The row is saved before the subject's cache entry is invalidated, so the next cache load
	 * reads the new grant. Nothing here checks for an existing identical row, so repeated calls
	 * add repeated rows.
	 */
	public static AccessControl grant(AccessControlType accessType, String subjectId, String accessorId) {
		final AccessControl access = new AccessControl();

		access.assign(accessType, subjectId, accessorId);
		access.save();
		AccessProfileCache.getInstance().invalidate(subjectId);

		return access;
	}

	/**
	 * A null array is a no-op. Each id becomes its own saved row and causes its own cache
	 * invalidation.
	 */
	public static void grantToAll(AccessControlType accessType, Book subject, String... accessorIdArray) {
		if (accessorIdArray == null) {
			return;
		}

		for (final String accessorId : accessorIdArray) {
			grant(accessType, subject, accessorId);
		}
	}

	/**
	 * The deleted rows can belong to any number of subjects, so the whole cache is dropped rather
	 * than a single subject entry.
	 */
	public static void revokeByAccessor(Model accessor) {
		ModelQueries.delete(AccessControl.class, (Condition condition) -> {
			condition.addEqual("R_ACCESSOR", accessor.getId());
		});

		AccessProfileCache.getInstance().invalidateAll();
	}

	public static void revokeBySubject(Model subject) {
		final String subjectId = subject.getId();

		ModelQueries.delete(AccessControl.class, (Condition condition) -> {
			condition.addEqual("R_SUBJECT", subjectId);
		});

		AccessProfileCache.getInstance().invalidate(subjectId);
	}

	public static void revokeSystemAccess(AccessControlType accessType, ExternalSystem system) {
		final String systemId = system.getId();

		// Only rows whose subject is the external system and whose type matches are removed.
		ModelQueries.delete(AccessControl.class, (Condition condition) -> {
			condition.addEqual("R_TYPE", accessType);
			condition.addEqual("R_SUBJECT", systemId);
		});

		AccessProfileCache.getInstance().invalidate(systemId);
	}

	public static void revoke(AccessControlType accessType, Model subject, Model accessor) {
		revoke(accessType, subject, accessor.getId());
	}

	public static void revoke(AccessControlType accessType, Model subject, String accessorId) {
		revoke(accessType, subject.getId(), accessorId);
	}

	/**
	 * All three columns must match, so only the one (type, subject, accessor) grant is removed.
	 */
	public static void revoke(AccessControlType accessType, String subjectId, String accessorId) {
		ModelQueries.delete(AccessControl.class, (Condition condition) -> {
			condition.addEqual("R_TYPE", accessType);
			condition.addEqual("R_SUBJECT", subjectId);
			condition.addEqual("R_ACCESSOR", accessorId);
		});

		AccessProfileCache.getInstance().invalidate(subjectId);
	}

	/**
	 * A null subject or accessor counts as no access instead of throwing.
	 */
	public static boolean hasAccessBetween(Model subject, Model accessor, AccessControlType accessType) {
		if (subject == null || accessor == null) {
			return false;
		}

		return hasAccessBetween(subject.getId(), accessor.getId(), accessType);
	}

	/**
	 * Counts the matching rows in the database rather than using the cache, so the answer reflects
	 * the stored rows even when the cache is stale.
	 */
	public static boolean hasAccessBetween(String subjectId, String accessorId, AccessControlType accessType) {
		final int count = ModelQueries.count(AccessControl.class, (Condition condition) -> {
			condition.addEqual("R_SUBJECT", subjectId);
			condition.addEqual("R_ACCESSOR", accessorId);
			condition.addEqual("R_TYPE", accessType);
		});

		if (count > 0) {
			return true;
		}

		return false;
	}

	public static int countAccess(String subjectId, AccessControlType accessType) {
		return ModelQueries.count(AccessControl.class, (Condition condition) -> {
			condition.addEqual("R_SUBJECT", subjectId);
			condition.addEqual("R_TYPE", accessType);
		});
	}

	/**
	 * The chapter's R_BOOK_ID attribute is used as the project id. Only when the project exists
	 * and grants the request user access are a template book and the chapter cached for the
	 * request; the result is that access decision.
	 */
	public static boolean enterProjectChapter(Chapter mainChapter) {
		final Project project = DirectoryService.findProject(mainChapter.getStringAttribute("R_BOOK_ID"));
		final boolean access;

		if (access = (project != null && project.hasAccess(RequestContext.getUser()))) {
			final Book book = BookUtils.createTemplateBook(mainChapter);

			RequestContext.cacheModel(book);
			RequestContext.cacheModel(mainChapter);
		}

		return access;
	}

	/**
	 * Same pattern as enterProjectChapter, but it resolves a branch and caches the branch's own
	 * book instead of building a template book.
	 */
	public static boolean enterBranchChapter(Chapter chapter) {
		final Branch branch = BranchService.findBranch(chapter.getStringAttribute("R_BOOK_ID"));
		final boolean access;

		if (access = (branch != null && branch.canAccess(RequestContext.getUser()))) {
			RequestContext.cacheModel(branch.getBook());
			RequestContext.cacheModel(chapter);
		}

		return access;
	}
}
