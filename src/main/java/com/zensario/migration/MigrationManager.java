package com.zensario.migration;

import com.zensario.app.controller.ColorController;
import com.zensario.app.controller.I18nController;
import com.zensario.app.controller.SignonController;
import com.zensario.base.controller.ControllerRegistry;
import com.zensario.base.controller.JavascriptController;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.sql.schema.DatabaseSchema;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.migration.controller.DatabaseMigrationController;
import com.zensario.util.AppUtils;
import com.zensario.work.WorkManager;
import com.zensario.work.controller.WorkController;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Logger;

/**
 * Holds one migration target per schema table across all registered modules, keyed by table name.
 * The TreeMap keeps the keys sorted, so work is submitted in name order.
 */
public class MigrationManager {

	/** The log. */
	private static final Logger logger = Logger.getLogger(MigrationManager.class.getName());

	/** Singleton instance. */
	public static final MigrationManager INSTANCE = new MigrationManager();

	private final Map<String, MigrationTarget> targets = new TreeMap<>();

	/**
	 * Runs once, when INSTANCE is created. If two modules share a table name, the later module's
	 * target replaces the earlier one.
	 */
	private MigrationManager() {
		AppRegistry.getAllApps().forEach(app -> {
			DatabaseSchema schema = app.loadSchema();
			schema.getTables().forEach(table -> {
				targets.put(table.getName(), new MigrationTarget(table));
			});
		});
	}

	/**
	 * Opens a direct JDBC connection from a JSON description. The url, username and password must
	 * be non-null or NullPointerException is thrown. For H2, the base directory is set as a system
	 * property before connecting. The H2 and MySQL drivers, which the war ships, are loaded by name.
	 */
	public static Connection openConnection(final JsonObject database) {
		try {
			String type = database.getString("type");
			String url = database.getString("url");
			String user = database.getString("username");
			String password = database.getString("password");
			if ("H2".equals(type)) {
				System.setProperty("h2.baseDir", Preference.DB_DIR.getString());
				Class.forName("org.h2.Driver");
			} else if ("MY_SQL".equals(type)) {
				// Under Tomcat, DriverManager does not find the drivers of WEB-INF/lib by itself.
				Class.forName("com.mysql.cj.jdbc.Driver");
			}
			return DriverManager.getConnection(Objects.requireNonNull(url), Objects.requireNonNull(user),
					Objects.requireNonNull(password));
		} catch (SQLException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Replaces all registered controllers with only those needed during migration. The JavaScript
	 * controller is added only when not headless.
	 */
	public static void startMigrationMode() {
		logger.info("Database Migration mode started");
		ControllerRegistry.reset();
		ControllerRegistry.register(DatabaseMigrationController.class);
		ControllerRegistry.register(I18nController.class);
		ControllerRegistry.register(ColorController.class);
		ControllerRegistry.register(SignonController.class);
		ControllerRegistry.register(WorkController.class);
		if (!AppUtils.isHeadless()) {
			ControllerRegistry.register(JavascriptController.class);
		}
	}

	/**
	 * Submits one work item per table. Submission is asynchronous, so this returns before any
	 * migration finishes, and only the submitting is synchronized.
	 */
	public final synchronized void runMigrations(final JsonObject _config) {
		targets.forEach((name, migration) -> {
			WorkManager.instance.submit(new MigrationWork(_config, targets.get(name)));
		});
	}

	public final JsonArray toJson() {
		return JsonConverter.toJsonArray(new ArrayList<>(targets.values()));
	}

}
