/*
 * Sends an in-app notification to the creator of an agent work when its status changes, and does
 * nothing when that creator is not found as a user. The notification gets a random hex id, the
 * work's last updater as creator and the current time. Its HTML subject and content name the work
 * and its new status. The skip-mail flag is set before it is dispatched as a NOTIFICATION_SEND
 * event.
 */
package com.zensario.harness;

import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.EventRegistry;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.text.TextMode;
import com.zensario.book.domain.event.NotificationSend;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.Collections;

final class AgentWorkNotifier {
  private final AgentWork agentWork;

  AgentWorkNotifier(AgentWork agentWork) {
    this.agentWork = agentWork;
  }

  final void notifyStatusChanged() {
    User user = Users.findUser(agentWork.getCreator());
    if (user == null) {
      return;
    }

    NotificationSend notification = new NotificationSend();
    notification.setId(AppUtils.generateRandomHex());
    notification.setCreator(agentWork.getUpdater());
    notification.setCreateTime(new Timestamp(System.currentTimeMillis()));
    notification.setSubject(TextMode.HTML.get("AgentWork status changed: " + agentWork.getName()));
    notification.setContent(TextMode.HTML.get(String.format(
        "AgentWork \"%s\" status changed to %s.",
        agentWork.getName(),
        agentWork.getStatus()
    )));
    notification.setSkipMail(true);
    notification.users = Collections.singletonList(user);
    EventRegistry.dispatch(notification, EventType.NOTIFICATION_SEND);
  }
}
