/*
 * Saves every user again, failing the work with ILLEGAL_CONFIG when encryption is not enabled.
 * Runs inside a request context, and migratedCount and userIds track progress for getProgress and
 * decorateJson.
 */
package com.zensario.migration;

import com.zensario.ErrorType;
import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.tool.security.EncryptionKeys;
import com.zensario.base.tool.security.EncryptionSettings;
import com.zensario.json.JsonObject;
import com.zensario.model.ModelQueries;
import com.zensario.work.Work;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * <p>Work task for user encryption activation: saves every user again
 */
public class UserEncryptionWork extends Work {

	private static final Logger logger = Logger.getLogger(UserEncryptionWork.class.getName());

	private int migratedCount;
	private int totalUsers;
	private final Set<String> userIds = new HashSet<>();

	@Override
	protected final void doWork() {
		RequestContext.runInContext(() -> {
			try {
				if (!EncryptionSettings.isEnabled()) {
					throw ErrorType.ILLEGAL_CONFIG.newExceptionWithMessage("User encryption is not enabled");
				}

				// The active key is used here only in the start and completion log lines.
				final String activeKey = EncryptionKeys.getActiveKey();
				final List<User> users = ModelQueries.findAll(User.class);
				totalUsers = users.size();

				logger.info(String.format("user_encryption_migration_started: %d users, active_key=%s",
						totalUsers, activeKey));

				for (User user : users) {
					// Counters advance only after a save returns; a failing save stops the loop
					// and fails the work, leaving earlier users already saved.
					user.save();
					userIds.add(user.getId());
					migratedCount++;
				}

				logger.info(String.format("user_encryption_migration_completed: %d users, active_key=%s",
						totalUsers, activeKey));
			}
			catch (Exception e) {
				fail(e);
			}
		});
	}

	@Override
	public final JsonObject decorateJson(JsonObject json) {
		if (!isCompleted()) {
			json.putArray("values", values ->
					new HashSet<>(userIds).forEach(values::addString));
		}
		return json;
	}

	@Override
	protected final int getProgress() {
		if (0 == totalUsers) {
			return 0;
		}
		// Integer percentage capped at 95, so 7 of 8 users gives 87 and 8 of 8 gives 95.
		return Math.min(95, 100 * migratedCount / totalUsers);
	}
}
