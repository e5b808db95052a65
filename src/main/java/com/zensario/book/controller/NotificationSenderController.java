/*
 * Lets admins send a notification to selected users. load fills the "NotificationSender" view with
 * every active user except the caller, sorted by name. send builds a NotificationSend event and
 * passes it to EventRegistry.dispatch. Recipients are the user from the request plus every id
 * listed in the option's "user" entries.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.event.NotificationSend;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NotificationSenderController extends BaseController {

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load() {
        JsonObject data = new JsonObject();
        data.putArray("users", (array) -> {
            // The caller is left out by id and inactive users are skipped, so neither appears as a
            // possible recipient.
            String myId = currentUser().getId();

            List<User> users = ModelQueries.findAll(User.class, OrderBy.asc("R_NAME"));
            for (User user : users) {
                if (user.isActive() && !user.getId().equals(myId)) {
                    array.addValue(user.toJson(JsonMode.SIMPLE));
                }
            }
        });

        return new ViewResult("NotificationSender", data);
    }

    @AccessControl2(roles = Role.ADMIN)
    public void send(User user, JsonObject option) {
        NotificationSend send = new NotificationSend();
        // Each send gets a fresh random hex id and is stamped with the caller as creator and the
        // current time.
        send.setId(AppUtils.generateRandomHex());
        send.setCreator(currentUser().getUserid());
        send.setCreateTime(new Timestamp(System.currentTimeMillis()));
        // The subject and content are passed through TextMode.HTML before being stored.
        send.setSubject(TextMode.HTML.get(option.getString("subject")));
        send.setContent(TextMode.HTML.get(option.getString("content")));
        send.users = ModelQueries.findAll(User.class, (condition) -> {
            // A set keeps each recipient once; for user A with "user" entries B and A, the query
            // asks for {A, B}.
            Set<String> idSet = new HashSet<>();
            idSet.add(user.getId());

            option.forEachString("user", idSet::add);

            condition.addInValues("R_ID", idSet);
        });

        // The event is only dispatched here; this method makes no save call.
        EventRegistry.dispatch(send, EventType.NOTIFICATION_SEND);
    }
}
