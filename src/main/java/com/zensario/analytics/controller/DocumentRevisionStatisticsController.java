/*
 * Admin views of document revision statistics. statistics queues a DocumentStatisticsWork for the
 * chosen user and returns its JSON, while excel runs the same work synchronously for the current
 * user without deleted-user content and turns its summaries and documents into a spreadsheet sent
 * as a download. The sheet has seven fixed columns followed by one visit column per year.
 */
package com.zensario.analytics.controller;

import com.zensario.analytics.domain.DocumentStatisticsWork;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.excel.ExcelMaker;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;
import com.zensario.work.Work;
import com.zensario.work.WorkManager;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class DocumentRevisionStatisticsController extends BaseController {

    @AccessControl2(roles = Role.ADMIN)
    public ViewResult load() {
        return new ViewResult("DocumentRevisionStatistics");
    }

    @AccessControl2(roles = Role.ADMIN)
    public JsonObject statistics(final User user, boolean includeDeletedUserContent) {
        return WorkManager.instance.submit(new DocumentStatisticsWork(
                user, includeDeletedUserContent
        ));
    }

    @AccessControl2(roles = Role.ADMIN)
    public void excel() {
        final ExcelMaker excel = new ExcelMaker();
        excel.addSheet(sheet -> {
            final Work work;
            (work = new DocumentStatisticsWork(currentUser(), false)).execute();
            final JsonObject result;
            final JsonArray summaries;
            final JsonArray documents;
            summaries = (result = work.toJson().getObject("result")).getArray("summaries");
            documents = result.getArray("documents");
            // Year columns run from the first summary's id up to the current year: with a first id
            // of 2021 and a current year of 2024, to is 2025 and the loops cover 2021 to 2024,
            // four columns.
            final int to, from;
            to = LocalDate.now().getYear() + 1;
            from = Integer.parseInt(summaries.getObject(0).getString("id"));

            // Seven fixed widths match the seven fixed header cells, and one width of 15 is added
            // per year column so widths line up with every row.
            final List<Integer> widths;
            (widths = new ArrayList<>()).add(60);
            widths.add(20);
            widths.add(20);
            widths.add(20);
            widths.add(20);
            widths.add(10);
            widths.add(10);
            for (int i = from; i < to; i++) {
                widths.add(15);
            }
            sheet.setColumnWidths(widths.toArray(new Integer[0]));
            sheet.writeRows(() -> {
                // Writing Column Headers
                sheet.addRow(row -> {
                    row.addHeaderCell(I18n.translate("label.title"));
                    row.addHeaderCell(I18n.translate("label.created_by"));
                    row.addHeaderCell(I18n.translate("label.create_time"));
                    row.addHeaderCell(I18n.translate("label.recent_updated_by"));
                    row.addHeaderCell(I18n.translate("label.recent_update_time"));
                    row.addHeaderCell(I18n.translate("label.number_of_edits"));
                    row.addHeaderCell(I18n.translate("label.number_of_visits"));
                    // Each year header repeats the visits label with the year in parentheses, for
                    // example the label followed by (2021).
                    for (int i = from; i < to; i++) {
                        row.addHeaderCell(
                                String.format(
                                        "%s(%d)", I18n.translate("label.number_of_visits"), i
                                )
                        );
                    }
                });

                // Writing Rows
                if (documents != null) {
                    // Reached only when a documents array exists; otherwise the sheet holds just
                    // the header row.
                    documents.forEachObject(document -> {
                        sheet.addRow(row -> {
                            row.addCell(document.getString("title"));
                            row.addCell(document.getString("creator"));
                            row.addCell(AppUtils.formatDateTime(document.getLong("createTime")));
                            row.addCell(document.getString("updater"));
                            row.addCell(AppUtils.formatDateTime(document.getLong("updateTime")));
                            row.addNumber(document.getLong("numberOfEdits"));
                            row.addNumber(document.getLong("numberOfVisits"));
                            // Per-year counts come from keys named numberOfVisits plus the year,
                            // such as numberOfVisits2021, in the same order as the headers.
                            for (int i = from; i < to; i++) {
                                row.addNumber(document.getLong(
                                        "numberOfVisits" + i
                                ));
                            }
                        });
                    });
                }
            });
        });
        // Arguments are evaluated left to right, so file is assigned by excel.build() before
        // file.length() reads it.
        final File file;
        sendFile(I18n.translate("label.document_revision_statistics") + ".xlsx",
                file = excel.build(),
                file.length());
    }
}
