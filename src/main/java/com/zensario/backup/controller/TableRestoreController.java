/*
 * Lists recorded table backups and restores one table by sending its backed-up rows to the restore
 * action of the backup API. restore first collapses rows that share an ID across backup files down
 * to the newest version. For chapter element tables it then keeps only rows that belong to
 * chapters whose book's split key matches the table's index. It uses the backups of R_BOOK,
 * R_PUBLISHING, R_CHAPTER and the chapter relation table as lookups.
 */
package com.zensario.backup.controller;

import com.zensario.ErrorType;
import com.zensario.api.domain.ActionType;
import com.zensario.backup.Backup;
import com.zensario.backup.BackupApi;
import com.zensario.backup.BackupHelper;
import com.zensario.backup.BackupType;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Preference;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.ChapterTables;
import com.zensario.model.ModelQueries;
import com.zensario.model.OrderBy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TableRestoreController extends BaseController {

	public JsonArray getTables() {

		if (!Preference.RESTORE_API.configured()) {
			throw ErrorType.ERROR_400.newExceptionWithMessage(I18n.translate("label.require_restore_api"));
		}

		return JsonConverter.buildArray(array -> {
			// Reads the TABLE backup records from the local model, sorted ascending by R_NAME.
			List<Backup> backups = ModelQueries.findAll(Backup.class, c -> c.addEqual("R_TYPE", BackupType.TABLE), OrderBy.asc("R_NAME"));
			for (Backup r : backups) {
				array.addValue(r.toJson(JsonMode.SIMPLE));
			}
		});

	}

	public JsonObject restore(String tableName) {

		// keep only the most recently changed version of each row
		Map<String, JsonObject> values = new HashMap<>();
		for (JsonObject value : BackupHelper.readValues(tableName)) {
			String id = value.getString("R_ID");
			if (values.containsKey(id)) {
				JsonObject current = values.get(id);
				// A row whose R_UPDATE_TIME is 0 is dated by R_CREATE_TIME. For example, a row
				// updated at 500 replaces one created at 300 with no update, while equal times
				// keep the row read first.
				long currentTime = current.getLong("R_UPDATE_TIME");
				if (currentTime == 0) {
					currentTime = current.getLong("R_CREATE_TIME");
				}
				long newTime = value.getLong("R_UPDATE_TIME");
				if (newTime == 0) {
					newTime = value.getLong("R_CREATE_TIME");
				}
				if (newTime > currentTime) {
					values.put(id, value);
				}
			} else {
				values.put(id, value);
			}
		}

		List<JsonObject> finalValues = new ArrayList<>(values.values());

		if (tableName.startsWith("R_CHAPTER_ELEMENT")) {
			int chapterIndex = BackupHelper.parseIndex(tableName);

			// map books and publishings to the split key of their book
			Map<String, Integer> bookTypes = new HashMap<>();
			for (JsonObject book : BackupHelper.readValues("R_BOOK")) {
				bookTypes.put(book.getString("R_ID"), book.getInt("R_SPLIT_KEY"));
			}
			for (JsonObject publishing : BackupHelper.readValues("R_PUBLISHING")) {
				String bookID = publishing.getString("R_BOOK_ID");
				if (bookID != null && bookTypes.containsKey(bookID)) {
					// A publishing inherits its book's split key, so chapters that point at a
					// publishing ID are matched as well.
					bookTypes.put(publishing.getString("R_ID"), bookTypes.get(bookID));
				}
			}
			Set<String> chapterIDs = new HashSet<>();
			for (JsonObject chapter : BackupHelper.readValues("R_CHAPTER")) {
				String bookID = chapter.getString("R_BOOK_ID");
				if (bookTypes.containsKey(bookID) && bookTypes.get(bookID) == chapterIndex) {
					chapterIDs.add(chapter.getString("R_ID"));
				}
			}
			// _L_R is tested before _R because it also ends in _R. It is filtered by R_GROUP,
			// other _R tables by R_CHAPTER_ID, and element tables by the element IDs linked in the
			// matching _R relation backup.
			if (tableName.endsWith("_L_R")) {
				finalValues = finalValues.stream().filter(r -> chapterIDs.contains(r.getString("R_GROUP"))).collect(Collectors.toList());
			} else {
				if (tableName.endsWith("_R")) {
					finalValues = finalValues.stream().filter(r -> chapterIDs.contains(r.getString("R_CHAPTER_ID"))).collect(Collectors.toList());
				} else {
					java.util.Set<String> chapterElementIDs = new HashSet<>();
					for (JsonObject r : BackupHelper.readValues(ChapterTables.tableNameForIndex(chapterIndex) + "_R")) {
						if (chapterIDs.contains(r.getString("R_CHAPTER_ID"))) {
							chapterElementIDs.add(r.getString("R_CHAPTER_ELEMENT_ID"));
						}
					}
					finalValues = finalValues.stream().filter(r -> chapterElementIDs.contains(r.getString("R_ID"))).collect(Collectors.toList());
				}

			}
		}

		// Copied into an effectively final local so that the lambda below can read it.
		List<JsonObject> restoreValues = finalValues;
		var api = new BackupApi();
		return api.request(ActionType.RESTORE_TABLE, JsonConverter.buildObject(o -> {
			o.putString("tableName", tableName);
			o.putArray("values", r -> {
				restoreValues.forEach(r::addValue);
			});

		}));

	}


}
