/*
 * Creates a user row together with an optional password record and group memberships, and screens
 * out the same user id arriving twice in quick succession. Both createUser overloads are
 * synchronized, so on the shared INSTANCE the id set and timestamp change one call at a time. A
 * repeated id is resolved by polling storage through findUserWithRetry, and it falls through to a
 * fresh insert only when that polling gives up. Any failure during the insert removes the id
 * again.
 */
package com.zensario.base.domain;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class UserCreator {

    private static final Logger logger = Logger.getLogger(UserCreator.class.getName());
    public static final UserCreator INSTANCE = new UserCreator();

    // Ids of recently created users, used to detect duplicate create requests
    private final Set<String> createdUserIds = ConcurrentHashMap.newKeySet();
    /**
     * Time of the latest accepted create. The id set is emptied only once more than 60000 ms have
     * passed since it, so duplicates are detected only within that window.
     */
    private long lastCreateTime = System.currentTimeMillis();

    public final synchronized User createUser(final User user, final String password) {
        return this.createUser(user, password, null);
    }

    public final synchronized User createUser(final User user, final String password, final List<Group> groups) {

        final String userid = user.getUserid();
        final long nowTime = System.currentTimeMillis();

        // Example: with the last create at t, a request at t+60001 clears the set, while one at
        // t+60000 does not, because the comparison is strict.
        if ((nowTime - this.lastCreateTime) > 60000 && !this.createdUserIds.isEmpty()) {
            logger.info("Cache timeout exceeded. Clearing createdUserIds.");
            this.createdUserIds.clear();
        }

        // A repeated id within the window is treated as a duplicate request and answered with the
        // stored user, if one is found, instead of a second insert.
        if (this.createdUserIds.contains(userid)) {
            logger.warning("User with id " + userid + " already exists");
            try {
                return findUserWithRetry(userid);
            } catch (final RuntimeException e) {
                // Swallowing the exception lets control fall through to a normal insert of the
                // same user.
                logger.info("User with id " + userid + " not found in DB. Creating it again.");
            }
        }

        // Recording the id and resetting the timestamp before the insert starts a new 60000 ms
        // window for every id already in the set.
        this.createdUserIds.add(userid);
        this.lastCreateTime = System.currentTimeMillis();

        try {
            user.insert();

            if (StringUtils.isNotBlank(password)) {
                Password pwd = new Password();
                pwd.updatePassword(user, password);
                user.addRelated(pwd);
            }

            // A null list means no memberships, and an empty list likewise inserts nothing.
            if (groups != null) {
                groups.forEach(group -> {
                    new UserGroup(user, group).insert();
                });
            }
            return user;
        } catch (final Throwable e) {
            // Removing the id keeps a failed create from turning the next attempt into a duplicate
            // lookup. Every Throwable, errors included, is rethrown wrapped in a RuntimeException.
            this.createdUserIds.remove(userid);
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls Users.findByUserid up to 5 times and sleeps 100 ms after each miss, so it waits about
     * 500 ms before throwing. An interrupt restores the thread's flag and stops polling early,
     * ending in the same exception.
     */
    private static User findUserWithRetry(final String userid) {
        final int maxRetries = 5;
        final int delay = 100;

        for (int i = 0; i < maxRetries; i++) {
            final User user = Users.findByUserid(userid);
            if (user != null) {
                return user;
            }
            try {
                logger.info("User not found in DB yet. Retrying... (" + (i + 1) + ")");
                Thread.sleep(delay);
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        throw new RuntimeException("User created in memory but not found in DB: " + userid);
    }
}
