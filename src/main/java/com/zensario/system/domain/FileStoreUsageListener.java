/*
 * Dispatches file-store usage warnings: it picks every administrator as a recipient, writes a
 * localized title and a body giving the current usage, the configured threshold and the path, and
 * mails that text through UsageMailNotification. The target model is always cast to
 * DirectoryUsage, so any other model type fails with ClassCastException.
 */
package com.zensario.system.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.event.Event;
import com.zensario.base.tool.event.EventDispatcher;
import com.zensario.base.tool.event.EventType;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.model.Model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * オブザーバーにはファイルストレージの使用量超過通知機能を提供する
 */
public final class FileStoreUsageListener extends EventDispatcher {
    public FileStoreUsageListener(EventType eventType) {
        super(eventType);
    }

    @Override
    protected final void onEventNotified(Event event, Model target, User recipient) {
        DirectoryUsage usage = (DirectoryUsage) target;
        // Subject and body are taken from the event, so the mail carries whatever prepareEvent wrote
        // into it.
        new UsageMailNotification(recipient, event).sendAll();
    }

    @Override
    protected final void prepareEvent(Event event, Model target, User recipient) {
        DirectoryUsage usage = (DirectoryUsage) target;
        Locale locale = recipient.getLocale();
        event.setTitle(I18n.translateIn(locale, "label.filestore_usage_has_exceeded"));
        // Usage gets two decimals and the threshold is an integer, and %% gives a literal percent
        // sign; for 87.456 and 80 the first two lines read 87.46% and 80%, joined by <br>.
        event.setContent(String.format("%s: %.2f%%<br>%s: %d%%<br>%s: %s",
            I18n.translateIn(locale, "label.current_usage"),
            usage.getUsage(),
            I18n.translateIn(locale, "label.threshold"),
            Preference.FILESTORE_USAGE_THRESHOLD.getInt(),
            I18n.translateIn(locale, "label.path"),
            usage.getPath()));
    }

    @Override
    protected final List getTargetUsers(Model target) {
        DirectoryUsage usage = (DirectoryUsage) target;

        // ユーザーの設定に関わらず_すべての_管理者に送信する
        List<User> admins = new ArrayList<>();
        for (User user : Users.getAllUsers()) {
            if (user.isAdmin())  admins.add(user);
        }
        return admins;
    }
}
