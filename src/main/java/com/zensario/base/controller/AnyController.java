/*
 * Admin diagnostics over users, books and storage: an access report for a user against a book or
 * project, timing of the user's book listing, user data export and import, storage usage of the
 * data and backup directories, and a list of book elements whose text embeds inline images. ac and
 * acSession both build their report through buildAccess. ac first resolves the user from an id,
 * while acSession takes the user it is given.
 */
package com.zensario.base.controller;

import com.zensario.ErrorType;
import com.zensario.base.domain.DataBackup;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.Chapter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.AccessControlHelper;
import com.zensario.model.ModelQueries;
import com.zensario.project.Project;
import com.zensario.system.domain.DirectoryUsage;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.time.StopWatch;

public class AnyController extends BaseController {

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject ac(String userid, String target) {
		User user = null;
		// An unknown user id fails as an invalid parameter before the target is looked up.
		if ((user = Users.findByUserid(userid)) == null) throw ErrorType.INVALID_PARAMETER.newExceptionWithMessage("user not found");
		return AnyController.buildAccess(user, target);
	}

	public JsonObject acSession(User user, String target) {
		return AnyController.buildAccess(user, target);
	}

	/**
	 * The target id is tried as a book first, and only when no book matches is it tried as a
	 * project, so an id that matches both resolves to the book. The flags differ by target kind: a
	 * book reports owner, collaborator and reviewer, and a project reports leader and member.
	 */
	private static JsonObject buildAccess(User user, String target) {
		Book book = BookUtils.findBookById(target);
		Project project = null;
		if (book == null) project = ModelQueries.findById(Project.class, target);
		// Neither a book nor a project matched, so the request is rejected as an invalid
		// parameter.
		if (book == null && project == null) throw ErrorType.INVALID_PARAMETER.newExceptionWithMessage("target not found");
		JsonObject json = new JsonObject();
		json.putValue("user", user.toJson(JsonMode.API));
		if (book != null) {
			json.putBoolean("accessible", book.canAccess(user));
			json.putBoolean("isOwner", book.isOwner(user));
			json.putBoolean("isCollaborator", book.isCollaborator(user));
			json.putBoolean("isReviewer", book.isReviewer(user));
			json.putValue("book", book.toJson(JsonMode.FORM));
			json.putValue("accessControls", AccessControlHelper.accessSummary(book));
		} else {
			json.putBoolean("accessible", project.hasAccess(user));
			json.putBoolean("isLeader", project.isLeader(user));
			json.putBoolean("isMember", project.isMember(user));
			json.putValue("project", project.toJson(JsonMode.API));
			json.putValue("accessControls", AccessControlHelper.accessSummary(project));
		}
		return json;
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject m(User user) {
		JsonObject json = new JsonObject();
		// Whether the book cache is on is reported next to the timing, so the elapsed value can be
		// read against it.
		json.putBoolean("ENABLE_BOOK_CACHE", Preference.ENABLE_BOOK_CACHE.getBoolean());
		// The stopwatch covers only the book listing, not the JSON building. The elapsed time is
		// reported in milliseconds.
		StopWatch stopWatch = new StopWatch();
		stopWatch.start();
		json.putInt("books", BookUtils.listBooksForUser(user).size());
		stopWatch.stop();
		json.putLong("elapsed", stopWatch.getTime(TimeUnit.MILLISECONDS));
		return json;
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject all(User user) {
		return new DataBackup().exportUserData(user);
	}

	@AccessControl2(roles = Role.ADMIN)
	public void loadAll() {
		new DataBackup().importData();
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject space() {
		DirectoryUsage dbDirUsage = new DirectoryUsage(Preference.DB_DIR.getDirectory());
		DirectoryUsage bkDirUsage = new DirectoryUsage(Preference.BACKUP_DIR.getDirectory());
		JsonObject json = new JsonObject();
		json.putString("db_dir_store", dbDirUsage.getPath());
		json.putFloat("db_store_usage", dbDirUsage.getUsage());
		json.putString("backup_dir_store", bkDirUsage.getPath());
		json.putFloat("backup_store_usage", bkDirUsage.getUsage());
		Locale locale = currentUser().getLocale();
		// %.2f formats the float usage, %d formats the integer threshold and %% prints a literal
		// percent sign. For example, usage 42.5 and threshold 90 give "...: 42.50%<br>...:
		// 90%<br>...: path". Only the data directory appears in this message; the backup directory
		// is reported only in the separate fields.
		String message = String.format("%s: %.2f%%<br>%s: %d%%<br>%s: %s",
				I18n.translateIn(locale, "label.current_usage"), dbDirUsage.getUsage(),
				I18n.translateIn(locale, "label.threshold"), Preference.FILESTORE_USAGE_THRESHOLD.getInt(),
				I18n.translateIn(locale, "label.path"), dbDirUsage.getPath()
		);
		json.putString("message", message);
		return json;
	}

	@AccessControl2(roles = Role.ADMIN)
	public void inlineImage(User user, Book book) {
		// Even with the admin role, a user who cannot access the book gets a 401 error.
		if (!book.canAccess(user)) throw ErrorType.ERROR_401.newException();
		XmlWriter xw = new XmlWriter();
		for (Chapter chapter : book.getChapters()) {
			for (ChapterElement element : chapter.getElements()) {
				// Object elements are skipped. For image elements the caption setting is checked,
				// and for all other elements their content is checked.
				if (element.isObject()) continue;
				String content = null;
				if (element.isImage()) {
					content = element.getConfigString("caption", null);
				} else {
					content = element.getContent();
				}
				if (content == null) continue;
				// Each match adds a link to the element's edit page, with the element id as its
				// text and a line break after it. The closing tag is written through openTag with
				// "/a".
				if (content.contains("<img src=\"")) {
					xw.openTag("a", "href", "/r/editor/edit/" + chapter.getId() + "/" + element.getId()).appendText(element.getId()).openTag("/a");
					xw.openTag("br");
				}
			}
		}
		// All links found are written as one text response, which is empty when no element
		// matched.
		writeText(xw);
	}

}
