/*
 * Notifies about a closed pull request according to who closed it, read from the _EVENT_TRIGGER_
 * attribute. When the creator closes it, each distinct book owner other than the closer is told.
 * When someone else closes it, the creator is told unless the creator is the closer. A per-user
 * event is created only when that user's notification setting is on, and mailed only when mail is
 * also enabled.
 */
package com.zensario.branch.domain;

import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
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

public final class PullRequestCloseNotifier extends PullRequestNotifier {
    public PullRequestCloseNotifier() {
        super(EventType.BOOK_PULL_REQUEST_CLOSE);
    }

    @Override
    public final void dispatch(Model model) {
        PullRequest pr = (PullRequest) model;
        String trigger = pr.getStringAttribute("_EVENT_TRIGGER_");
        // Without a recorded trigger, no one is notified.
        if (trigger == null) {
            return;
        }
        if (trigger.equals(pr.getCreator())) {
            JsonArray access = AccessControlHelper.listAccess(pr.getBookId(), AccessControlType.BOOK_OWNER);
            Set<String> notifiedIds = new HashSet<>();
            access.forEachObject(accessEntry -> {
                User owner = Users.findUser(accessEntry.getString("id"));
                // notifiedIds keeps an owner listed in several access entries from being notified
                // more than once.
                if (owner == null || notifiedIds.contains(owner.getId()) || owner.getUserid().equals(trigger)) {
                    return;
                }
                notifyUser(owner, pr);
                notifiedIds.add(owner.getId());
            });
        } else {
            User creator = Users.findUser(pr.getCreator());
            if (creator != null && !creator.getUserid().equals(trigger)) {
                notifyUser(creator, pr);
            }
        }
    }

    private void notifyUser(User user, PullRequest pr) {
        NotificationSettings settings = new NotificationSettings(user).load();
        if (!settings.isNotificationEnabled(getEventType())) {
            return;
        }
        // The event is created and saved even when mail is disabled, so it exists without a mail.
        Event event = createEvent(user, pr);
        if (settings.isMailEnabled(getEventType())) {
            sendMail(user, event);
        }
    }

    @Override
    protected final List getTargetUsers(PullRequest notifiedObject) {
        return Collections.emptyList();
    }
}
