/*
 * Admin-only endpoints for the file system page. They render the view, return yearly, monthly and
 * daily statistics from FileOps, and list or delete entries in the book content store and the
 * search content index. Each method hands its arguments unchanged to the helper that does the
 * work.
 */
package com.zensario.app.controller;

import com.zensario.app.domain.BookContentStore;
import com.zensario.app.domain.SearchContentIndex;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.util.FileOps;

public class FileSystemController extends BaseController {

	@AccessControl2(roles = Role.ADMIN)
	public ViewResult load() {
		return new ViewResult("FileSystem");
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject year(String year) {
		// year arrives as a string and month and day as ints. They are forwarded as given, without
		// range checks here.
		return FileOps.buildYearlyStats(year);
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject month(String year, int month) {
		return FileOps.buildMonthlyStats(year, month);
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonObject day(String year, int month, int day) {
		return FileOps.buildDailyStats(year, month, day);
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray search() {
		return BookContentStore.getInstance().listContents();
	}

	@AccessControl2(roles = Role.ADMIN)
	public JsonArray ngram() {
		return SearchContentIndex.getInstance().listSearchContents();
	}

	@AccessControl2(roles = Role.ADMIN)
	public void removeNgram(JsonObject object) {
		// The whole request object is passed through; the index decides which entry it identifies.
		SearchContentIndex.getInstance().removeSearchContent(object);
	}

	@AccessControl2(roles = Role.ADMIN)
	public void remove(JsonObject object) {
		BookContentStore.getInstance().deleteContent(object);
	}
}
