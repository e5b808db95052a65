/*
 * Builds a time-ordered JSON list of user actions on chapters for admins. It reads three record
 * sources in one time range. Visits give view actions. Element revisions of type UPDATE and
 * chapter link revisions other than RESTORE give edit actions. Each record is kept only if its
 * chapter exists and belongs to a book. Chapters are looked up through a cache on the controller
 * instance and shared by all three loops. The records are then sorted by time and written as
 * "action_list".
 */
package com.zensario.api.controller;

import com.zensario.analytics.domain.Visit;
import com.zensario.api.domain.BookActionRecord;
import com.zensario.api.domain.BookActionType;
import com.zensario.api.domain.ChapterLinkRevision;
import com.zensario.api.domain.ElementRevision;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.book.domain.Chapter;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.model.RevisionType;
import com.zensario.util.AppUtils;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Strings;

public class BookApiController extends BaseController {
	
	/**
	 * Maps chapter ids to looked-up chapters for this controller instance. Entries that are null
	 * or have no book are looked up again on each use.
	 */
	private final Map<String, Chapter> chapterCache;

	public BookApiController() {
		chapterCache = new HashMap<>();
	}

	/**
     * Writes the list of the users' view and edit actions in the requested time range.
     */
	@AccessControl2(roles={Role.ADMIN})
	public void getActionList() {
    	final List<BookActionRecord> actions = new ArrayList<>();
    	
        // Both bounds are epoch milliseconds. A missing or non-numeric value makes parseLong throw
        // NumberFormatException, so the range defaults to today's start through tomorrow's start.
        Timestamp startTime;
        try {
            startTime = new Timestamp(Long.parseLong(stringParameter("start_time")));
        } catch (NumberFormatException e) {
            startTime = AppUtils.getTodayStart();
        }
        Timestamp endTime;
        try {
            endTime = new Timestamp(Long.parseLong(stringParameter("end_time")));
        } catch (NumberFormatException e) {
            endTime = AppUtils.getTomorrowStart();
        }
        
        //1. add1: view
        {
        	Condition cond = new Condition();
        	// The range is start_time <= CREATE_TIME <= end_time.
        	cond.addGreaterOrEqual("CREATE_TIME", startTime);
            cond.addLessOrEqual("CREATE_TIME", endTime);
            // Only visits with a creator count. A subject containing "#" is skipped, and any other
            // subject is used as a chapter id.
            cond.addIsNotNull("CREATOR");
            for (Visit visit: ModelQueries.findAll(Visit.class, cond)) {
                final String subject = visit.getSubject();
                if (!Strings.CS.contains(subject, "#")) {
                	final Chapter chapter = findChapter(subject);
                	if (!isMissingChapter(chapter)) {
	                	final BookActionRecord action = new BookActionRecord(
                				visit.getCreator(), BookActionType.VIEW, visit.getCreateTime());
                		action.setDisplayName(chapter);
                		actions.add(action);
                	}
                }
            }
        }
        
        //1. add2: edit
        {
        	Condition cond = new Condition();
        	cond.addGreaterOrEqual("CREATE_TIME", startTime);
            cond.addLessOrEqual("CREATE_TIME", endTime);
            // Only UPDATE revisions of elements count as edits; the revision's chapter id locates
            // the chapter.
            cond.addEqual("REVISION_TYPE", RevisionType.UPDATE);
            for (ElementRevision revision: ModelQueries.findAll(ElementRevision.class, cond)) {
            	final Chapter chapter = findChapter(revision.getChapterId());
            	if (!isMissingChapter(chapter)) {
                	final BookActionRecord action = new BookActionRecord(
                			revision.getCreator(), BookActionType.EDIT, revision.getCreateTime());
            		action.setDisplayName(chapter);
            		actions.add(action);
	            }
            }
        }
        
        //1. add3: edit
        {
        	Condition cond = new Condition();
        	cond.addGreaterOrEqual("CREATE_TIME", startTime);
            cond.addLessOrEqual("CREATE_TIME", endTime);
            // Every link revision type except RESTORE counts as an edit; the revision's group is
            // used as the chapter id.
            cond.addNotEqual("REVISION_TYPE", RevisionType.RESTORE);
            for (ChapterLinkRevision revision: ModelQueries.findAll(ChapterLinkRevision.class, cond)) {
            	final Chapter chapter = findChapter(revision.getGroup());
            	if (!isMissingChapter(chapter)) {
                	final BookActionRecord action = new BookActionRecord(
                			revision.getCreator(), BookActionType.EDIT, revision.getCreateTime());
            		action.setDisplayName(chapter);
                	actions.add(action);
	            }
            }
        }
        
        //2. sort
        actions.sort(Comparator.comparing(BookActionRecord::getTime));
        
        //3. gen json
        final JsonObject mainJson = new JsonObject();
        final JsonArray actionList = new JsonArray();
        mainJson.putValue("action_list", actionList);
        for (BookActionRecord action: actions) {
        	final JsonObject record = new JsonObject();
        	record.putString("userid", action.getId());
        	record.putString("action_type", action.getActionType());
        	record.putString("action_target", action.getDisplayName());
        	// The time is written as epoch milliseconds, the same unit as the start_time and
        	// end_time parameters.
        	record.putLong("action_time", action.getTimeMillis());
        	actionList.addValue(record);
        }
        writeJson(mainJson);
    }
	
	/**
	 * A chapter counts as missing when it is null or has no book; records for such chapters are
	 * left out of the list.
	 */
	private static boolean isMissingChapter(final Chapter chapter) {
		if (chapter == null) {
			return true;
		}
    	if (chapter.getBook() == null) {
    		return true;
    	}
    	return false;
	}

	/**
	 * Queries the database on a cache miss, or when the cached chapter is missing, and stores the
	 * result, even null, under the id.
	 */
	private Chapter findChapter(final String chapterId) {
		Chapter chapter = chapterCache.get(chapterId);
    	if (isMissingChapter(chapter)) {
    		chapter = ModelQueries.findById(Chapter.class, chapterId);
    		chapterCache.put(chapterId, chapter);
    	}
		return chapter;
	}
}
