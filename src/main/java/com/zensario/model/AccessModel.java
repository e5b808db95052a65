/*
 * Base for models with ownership checks, both delegating to AccessControlHelper.hasAccess: isOwner
 * accepts only OWNER, canEdit accepts OWNER or COLLABORATOR. Both are final.
 */
package com.zensario.model;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;

import java.io.Serial;

public abstract class AccessModel extends Model {
    @Serial private static final long serialVersionUID = 6278214009044592487L;

    public final boolean isOwner(User user) {
        return AccessControlHelper.hasAccess(this, user, AccessControlType.OWNER);
    }

    public final boolean canEdit(User user) {
        return AccessControlHelper.hasAccess(this, user, AccessControlType.OWNER, AccessControlType.COLLABORATOR);
    }

}
