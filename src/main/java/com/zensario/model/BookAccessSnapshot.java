/*
 * Captures, for one book, which accessors hold owner, collaborator and reviewer access, so the
 * same access can later be granted to a book. The constructor loads every AccessControl row whose
 * SUBJECT equals the book's ID and groups the accessor strings by type. restoreAccess then passes
 * each type's array to AccessControlHelper.grantToAll. The snapshot is fixed when it is built, so
 * access changes made afterwards are not reflected.
 */
package com.zensario.model;

import com.zensario.base.domain.AccessControl;
import com.zensario.base.domain.AccessControlType;
import com.zensario.book.domain.Book;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class BookAccessSnapshot {
    /**
     * Holds only the types that had at least one row, so get returns null for a type that had
     * none.
     */
    private final Map<AccessControlType, String[]> accessMap;

    public BookAccessSnapshot(Book book) {
        Map<AccessControlType, String[]> map = new HashMap<>();
        List<AccessControl> accessesOwner = new ArrayList<>();
        List<AccessControl> accessesCollaborator = new ArrayList<>();
        List<AccessControl> accessesReviewer = new ArrayList<>();
        List<AccessControl> accesses = ModelQueries.findAll(AccessControl.class,
            Condition.ofPairs("SUBJECT", book.getId())
        );
        for (AccessControl access : accesses) {
            // Rows of any other access type match no case and are left out of the snapshot.
            switch (access.getType()) {
                case BOOK_OWNER -> accessesOwner.add(access);
                case BOOK_COLLABORATOR -> accessesCollaborator.add(access);
                case BOOK_REVIEWER -> accessesReviewer.add(access);
            }
        }
        // Each of the three blocks adds a key only when its list is non-empty, so an empty array
        // is never stored.
        if (!accessesOwner.isEmpty()) {
            String[] accessors = accessesOwner.stream().map(AccessControl::getAccessor)
                .toArray(String[]::new);
            map.put(AccessControlType.BOOK_OWNER, accessors);
        }
        if (!accessesCollaborator.isEmpty()) {
            String[] accessors = accessesCollaborator.stream().map(AccessControl::getAccessor)
                .toArray(String[]::new);
            map.put(AccessControlType.BOOK_COLLABORATOR, accessors);
        }
        if (!accessesReviewer.isEmpty()) {
            String[] accessors = accessesReviewer.stream().map(AccessControl::getAccessor)
                .toArray(String[]::new);
            map.put(AccessControlType.BOOK_REVIEWER, accessors);
        }
        this.accessMap = map;
    }

    /**
     * Calls grantToAll once per type, in owner, collaborator, reviewer order, and passes null for
     * any type missing from the map. The target book need not be the one the snapshot was taken
     * from.
     */
    public final void restoreAccess(Book book) {
        AccessControlHelper
            .grantToAll(AccessControlType.BOOK_OWNER, book, accessMap.get(AccessControlType.BOOK_OWNER));
        AccessControlHelper.grantToAll(AccessControlType.BOOK_COLLABORATOR, book,
            accessMap.get(AccessControlType.BOOK_COLLABORATOR));
        AccessControlHelper.grantToAll(AccessControlType.BOOK_REVIEWER, book,
            accessMap.get(AccessControlType.BOOK_REVIEWER));
    }

}
