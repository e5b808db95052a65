/*
 * Admin-only endpoints that drive a pending database migration, and every one first checks
 * AppUtils.isMigrationPending and throws ILLEGAL_STATE when it is false. load renders the page and
 * passes the current database type and the choosable target types. testConnection and loadSchema
 * each open their own connection from the request JSON, one to probe it and one to run every app's
 * schema updates on it. migrate hands the JSON to MigrationManager.INSTANCE, and getTables and
 * getRate both report that same shared instance's toJson snapshot.
 */
package com.zensario.migration.controller;

import com.zensario.ErrorType;
import com.zensario.ModuleType;
import com.zensario.base.RequestContext;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.sql.ConnectionPool;
import com.zensario.base.tool.sql.DatabaseType;
import com.zensario.base.web.WebUtils;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.migration.MigrationManager;
import com.zensario.migration.SchemaUpdater;
import com.zensario.util.AppUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import lombok.SneakyThrows;

public class DatabaseMigrationController extends BaseController {

    /**
     * The script options carry "type", the running database's type, and "types", one entry per
     * DatabaseType with the same enum as both name and value.
     */
    @AccessControl2(roles = Role.ADMIN)
    public void load() {
        // The guard makes the page, and each endpoint below, unusable once no migration is
        // pending.
        if (!AppUtils.isMigrationPending()) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }

        Page page = new Page(I18n.translate("label.database_migration"), RequestContext.requireUser().getLocale());
        page.addWebStyles(Web.WEB, Web.DM);
        page.applyModule(ModuleType.DM);
        page.addWebScripts(Web.WEB, Web.DM);

        JsonObject options = ModuleType.DM.createOption();
        options.putEnum("type", ConnectionPool.getDatabaseType());
        JsonArray typesJson = new JsonArray();
        for (DatabaseType type : DatabaseType.values()) {
            // DERBY is left out so it cannot be picked as a target; testConnection also reports a
            // Derby connection as unsupported.
            if (type == DatabaseType.DERBY) { continue; }
            typesJson.addObject(o -> {
                o.putEnum("name", type);
                o.putEnum("value", type);
            });
        }
        options.putValue("types", typesJson);
        // The options object is formatted into the init call through %s.
        page.addFormattedScript("Applications.init(() => new DatabaseMigrationController(), %s);", options);

        WebUtils.writePage(response, page);
    }

    @SuppressWarnings("DataFlowIssue")
    @AccessControl2(roles = Role.ADMIN)
    public JsonObject testConnection(JsonObject json) {
        if (!AppUtils.isMigrationPending()) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }

        // Try-with-resources closes the probe connection on every path, including the early
        // returns.
        try (Connection connection = MigrationManager.openConnection(json)) {
            DatabaseMetaData metaData = connection.getMetaData();
            String name = metaData.getDatabaseProductName();
            if (name == null || ConnectionPool.detectDatabaseType(connection) == DatabaseType.DERBY) {
                return JsonConverter.buildObject(o -> {
                    o.putString("name", name);
                    o.putBoolean("errorHappened", true);
                    o.putString("message", I18n.translate("label.database_migration_unsupported"));
                });
            } else {
                return JsonConverter.buildObject(o -> {
                    o.putString("name", name);
                    try {
                        o.putInt("majorVersion", metaData.getDatabaseMajorVersion());
                        o.putInt("minorVersion", metaData.getDatabaseMinorVersion());
                    } catch (SQLException t) {
                        // The version getters throw the checked SQLException, which the lambda
                        // cannot declare, so it is wrapped.
                        throw new RuntimeException(t);
                    }
                });
            }
        } catch (Exception t) {
            return JsonConverter.buildObject(o -> {
                o.putBoolean("errorHappened", true);
                o.putString("message", t.toString());
            });
        }
    }

    @AccessControl2(roles = Role.ADMIN)
    public void getTables() {
        if (!AppUtils.isMigrationPending()) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }

        JsonArray json = MigrationManager.INSTANCE.toJson();
        writeJson(json);
    }

    @SneakyThrows
    @AccessControl2(roles = Role.ADMIN)
    public JsonObject loadSchema(JsonObject json) {
        if (!AppUtils.isMigrationPending()) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }

        try (Connection connection = MigrationManager.openConnection(json)) {
            AppRegistry.getAllApps().forEach(app -> {
                SchemaUpdater updater = new SchemaUpdater();
                updater.applySchemaUpdates(app, connection);
            });
            return new JsonObject("loaded", true);
        }
    }

    @AccessControl2(roles = Role.ADMIN)
    public void migrate(JsonObject json) {
        if (!AppUtils.isMigrationPending()) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }
        // The request JSON is passed on unchanged; this method returns nothing itself.
        MigrationManager.INSTANCE.runMigrations(json);
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonArray getRate() {
        if (!AppUtils.isMigrationPending()) {
            throw ErrorType.ILLEGAL_STATE.newException();
        }
        return MigrationManager.INSTANCE.toJson();
    }
}
