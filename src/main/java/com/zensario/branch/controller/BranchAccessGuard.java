/*
 * Shared branch check: a null branch gives a 404 error, a branch the user cannot access gives 401,
 * and otherwise the same branch is returned.
 */
package com.zensario.branch.controller;

import com.zensario.ErrorType;
import com.zensario.base.domain.User;
import com.zensario.branch.domain.Branch;

final class BranchAccessGuard {

    static Branch requireBranchAccess(User user, Branch branch) {
        if (branch == null) {
            throw ErrorType.ERROR_404.newException();
        }
        if (!branch.canAccess(user)) {
            throw ErrorType.ERROR_401.newException();
        }
        return branch;
    }
}
