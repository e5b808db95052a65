/*
 * Holds one named preference and persists it as a PreferenceInfo row keyed by name and type, and
 * for USER preferences also by the creator's user id. The row is looked up lazily on first need
 * and cached in the info field, and later reads and saves reuse it. A locally held value wins over
 * the stored one. setValue writes straight through via save, which either relies on the request's
 * running transaction or opens one of its own.
 */
package com.zensario.base.domain;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.sql.SqlTransaction;
import com.zensario.base.tool.sql.TransactionStatus;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.util.List;

public final class UserPreference {

    private final String name;
    /**
     * Null means no local value, which makes getValue read from the stored row instead.
     */
    private String value;
    private final PreferenceType type;
    /**
     * Cached row from loadInfo. Once set it is never reloaded, even when getValue later receives a
     * different user.
     */
    private PreferenceInfo info;

    public UserPreference(final UserPreferenceType type) {
        this(type.toString());
    }

    public UserPreference(final String name) {
        this(name, (String) null);
    }

    /**
     * Preferences created by name alone default to the USER type, so they are scoped per creator.
     */
    private UserPreference(final String name, final String value) {
        this(name, value, PreferenceType.USER);
    }

    public UserPreference(final UserPreferenceType type, final String value) {
        this(type.toString(), value);
    }

    public UserPreference(final String name, final PreferenceType type) {
        this(name, null, type);
    }

    private UserPreference(final String name, final String value, final PreferenceType type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    public final String getValue() {
        return getValue(null);
    }

    public final String getValue(final User user) {
        if (this.value == null) {
            // The user argument only matters on the first lookup. With null, a USER preference
            // falls back to the request's required current user.
            return this.loadInfo(user).get();
        } else {
            return this.value;
        }
    }

    public final JsonObject toJsonObject() {
        final String str = this.getValue();
        // A missing value yields an empty object instead of parsing null.
        if (str == null) {
            return new JsonObject();
        }
        return new JsonParser(str).parseObject();
    }

    public final void setValue(final String value) {
        this.value = value;
        this.save();
    }

    public final void save() {
        final SqlTransaction transaction = RequestContext.getTransaction();
        final PreferenceInfo info = this.loadInfo(null);

        // Inside a running transaction (or without one) the caller manages commit/rollback
        if (transaction == null || transaction.getStatus() == TransactionStatus.TRANSACTION) {
            this.saveInfo(info);
            return;
        }

        // Outside a running transaction, the write is skipped when the row already exists and
        // holds the same value. Example: a persistent row with "a" and value "a" writes nothing;
        // value "b" runs begin, update, commit, end.
        if (!info.isPersistent() || !info.get().equals(this.value)) {
            try {
                transaction.begin();
                this.saveInfo(info);
                transaction.commit();
            } catch (final Exception e) {
                // Any exception is rolled back and rethrown wrapped, and the finally block ends
                // the transaction on both paths.
                transaction.rollback();
                throw new RuntimeException(e);
            } finally {
                transaction.end();
            }
        }
    }

    private void saveInfo(final PreferenceInfo info) {
        // An existing row is updated in place. Otherwise a new row is inserted and replaces the
        // cached placeholder, so the next save takes the update branch.
        if (info.isPersistent()) {
            info.setValue(this.value);
            info.save();
        } else {
            final PreferenceInfo info2 = new PreferenceInfo(this.name, this.value);
            info2.setType(this.type);
            info2.insert();
            this.info = info2;
        }
    }

    private PreferenceInfo loadInfo(final User requestUser) {
        if (this.info == null) {
            final Condition condition = new Condition();
            condition.addEqual("R_NAME", this.name);
            condition.addEqual("R_TYPE", this.type);

            // Only USER preferences are filtered by creator. Other types match on name and type
            // alone, so every user sees the same row.
            if (this.type == PreferenceType.USER) {
                final User user = requestUser != null ? requestUser : RequestContext.requireUser();
                condition.addEqual("R_CREATOR", user.getUserid());
            }

            final List<PreferenceInfo> list = ModelQueries.findAll(PreferenceInfo.class, condition);
            // When several rows match, the first returned is used. When none match, an unsaved
            // PreferenceInfo is cached until saveInfo inserts one.
            this.info = list.isEmpty() ? new PreferenceInfo(this.name, this.value) : list.get(0);
        }
        return this.info;
    }

    public final boolean isSaved() {
        // Reports the cached row's persistence flag, the same flag saveInfo uses to choose between
        // update and insert.
        return this.loadInfo(null).isPersistent();
    }

    public final void delete() {
        this.loadInfo(null).delete();
    }
}
