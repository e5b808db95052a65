/*
 * Holds one user's notification and mail flags for each event type as a JSON object kept in the
 * NOTIFICATION_SETTING user preference. The object starts empty, load replaces it with the stored
 * JSON, the two query methods read it, setEnabled edits it in memory, and save writes the rendered
 * JSON back.
 */
package com.zensario.system.domain;

import com.zensario.base.domain.User;
import com.zensario.base.domain.UserPreference;
import com.zensario.base.tool.event.EventType;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;

import org.apache.commons.lang3.StringUtils;

/**
 * ユーザーの通知設定が格納されているユーザープリファレンスにアクセスするアダプター
 * @see UserPreference
 */
public final class NotificationSettings {
    private final User user;
    private JsonObject settings;

    public NotificationSettings(User user) {
        settings = new JsonObject();
        this.user = user;
    }

    public final NotificationSettings load() {
        UserPreference entity = new UserPreference("NOTIFICATION_SETTING");
        String value = entity.getValue(user);
        if (StringUtils.isNotBlank(value)) {
            // Only a non-blank value is parsed, so a missing preference keeps the empty object;
            // stored JSON that is not an object fails this cast.
            settings = (JsonObject) new JsonParser(value).parseValue();
        }
        return this;
    }

    /**
     * 指定されたイベントタイプのobserve要否を返す
     * @param type 調べたいイベントタイプ
     * @return 指定されたイベントタイプをobserveする場合はtrue、しない場合はfalse
     */
    public final boolean isNotificationEnabled(EventType type) {
        String key = type.toString();
        // Enabled by default: the result is false only when the type has an entry whose
        // notification flag is not reported true, so {"X":{"notification":false}} gives false for
        // X, while an absent key gives true.
        return !(settings.hasKey(key) && !settings.getObject(key).isTrue("notification"));
    }

    /**
     * 指定されたイベントタイプのメール送信要否を返す
     * @param type 調べたいイベントタイプ
     * @return 指定されたイベントタイプでメール送信をする場合はtrue、しない場合はfalse
     */
    public final boolean isMailEnabled(EventType type) {
        String key = type.toString();
        return !(settings.hasKey(key) && !settings.getObject(key).isTrue("mail"));
    }

    /**
     * 指定されたイベントタイプのobserve要否とメール送信要否をセットする
     * @param type 扱うイベントタイプ
     * @param observed trueでobserved、falseでunobserved
     * @param mailed trueでメール送信する、falseで送信しない
     */
    public final void setEnabled(EventType type, boolean observed, boolean mailed) {
        settings.putObject(type.toString(), o -> {
            o.putBoolean("notification", observed);
            o.putBoolean("mail", mailed);
        });
    }

    /**
     * セットしたインスタンス変数内容をユーザープリファレンスに保存する
     */
    public final void save() {
        UserPreference entity = new UserPreference("NOTIFICATION_SETTING");
        entity.setValue(settings.render());
    }
}
