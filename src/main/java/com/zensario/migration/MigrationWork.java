package com.zensario.migration;

import com.zensario.json.JsonObject;
import com.zensario.work.Work;

import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>Migrates the data of one table to the target database. Rows are inserted in batches of 200
 * records.
 *
 */
public class MigrationWork extends Work {

	private static Logger logger = Logger.getLogger(MigrationWork.class.getName());

	private final JsonObject params;
	private final MigrationTarget target;

	MigrationWork(JsonObject params, MigrationTarget target) {
		this.params = params;
		this.target = target;
	}

	@Override
	protected final void doWork() {
		// Each work opens its own target connection and closes it after the copy. Errors are
		// logged and fail the work; a failed copy also marks the target FAILED, while a target
		// whose connection never opened stays WAITING for the next migrate.
		try (Connection targetConnection = MigrationManager.openConnection(params)) {
			target.migrate(targetConnection);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, String.format("Migration of table(%s) failed", target.schema.getName()), e);
			fail(e);
		}
	}
}
