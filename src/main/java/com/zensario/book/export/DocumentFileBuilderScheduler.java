/*
 * Runs as a scheduled task that goes through all libraries and rebuilds the HTML export for each
 * one whose config flag "create_file_with_scheduler" is true. Each export runs as the library's
 * creator, or as its last updater if the creator is not found. It runs inside RequestContext.runAs
 * and LocaleRunner.runWithLocale, so the export sees that user and the library's locale. An
 * exception from one library's export is caught and logged inside the runAs block, so the loop
 * goes on to the next library.
 */
package com.zensario.book.export;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.scheduler.SafeTask;
import com.zensario.book.controller.LocaleRunner;
import com.zensario.epub.ExportLibraryHtmlWork;
import com.zensario.library.Library;
import com.zensario.model.ModelQueries;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DocumentFileBuilderScheduler extends SafeTask {

    private static final Logger logger = Logger.getLogger(DocumentFileBuilderScheduler.class.getName());

    @Override
    protected final void execute() {

        for (Library library : ModelQueries.findAll(Library.class)) {
            if (library.getConfigBoolean("create_file_with_scheduler", false)) {
                User user;
                // A missing creator falls back to the updater; when neither user is found, only
                // this library is skipped, with a severe log entry.
                if ((user = Users.findByUserid(library.getCreator())) == null) {
                    if ((user = Users.findByUserid(library.getUpdater())) == null) {
                        logger.log(Level.SEVERE, "library(" + library.getId() + ")_user_unknown");
                        continue;
                    }
                }
                // The lambdas below need an effectively final variable, and user is assigned
                // inside the conditions above.
                User owner = user;
                RequestContext.runAs(owner, () -> {
                    try {
                        new LocaleRunner();
                        LocaleRunner.runWithLocale(owner, library.getLocale(), () -> {

                            // 라이브러리 트리의 모든 파일이 생성됨.
                            ExportLibraryHtmlWork work = new ExportLibraryHtmlWork(owner, library);
                            // Runs in this thread, so the work keeps the owner and locale set above.
                            work.execute();
                        });
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "document_file_builder_failed", e);
                    }
                });
            }
        }
    }
}
