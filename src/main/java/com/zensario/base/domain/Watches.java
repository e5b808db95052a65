/*
 * Static queries and updates for Watch rows, each tying a creator's user id to a subject under a
 * WatchType. queryWatches builds the shared filter on type and subject and adds the creator only
 * when a user is given. findWatches, findWatch and findWatchers all go through it. findWatchers
 * turns BOOK watches on a book into User objects, and deleteWatches removes every watch a user
 * created.
 */
package com.zensario.base.domain;

import com.zensario.book.domain.Book;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.List;

public final class Watches {

    public static List<Watch> findWatches(final WatchType watchType, final String subject) {
        return queryWatches(watchType, subject, null);
    }

    public static Watch findWatch(final WatchType watchType, final String subject, final User user) {
        final List<Watch> list = queryWatches(watchType, subject, user);
        // Returns the first match or null; more than one match is not reported.
        return list.isEmpty() ? null : list.get(0);
    }

    private static List<Watch> queryWatches(final WatchType watchType, final String subject, final User user) {

        return ModelQueries.findAll(Watch.class, condition -> {
            condition.addEqual("R_TYPE", watchType);
            condition.addEqual("R_SUBJECT", subject);

            if (user != null) {
                condition.addEqual("R_CREATOR", user.getUserid());
            }
        });
    }

    public static List<User> findWatchers(final Book book, final String excludeUserid) {
        final List<User> usersWatching = new ArrayList<>();

        // Book watches use the book's id as their subject.
        for (final Watch watch : queryWatches(WatchType.BOOK, book.getId(), null)) {
            final String userid = watch.getCreator();
            // Skips the excluded user, and a null exclude id skips nobody. Watches whose creator
            // no longer resolves to a user are dropped below.
            if (userid.equals(excludeUserid)) {
                continue;
            }
            final User user = Users.findUser(userid);
            if (user != null) {
                usersWatching.add(user);
            }
        }
        return usersWatching;
    }

    /**
     * Builds and saves a watch with only type and subject; this method assigns no creator.
     */
    public static Watch createWatch(final WatchType watchType, final String subject) {
        final Watch watch = new Watch();
        watch.setType(watchType);
        watch.setSubject(subject);
        watch.save();
        return watch;
    }

    public static void deleteWatches(final User user) {
        ModelQueries.delete(Watch.class, condition -> {
            condition.addEqual("R_CREATOR", user.getUserid());
        });
    }
}
