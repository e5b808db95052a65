/*
 * Notifies about a new pull request, and its subclasses reuse the same recipient logic under
 * another event type. Every distinct book owner gets an event and a mail without any check of
 * notification settings. Book watchers who have collaborator access are then notified according to
 * their own notification and mail settings. notifiedUsers is shared by both loops, so an owner who
 * also watches the book is notified once.
 */
package com.zensario.branch.domain;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.domain.Watch;
import com.zensario.base.domain.WatchType;
import com.zensario.base.domain.Watches;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventType;
import com.zensario.json.JsonArray;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.Model;
import com.zensario.system.domain.NotificationSettings;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PullRequestCreateNotifier extends PullRequestNotifier {
    public PullRequestCreateNotifier() {
        super(EventType.BOOK_PULL_REQUEST_CREATE);
    }

    /**
     * Lets a subclass keep these recipient rules while reporting a different event type.
     */
    protected PullRequestCreateNotifier(EventType type) {
        super(type);
    }

    @Override
    public final void dispatch(Model model) {
        PullRequest pr = (PullRequest) model;
        Set<String> notifiedUsers = new HashSet<>();
        JsonArray accessArray = AccessControlHelper.listAccess(pr.getBookId(), AccessControlType.BOOK_OWNER);
        accessArray.forEachObject(accessEntry -> {
            User owner = Users.findUser(accessEntry.getString("id"));
            if (owner == null || notifiedUsers.contains(owner.getId())) {
                return;
            }
            // Owners receive the mail regardless of their notification settings.
            sendMail(owner, createEvent(owner, pr));
            notifiedUsers.add(owner.getId());
        });
        for (Watch watch : Watches.findWatches(WatchType.BOOK, pr.getBookId())) {
            User user = Users.findUser(watch.getCreator());
            if (user == null || notifiedUsers.contains(user.getId())) {
                continue;
            }
            // Watchers without collaborator access on the book get nothing.
            if (!AccessControlHelper.hasAccess(pr.getBookId(), user, AccessControlType.BOOK_COLLABORATOR)) {
                continue;
            }
            NotificationSettings settings = new NotificationSettings(user).load();
            if (!settings.isNotificationEnabled(getEventType())) {
                continue;
            }
            Event event = createEvent(user, pr);
            if (settings.isMailEnabled(getEventType())) {
                sendMail(user, event);
            }
            // A watcher is recorded as notified once the event exists, even when mail was off.
            notifiedUsers.add(user.getId());
        }
    }

    @Override
    protected final List getTargetUsers(PullRequest notifiedObject) {
        return Collections.emptyList();
    }
}
