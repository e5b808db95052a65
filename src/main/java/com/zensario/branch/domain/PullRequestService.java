/*
 * Looks up, opens, closes and detaches pull requests that link a branch to its chapter, querying
 * them through ModelQueries. openPullRequest validates the branch, diffs it against its source,
 * saves the request and a JSON snapshot, then moves the branch to OPEN_PR. closePullRequest undoes
 * that: it deletes the request, its comments and its stored files, and returns the branch to
 * DRAFT. Diffing and snapshotting temporarily swap the request-scoped Book model and restore the
 * previous one afterwards.
 */
package com.zensario.branch.domain;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.book.domain.Book;
import com.zensario.comment.domain.CommentQuery;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Domain service with static helpers for pull request lifecycle
 */
public final class PullRequestService {

	//////////////////////////////////////////////////////////////////////
	// Query
	//////////////////////////////////////////////////////////////////////

	public static PullRequest findOpenPullRequest(Branch branch) {
		// A null branch has no open request, so callers get null rather than an exception.
		if (branch == null) {
			return null;
		}
		// Matches on branch id and the OPEN status name, so requests in any other status, or with
		// the branch link cleared, are not returned.
		return ModelQueries.findOne(PullRequest.class, condition -> {
			condition.addEqual("R_BRANCH_ID", branch.getId());
			condition.addEqual("R_STATUS", PullRequestStatus.OPEN.name());
		});
	}

	public static List<PullRequest> findPullRequests(Book book) {
		if (book == null) {
			return Collections.emptyList();
		}
		return ModelQueries.findAll(PullRequest.class, condition -> {
			// Selects requests whose chapter id appears among the R_CHAPTER ids belonging to the
			// given book, newest first.
			condition.addInSubquery("R_CHAPTER_ID", "R_ID", "R_CHAPTER", chapterCondition -> chapterCondition.addEqual("R_BOOK_ID", book.getId()));
		}, OrderBy.desc("R_CREATE_TIME"));
	}

	public static List<PullRequest> findBranchPullRequests(Branch branch) {
		if (branch == null) {
			return Collections.emptyList();
		}
		return ModelQueries.findAll(PullRequest.class, condition ->
			condition.addEqual("R_BRANCH_ID", branch.getId()), OrderBy.desc("R_CREATE_TIME"));
	}

	//////////////////////////////////////////////////////////////////////
	// Mutation
	//////////////////////////////////////////////////////////////////////

	public static void discardPullRequests(Branch branch) {
		// Keeps each record but clears its branch link, so later branch lookups no longer return
		// it; a null branch yields an empty list and nothing changes.
		for (PullRequest pullRequest : findBranchPullRequests(branch)) {
			pullRequest.setBranchId(null);
			pullRequest.save();
		}
	}

	public static PullRequest openPullRequest(Branch branch, String title, String description) {
		if (branch == null) {
			throw new NullPointerException("branch");
		}
		// Checks run in order: only a DRAFT branch without an OPEN request may open one, otherwise
		// an ILLEGAL_STATE exception is thrown.
		if (branch.getStatus() != BranchStatus.DRAFT) {
			throw ErrorType.ILLEGAL_STATE.newException();
		}
		if (findOpenPullRequest(branch) != null) {
			throw ErrorType.ILLEGAL_STATE.newException();
		}

		// Ensure there are meaningful changes before creating a PR
		new BranchDiffer();
		JsonObject branchChanges = buildBranchChanges(branch);
		JsonObject chapterObj = branchChanges.getObject("chapter");
		JsonArray branchChangeArray;
		// True when the chapter diff has a non-empty branchChanges array or its chapterChanges
		// include a BRANCH_TITLE entry, so a title-only rename still counts; a missing chapter
		// object means no changes.
		boolean hasChanges =
			chapterObj != null &&
				(
					(branchChangeArray = chapterObj.getArray("branchChanges")) != null && !branchChangeArray.isEmpty() ||
					ConflictDetector.hasType(chapterObj.getArray("chapterChanges"), "BRANCH_TITLE")
				);
		if (!hasChanges) {
			throw ErrorType.MESSAGE.newExceptionWithMessage(I18n.translate("label.nothing_has_changed"));
		}

		PullRequest pullRequest = new PullRequest();
		pullRequest.setChapterId(branch.getChapterId());
		pullRequest.setBranchId(branch.getId());
		// A blank title such as "" or "  " falls back to the branch name.
		pullRequest.setTitle(StringUtils.defaultIfBlank(title, branch.getName()));
		pullRequest.setDescription(description);
		pullRequest.setStatus(PullRequestStatus.OPEN);
		// The request is saved before its snapshot is written to the file the request names.
		pullRequest.save();

		PullRequestSnapshot snapshotService = new PullRequestSnapshot();
		snapshotService.saveSnapshot(pullRequest, branch);

		// OPEN_PR is the state that closePullRequest later reverts to DRAFT.
		branch.setStatus(BranchStatus.OPEN_PR);
		branch.save();

		// Dispatched only after the request, the snapshot and the branch have all been saved.
		EventRegistry.dispatch(pullRequest, EventType.BOOK_PULL_REQUEST_CREATE);

		return pullRequest;
	}

	public static void closePullRequest(PullRequest pullRequest) {
		if (pullRequest == null) {
			throw new NullPointerException("pullRequest");
		}

		// The branch is fetched before the request record is deleted.
		Branch branch = pullRequest.getBranch();
		pullRequest.delete();

		CommentQuery.deleteBySubject(pullRequest);
		// deleteQuietly does not throw if the directory is absent or cannot be removed.
		FileUtils.deleteQuietly(pullRequest.getStorageDirectory());

		// Only a branch still in OPEN_PR goes back to DRAFT; a detached (null) branch or one in
		// another state is left alone.
		if (branch != null && branch.getStatus() == BranchStatus.OPEN_PR) {
			branch.setStatus(BranchStatus.DRAFT);
			branch.save();
		}
	}

	//////////////////////////////////////////////////////////////////////
	// Private Methods
	//////////////////////////////////////////////////////////////////////

	private static JsonObject buildBranchChanges(Branch branch) {
		// The current Book is read before the branch's book is cached, so the finally block can
		// restore it even when diffing throws.
		Book prevBook = RequestContext.getModel(Book.class);
		RequestContext.cacheModel(branch.getBook());
		try {
			BranchDiffer differ = new BranchDiffer();
			return differ.diffBranch(branch);
		}
		finally {
			RequestContext.putModel(Book.class, prevBook);
		}
	}
}
