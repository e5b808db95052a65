/*
 * Looks up branches by id or by the book their chapters belong to, and deletes a branch together
 * with its pull requests, its book copy and its stored files. Both lookups check that the branch
 * table exists before querying. When it does not, or when the input is blank or null, they return
 * null or an empty list instead.
 */
package com.zensario.branch.domain;

import com.zensario.ErrorType;
import com.zensario.base.domain.User;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.RemoveBookWork;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.model.SchemaHelper;

import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class BranchService {
    public static Branch findBranch(String branchId) {
        if (StringUtils.isBlank(branchId)) {
            return null;
        }
        if (!SchemaHelper.tableExists(Branch.class)) {
            return null;
        }
        return ModelQueries.findById(Branch.class, branchId);
    }

    /**
     * Matches branches whose R_CHAPTER_ID is among the R_ID values of R_CHAPTER rows with this
     * book's id, most recently updated first.
     */
    public static List<Branch> findBranchesByBook(Book book) {
        if (book == null) {
            return Collections.emptyList();
        }
        if (!SchemaHelper.tableExists(Branch.class)) {
            return Collections.emptyList();
        }
        return ModelQueries.findAll(Branch.class,
                condition -> condition.addInSubquery("R_CHAPTER_ID", "R_ID", "R_CHAPTER",
                        condition1 -> condition1.addEqual("R_BOOK_ID", book.getId())),
                OrderBy.desc("R_UPDATE_TIME"));
    }

    /**
     * Refuses with an illegal-state error while an open pull request exists. Otherwise it discards
     * pull requests, removes the book, quietly deletes storage and deletes the record last, so a
     * failure in an earlier step leaves the branch record in place.
     */
    public static void deleteBranch(Branch branch, User user) {
        PullRequest pullRequest = PullRequestService.findOpenPullRequest(branch);
        if (pullRequest != null) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }
        PullRequestService.discardPullRequests(branch);
        new RemoveBookWork(branch.getBook(), user, false).removeBook();
        FileUtils.deleteQuietly(branch.getStorageDirectory());
        branch.delete();
    }
}
