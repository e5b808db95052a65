/*
 * Provides admin-only endpoints for the software update flow. State is shared through JVM system
 * properties named after UpdateProblem constants and through the static releaseNoteUrl. check asks
 * the update server and records the release-note URL when an update is offered. load reports
 * readiness from the work-directory property and exposes that URL. download runs as background
 * work, upload copies a file into the update directory and applies it, and cancel cleans the work
 * directory and clears the URL.
 */
package com.zensario.app.controller;

import com.zensario.AppVersion;
import com.zensario.UpdateProblem;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.base.tool.update.DownloadSoftwareUpdateWork;
import com.zensario.base.tool.update.UpdateApplier;
import com.zensario.base.tool.update.UpdateExtractor;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;
import com.zensario.work.WorkManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class SoftwareUpdateController extends BaseController {

	private static final Logger logger = Logger.getLogger(SoftwareUpdateController.class.getName());

	/**
	 * Being static, the URL is shared by all requests. It is set only when an update is offered,
	 * stays null until then and is cleared by cancel.
	 */
	private static String releaseNoteUrl;

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		var appModel = new JsonObject();
		appModel.putString("version", AppVersion.getProductName());
		appModel.putString("serverId", AppRegistry.getAppKey());
		// Any value of the work-directory property counts as ready; releaseNoteUrl may still be
		// null if no check has found an update since start-up.
		if (System.getProperty(UpdateProblem.SOFTWARE_UPDATE_WORK_DIRECTORY.name()) == null) {
			appModel.putBoolean("ready", Boolean.FALSE);
		} else {
			appModel.putBoolean("ready", Boolean.TRUE);
			appModel.putString("releaseNoteUrl", releaseNoteUrl);
		}

		if (System.getProperty(UpdateProblem.UNSUPPORTED_MAJOR_UPDATE.name()) != null) {
			appModel.putBoolean("unsupportedMajorUpdate", Boolean.TRUE);
		}

		// The property's value is the required Java version, reported next to the running JVM's
		// specification version.
		if (System.getProperty(UpdateProblem.UNSUPPORTED_JAVA_UPDATE.name()) != null) {
			appModel.putBoolean("unsupportedJavaUpdate", Boolean.TRUE);
			appModel.putString("javaVersion", System.getProperty("java.specification.version"));
			appModel.putString("requiredJavaVersion", System.getProperty(UpdateProblem.UNSUPPORTED_JAVA_UPDATE.name()));
		}

		return new ViewResult("SoftwareUpdate", appModel);
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject check() {
		var httpRequest = new HttpRequest(Preference.UPDATE_SERVER_URL.getString() + "/check");
		return queryUpdateServer(httpRequest);
	}

	private JsonObject queryUpdateServer(HttpRequest httpRequest) {
		try {
			// The major_version parameter is one of two fixed values, chosen by
			// isVersion70Installed.
			if (AppUtils.isVersion70Installed()) {
				httpRequest.addFormParam("major_version", "2027");
			} else {
				httpRequest.addFormParam("major_version", "2025");
			}
			httpRequest.addFormParam("current_version", AppVersion.getProductName());
			httpRequest.addFormParam("server_id", AppRegistry.getAppKey());
			httpRequest.addFormParam("locale", currentUser().getLocale().toString());

			// A non-blank X-3R-Update header means an update is offered; its value is returned as
			// id, together with the X-3R-Version value.
			var id = httpRequest.getHeaderField("X-3R-Update");
			if (StringUtils.isNotBlank(id)) {
				var nextVersion = httpRequest.getHeaderField("X-3R-Version");
				releaseNoteUrl = "https://www.vendor.example/r/app_help/release_note/" + nextVersion;
				
				var response = new JsonObject("code", "updateAvailable");
				response.putString("id", id);
				response.putString("version", nextVersion);
				response.putString("releaseNoteUrl", releaseNoteUrl);
				return response;
			} else {
				// A server message, when present, replaces the translated default text.
				var message = httpRequest.getHeaderField("X-3R-Message");
				if (StringUtils.isBlank(message)) {
					message = I18n.translate("label.there_is_no_software_update");
				}
				return new JsonObject("code", "latestVersionInstalled", "message", message);
			}
		} catch (Exception e) {
			// Any failure, including network errors, is reported to the client as the code
			// "disconnected" rather than as an error.
			logger.log(Level.INFO, e.getMessage(), e);
			return new JsonObject("code", "disconnected");
		}
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject download(String id) {
		// The download runs as background work; the caller gets whatever WorkManager returns for
		// the submission.
		var work = new DownloadSoftwareUpdateWork(id, currentUser());
		return WorkManager.instance.submit(work);
	}

	@AccessControl2(roles = Role.ADMIN)
	public void upload(HttpServletRequest request) {
		try {
			var fileName = Upload.getFileName(request);
			var updateDir = Preference.UPDATE_DIR.getDirectory();
			var updateFile = new File(updateDir, fileName);
			// Both paths are canonical, so a name resolving outside the update directory, such as
			// "../a.zip", or to the directory itself, such as an empty name, is rejected.
			var basePath = new File(updateDir, "").getCanonicalFile().toPath();
			var targetPath = updateFile.getCanonicalFile().toPath();
			if (!targetPath.startsWith(basePath) || targetPath.equals(basePath)) {
				throw new IllegalArgumentException(fileName);
			}
			// An earlier upload with the same name is overwritten.
			Files.copy(request.getInputStream(), updateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

			var applier = new UpdateApplier();
			applier.apply(updateFile);
		} catch (Throwable e) {
			// Any Throwable, checked or not, is rethrown unchanged rather than wrapped.
			throw sneakyThrow(e);
		}
	}

	/**
	 * The cast to T is erased at runtime, so a checked exception passes through undeclared. The
	 * RuntimeException return type only lets callers write "throw sneakyThrow(e)"; the method
	 * never returns normally.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	@AccessControl2(roles = Role.ADMIN)
	public void cancel() {
		var workDir = System.getProperty(UpdateProblem.SOFTWARE_UPDATE_WORK_DIRECTORY.name());
		// Cleanup runs only when a work directory is recorded, but releaseNoteUrl is cleared
		// either way.
		if (StringUtils.isNotBlank(workDir)) {
			var extractor = new UpdateExtractor();
			extractor.setWorkDirectory(workDir);
			extractor.cleanup();
			logger.info("software_update_canceled_by_" + currentUser());
		}
		releaseNoteUrl = null;
	}
}
