/*
 * Builds a single INSERT into a linked model's revision table, which runs through the Updater
 * base. The columns come from SchemaHelper.columnNames for that table. Each recognised column gets
 * one parameter: a random hex R_ID, the build-time timestamp, the revision text, the group, the
 * revision type's string form, or the current user id. The text, the group and the user id are
 * passed through SchemaHelper.resolveValue first.
 */
package com.zensario.model.executor;

import com.zensario.model.LinkedModel;
import com.zensario.model.RevisionType;
import com.zensario.model.SchemaHelper;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.Set;

public final class LinkRevisionInserter extends Updater {
    private final Class<? extends LinkedModel> modelClass;
    private final String linkRevision;
    private final RevisionType revisionType;
    private final String group;

    public LinkRevisionInserter(Class<? extends LinkedModel> modelClass, String linkRevision, String group, RevisionType revisionType) {
        this.modelClass = modelClass;
        this.linkRevision = linkRevision;
        this.revisionType = revisionType;
        this.group = group;
    }

    @Override
    protected final StatementBuilder buildStatement() {
        StatementBuilder statementBuilder = new StatementBuilder();
        // Taken once, so the row carries a single timestamp fixed when the statement is built
        // rather than when it runs.
        Timestamp currentTimestamp = AppUtils.currentTimestamp();
        String self = AppUtils.columnNamer.getRRefName(modelClass);
        statementBuilder.append("INSERT INTO").append(self);
        Set<String> columnNameSet = SchemaHelper.columnNames(self);
        // Each column name and its parameter are appended in the same iteration, so parameter
        // order matches column order whatever order the set yields.
        for (String c : columnNameSet) {
            statementBuilder.appendAlternative("(", ",");
            statementBuilder.append(c);
            if (c.equals("R_ID")) {
                statementBuilder.addParam(AppUtils.generateRandomHex());
            } else if (c.equals("R_CREATE_TIME")) {
                statementBuilder.addParam(currentTimestamp);
            } else if (c.equals("R_LINK_REVISION")) {
                statementBuilder.addParam(SchemaHelper.resolveValue(self, c, linkRevision));
            } else if (c.equals("R_REVISION_TYPE")) {
                statementBuilder.addParam(revisionType.toString());
            } else if (c.equals("R_GROUP")) {
                statementBuilder.addParam(SchemaHelper.resolveValue(self, c, group));
            } else if (c.equals("R_CREATOR")) {
                statementBuilder.addParam(SchemaHelper.resolveValue(self, c, AppUtils.getCurrentUserId()));
            }
        }
        statementBuilder.append(")");
        // Emits one placeholder per column in the set, so the VALUES list is as long as the column
        // list.
        for (int i = 0; i < columnNameSet.size(); ++i) {
            statementBuilder.appendAlternative("VALUES(?", ", ?");
        }
        statementBuilder.append(")");
        return statementBuilder;
    }

}
