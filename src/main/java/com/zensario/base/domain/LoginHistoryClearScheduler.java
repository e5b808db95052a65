/*
 * Scheduled task that deletes login records older than the configured retention period in days.
 * When cluster broadcasting is enabled, it also deletes JsonOption rows keyed "user" that are
 * older than one day.
 */
package com.zensario.base.domain;

import com.zensario.base.tool.login.Login;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.json.JsonOption;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class LoginHistoryClearScheduler extends SafeTask
{
	private final static Logger logger = Logger.getLogger(LoginHistoryClearScheduler.class.getName());

	@Override
	protected final void execute() {
		if (Preference.LOGIN_HISTORY_RETENTION_PERIOD.configured()) {
			int days = Preference.LOGIN_HISTORY_RETENTION_PERIOD.getInt();

			logger.info("LoginHistory clear is started(Retention Period=" + days + ")");
			// A retention of zero or less logs start and end but deletes nothing.
			if (days > 0)
				ModelQueries.deleteOlderThan(Login.class, "CREATE_TIME",TimeUnit.DAYS.toMillis(days));

			logger.info("LoginHistory clear is ended");
		}

		if (ClusterBroadcaster.INSTANCE.enabled) {
			logger.info("Stale logined sessions clear is started");
			Condition cond = new Condition();
			cond.addEqual("R_KEY", "user");
			// 24*60*60*1000 is 86,400,000 ms, which is one day.
			ModelQueries.deleteOlderThan(JsonOption.class, "CREATE_TIME", 24*60*60*1000L, cond);
			logger.info("Stale logined sessions clear is ended");
		}
	}
}
