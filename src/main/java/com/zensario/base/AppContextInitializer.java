/*
 * Runs the application's startup sequence once a servlet context is available. setup registers the
 * session listener, starts the base loader if required, then starts each collected module, and
 * then runs the software update work file. After that it applies an optional password reset from
 * the context parameters and loads the i18n models. restore reloads schemas for the base loader
 * and then for each module, without starting them.
 */
package com.zensario.base;

import com.zensario.base.domain.Password;
import com.zensario.base.domain.User;
import com.zensario.base.domain.UserSessionListener;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.update.SoftwareUpdater;
import com.zensario.util.AppUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;

/**
 * Application's real startup time
 */
public class AppContextInitializer {
	/**
	 * Used for every outcome in this class. A module that fails to start or restore is only logged
	 * here and does not stop the remaining steps.
	 */
	private final static Logger logger = Logger.getLogger(AppContextInitializer.class.getName());
	
	public final void setup(ServletContext sce) {
		try {
			// Adding a listener after the context has been initialized throws
			// IllegalStateException, so that case is logged as a warning and setup goes on without
			// it.
			sce.addListener(UserSessionListener.class);
		} catch (IllegalStateException e) {
			logger.log(Level.WARNING, e.getMessage(), e);
		}

		ModuleCollection modules = new ModuleCollection();
		//if application needs base to run, load base module. 
		if(modules.isBaseRequired()) {
			new BaseApplicationLoader().start();
		}
				
		// Each module gets its own try block, so one module throwing, even an Error, is logged as
		// SEVERE and the next module still starts.
		for (ApplicationModule module: modules.modules) {
			try {
				module.start();
			} catch (Throwable thw) {
				logger.log(Level.SEVERE, "application_load_failed", thw);
			}
		}
		logger.info("Application setup completed");

		new SoftwareUpdater();
		SoftwareUpdater.runWorkFile();

		// change user password for 'change_password' context param
		String changePasswordParam = sce.getInitParameter("change_password");
		if (StringUtils.isNotBlank(changePasswordParam)) {
			// The parameter has the form userid/newPassword and is split at the first slash, so
			// "admin/a/b" gives user "admin" with password "a/b". A value with no slash, or an
			// unknown user, is silently ignored.
			int idx = changePasswordParam.indexOf("/");
			if (idx != -1) {
				String userid = changePasswordParam.substring(0, idx);
				String newPassword = changePasswordParam.substring(idx+1);
				User user = Users.findByUserid(userid);
				if (user != null) {
					// When the user is locked the role is reset to 0 and saved before the
					// password is set.
					if (user.isLocked()) {
						user.setRole(0);
						user.save();
					}
					Password password = new Password();
					password.updatePassword(user, newPassword);
					user.setPassword(password);
					logger.warning("Change Password("+userid+")");
				}
			}
		}
		
		// Models load only when the deployment is Tomcat and the application reports itself
		// installed.
		if(AppUtils.isTomcatDeployment() && AppUtils.isInstalled()) {
			I18n.loadModels();
		}
		
		logger.info("Application startup completed");
	}

	public static void restore(){
		// base module restore.
		new BaseApplicationLoader().restore();

		//other module restore
		ModuleCollection modules = new ModuleCollection();
		// The base loader's restore runs first; after that each module is restored, and failures
		// are logged without stopping the loop.
		for (ApplicationModule module: modules.modules) {
			try {
				module.restore();
			} catch (Throwable thw) {
				logger.log(Level.SEVERE, "Application setup for for restore failed", thw);
			}
		}
		logger.info("Application setup for restore completed");
	}
}
