/*
 * Turns a chapter diff request with only a start time into a redirect to the full diff URL. It
 * reads the chapter id, a pass-through name and the start millis from the path. It then picks an
 * end point: the edit time of the last revision record between start and now, or now itself if
 * there are none.
 */
package com.zensario.revision.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.AccessControlType;
import com.zensario.base.domain.Role;
import com.zensario.book.domain.Chapter;
import com.zensario.editor.controller.EditorAccessHandler;
import com.zensario.model.ModelQueries;
import com.zensario.model.RevisionInfo;

import java.util.List;

/**
 * 差異比較頁面
 */
public class DifferController extends BaseController {
    @AccessControl2(roles = {Role.WRITER, Role.READER},
            handler = EditorAccessHandler.class,
            accessTypes = {AccessControlType.BOOK_OWNER,
                    AccessControlType.BOOK_COLLABORATOR,
                    AccessControlType.BOOK_REVIEWER})
    public void diffChapterPoint() {
        // Path segments 2, 3 and 4 are the chapter id, a name copied unchanged into the redirect,
        // and the start time in epoch millis.
        String chapterId = pathSegment(2);
        final String name = pathSegment(3);

        final Chapter chapter = ModelQueries.getById(Chapter.class, chapterId);

        final String start = pathSegment(4);
        final String end = String.valueOf(System.currentTimeMillis());

        String timepoint = null;
        List<RevisionInfo> timelines;
        // Long.valueOf throws NumberFormatException if the start segment is not numeric.
        if ((timelines = chapter.getAllRevisionRecordsInRange(Long.valueOf(start), Long.valueOf(end))).isEmpty()) {
            // 取到目前時間點的差異
            timepoint = String.valueOf(end);
        } else {
            // The last entry of the returned list supplies the end point, so the diff stops at
            // that record's edit time rather than at now.
            final RevisionInfo last = timelines.get(timelines.size() - 1);
            timepoint = String.valueOf(last.getEditedTimeInMills());
        }

        redirect(String.format("/r/revision/diff/%s/%s/%s", chapter.getId(), name, timepoint));
    }
}
