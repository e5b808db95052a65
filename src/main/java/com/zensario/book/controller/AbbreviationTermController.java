/*
 * Creates, edits and deletes terms of type ABBREVIATION for editors, and bulk-imports them from an
 * uploaded spreadsheet. Each method runs in a transaction. The create, update and import methods
 * return the saved term, or an array of them for the import, as SIMPLE JSON.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.glossary.GlossaryTerm;
import com.zensario.book.glossary.Term;
import com.zensario.book.glossary.TermType;
import com.zensario.excel.ExcelReader;
import com.zensario.excel.ExcelSheet;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.servlet.http.HttpServletRequest;

import lombok.SneakyThrows;

public class AbbreviationTermController extends BaseController {

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public JsonObject create(JsonObject json) {
        Term term = new Term();
        term.setType(TermType.ABBREVIATION);
        term.setJson(json);
        term.save();
        return term.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public JsonObject update(Term term, JsonObject json) {
        // Unlike create, update leaves the type as it is and only applies the JSON fields.
        term.setJson(json);
        term.save();
        return term.toJson(JsonMode.SIMPLE);
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void remove(Term term) {
        // Link rows that reference the term are deleted before the term itself, so no GlossaryTerm
        // is left pointing at a removed term.
        ModelQueries.delete(GlossaryTerm.class, Condition.ofPairs(new String[]{"R_TERM_ID", term.getId()}));
        term.delete();
    }

    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    @SneakyThrows
    public JsonArray uploadExcel(HttpServletRequest req) {
        // The request body is first written to a temp file with a random hex name, because the
        // reader opens a File. REPLACE_EXISTING lets a name clash overwrite the old file.
        File file = new File(Preference.IO_TEMP_DIR.getDirectory(), AppUtils.generateRandomHex());
        Files.copy(req.getInputStream(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        try {
            ExcelReader reader = new ExcelReader();
            reader.open(file);

            JsonArray array = new JsonArray();
            ExcelSheet sheet = reader.getSheet();
            sheet.forEachRow(row -> {
                // Only rows that have both column A and column B become terms, with A as the name
                // and B as the description. Other rows are skipped silently.
                if (row.hasColumns(new String[]{"A", "B"})) {
                    Term term = new Term();
                    term.setType(TermType.ABBREVIATION);
                    term.setJson(new JsonObject("name", row.getCell("A"), "description", row.getCell("B")));
                    term.save();
                    array.addValue(term.toJson(JsonMode.SIMPLE));
                }
            });

            return array;

        } finally {
            // The temp file is deleted whether the import returns or throws.
            FileOps.deleteFile(file);
        }
    }
}
