/*
 * Serves search statistics: load returns the view, summary counts search visits per library or
 * book id for a user, and get counts search keywords for one book. Both methods read stored Visit
 * rows whose subject is "#q()" within the from/to range, then add counts from the VisitCache
 * singleton into the same map before building the JSON result.
 */
package com.zensario.analytics.controller;

import com.zensario.analytics.domain.Batcher;
import com.zensario.analytics.domain.Visit;
import com.zensario.analytics.domain.VisitCache;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.book.BookUtils;
import com.zensario.book.controller.BookAccessHandler;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.ModelQueries;
import com.zensario.util.MfDate;

import java.util.ArrayList;
import java.util.HashMap;

public class SearchStatisticsController extends BaseController {

	public ViewResult load() {
		return new ViewResult("SearchStatistics");
	}
	
	@AccessControl2(roles = Role.WRITER)
	public JsonArray summary(User user, JsonObject json) {
		var from = new MfDate(json.getString("from"));
		var to = new MfDate(json.getString("to"));
		// The lambda supplies the ids: every library id, then the ids of books listed for the
		// user; both forEachBatch passes below walk this same id list.
		var batcher = new Batcher<String>(list -> {
			ModelQueries.findAll(Library.class).forEach(library -> list.add(library.getId()));
			BookUtils.listBooksForUser(user).forEach(book -> list.add(book.getId()));
		});
		
		var countGroup = new HashMap<String, Integer>();
		
		// look up recent visits
		batcher.forEachBatch(list -> {
			ModelQueries.findAll(Visit.class, 
					filter -> {
						// Limits the query to the current batch of ids, so each batch is one
						// query.
						filter.addInValues("R_CATEGORY", list.toArray(new String[]{}));
						filter.addEqual("R_SUBJECT", "#q()");
						filter.addDateBetween("R_CREATE_TIME", from, to);
					})
			.forEach(visit -> {
				var category = visit.getCategory();
				
				// Counts one per visit, so three matching visits for id "b1" give 3.
				var current = countGroup.getOrDefault(category, 0);
				countGroup.put(category, current + 1);
			});
		});
		
		// look up caches
		batcher.forEachBatch(list -> list.forEach(category -> {
			// Adds the cache count to the stored count; every id in the batches gets an entry,
			// even one whose total is 0.
			var current = countGroup.getOrDefault(category, 0) + VisitCache.getInstance().countBetween(category, from, to);
			countGroup.put(category, current);
		}));
		
		// Entries come out in HashMap order, not sorted by id or count.
		return JsonConverter.buildArray(array -> {
			countGroup.forEach((id, count) -> array.addObject(o -> {
				o.putString("id", id);
				o.putInt("count", count);
			}));
		});
	}
	
	@AccessControl2(roles = Role.WRITER, handler = BookAccessHandler.class, accessTypes = {AccessControlType.BOOK_OWNER, AccessControlType.BOOK_COLLABORATOR, AccessControlType.BOOK_REVIEWER})
	public JsonArray get(Book book, JsonObject json) {
		var from = new MfDate(json.getString("from"));
		var to = new MfDate(json.getString("to"));
		
		var resultMap = new HashMap<String, JsonObject>();
		
		// look up recent logs
		ModelQueries.findAll(Visit.class, 
				filter -> {
					filter.addEqual("R_CATEGORY", book.getId());
					filter.addEqual("R_SUBJECT", "#q()");
					filter.addDateBetween("R_CREATE_TIME", from, to);
				})
				.forEach(visit -> {
					var keyword = visit.getQuery();
					
					// Entries are keyed by the query text; the first hit creates an entry at 0,
					// which the next line raises to 1.
					var entry = resultMap.get(keyword);
					if (entry == null) {
						entry = new JsonObject("search_keyword", keyword, "count", 0);
						resultMap.put(keyword, entry);
					}
					
					entry.putInt("count", entry.getInt("count") + 1);
				});
		
		// look up cache
		var counting = VisitCache.getInstance().categoryCountsBetween(book.getId(), from, to);
		counting.forEach((keyword, count) -> {
			var entry = resultMap.get(keyword);
			if (entry == null) {
				entry = new JsonObject("search_keyword", keyword, "count", 0);
				resultMap.put(keyword, entry);
			}
			
			entry.putInt("count", entry.getInt("count") + count);
		});
		
		// Array order follows the HashMap and is unspecified.
		return new JsonArray(new ArrayList<>(resultMap.values()));
	}
}
