/*
 * Moves glossary terms in and out as flat rows with columns id, group, group_id and a
 * <language>_name / <language>_description pair per language. importFile turns CSV, XLSX or a JSON
 * array into JsonObjects keyed by header, then creates or updates terms and entries through
 * GlossaryCache. The export methods share buildExport, which lists terms from the cache and adds a
 * language only when some term has a name in it. The export column names match the keys that
 * importFile reads.
 */
package com.zensario.book.glossary;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.csv.CsvReader;
import com.zensario.base.tool.csv.CsvWriter;
import com.zensario.base.tool.event.EventType;
import com.zensario.excel.ExcelMaker;
import com.zensario.excel.ExcelReader;
import com.zensario.excel.ExcelSheet;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.model.ModelQueries;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import lombok.SneakyThrows;
import org.apache.commons.lang3.StringUtils;

/**
 * Imports glossary terms from CSV, XLSX or JSON files and exports them to the
 * same formats ({@link #exportCsv()} / {@link #exportExcel()} / {@link #exportJson()}).
 */
public final class GlossaryTransfer {

    /**
     * Language codes from AppUtils.getLanguageNames(), fixed when the instance is created; they
     * set the column prefixes for import and export.
     */
    private final List<String> languages = new ArrayList<>(AppUtils.getLanguageNames().keySet());

    @SneakyThrows
    public final int importFile(File file, String extension) {
        List<JsonObject> rows;
        if ("xlsx".equals(extension)) {
            ExcelReader reader = new ExcelReader();
            reader.open(file);
            ExcelSheet sheet = reader.getSheet();
            List<JsonObject> xlsxRows = new ArrayList<>();
            // A one-slot array holds the header row, because the lambda below can't assign a local
            // variable.
            String[][] headers = new String[1][];
            sheet.forEachRow(row -> {
                if (headers[0] == null) {
                    List<String> titles = new ArrayList<>();
                    String t;
                    int col = 1;
                    // The header is read from column A to the right, up to the first blank cell;
                    // with titles A..C, columns D and beyond are never read in data rows.
                    while (!StringUtils.isBlank(t = StringUtils.defaultString(row.getCell(columnName(col))))) {
                        titles.add(t);
                        col++;
                    }
                    headers[0] = titles.toArray(new String[0]);
                } else {
                    String[] data = new String[headers[0].length];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = StringUtils.defaultString(row.getCell(columnName(i + 1)));
                    }
                    xlsxRows.add(rowToObject(headers[0], data));
                }
            });
            rows = xlsxRows;
        } else if ("json".equals(extension)) {
            JsonArray array = new JsonParser(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                    .parseArray();
            List<JsonObject> jsonRows = new ArrayList<>();
            // Only the objects in the top-level array become rows.
            array.forEachObject(jsonRows::add);
            rows = jsonRows;
        } else {
            rows = readCsv(file);
        }

        GlossaryCache cache = GlossaryCache.getInstance();
        int imported = 0;
        for (JsonObject row : rows) {
            boolean hasName = false;
            for (String lang : languages) {
                if (StringUtils.isNotBlank(row.getString(lang + "_name"))) {
                    hasName = true;
                    break;
                }
            }
            // Rows with no non-blank <language>_name are skipped and not counted.
            if (!hasName) continue;

            // A missing or unknown id creates a new GLOSSARY term, so re-importing an export
            // updates the existing terms instead of adding copies.
            Term term = cache.getTerm(row.getString("id"));
            if (term == null) {
                term = new Term();
                term.setType(TermType.GLOSSARY);
                term.save();
                cache.addTerm(term);
            }

            boolean hasEntry = false;
            for (String lang : languages) {
                String name = row.getString(lang + "_name");
                // Languages with a blank name keep their existing entry unchanged; a given name
                // also overwrites the description, even when the row has none.
                if (StringUtils.isBlank(name)) continue;
                Locale locale = toLocale(lang);
                String description = row.getString(lang + "_description");
                TermEntry entry = term.getTermEntry(locale);
                if (entry == null) {
                    entry = new TermEntry();
                    entry.setLocale(locale);
                }
                entry.setName(name);
                entry.setDescription(description);
                // New entries (no id yet) go through cache.addEntry so they are cached and
                // attached; existing ones only need saving.
                if (entry.getId() == null) {
                    cache.addEntry(term, entry);
                } else {
                    entry.save();
                }
                hasEntry = true;
            }

            if (!hasEntry) continue;

            String groupId = null;
            // group_id wins over group; a group name is matched exactly against all TermGroup rows
            // and the first match is used.
            if (StringUtils.isNotBlank(row.getString("group_id"))) {
                groupId = row.getString("group_id");
            } else {
                String groupName = row.getString("group");
                if (!StringUtils.isBlank(groupName)) {
                    for (TermGroup group : ModelQueries.findAll(TermGroup.class)) {
                        if (groupName.equals(group.getName())) {
                            groupId = group.getId();
                            break;
                        }
                    }
                }
            }
            // No group resolved leaves the term's current group unchanged.
            if (StringUtils.isNotBlank(groupId)) {
                term.setAttribute("R_GROUP_ID", groupId);
                term.save();
            }

            imported++;
        }

        // A single broadcast follows the whole import; the count is the number of rows that
        // produced at least one entry.
        ClusterBroadcaster.INSTANCE.broadcast(EventType.GLOSSARY_REFRESH);
        return imported;
    }

    public final File exportJson() throws IOException {
        ExportData data = buildExport();
        File file = tempFile(".json");
        Files.write(file.toPath(), data.rows.render().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @SneakyThrows
    public final File exportCsv() {
        ExportData data = buildExport();
        File file = tempFile(".csv");
        // The header row comes first, then each record's values in header order.
        try (CsvWriter csv = CsvWriter.open(file)) {
            csv.writeRow(data.headers);
            for (int i = 0; i < data.rows.size(); i++) {
                csv.writeRow(valuesOf(data.rows.getObjectAt(i), data.headers));
            }
        }
        return file;
    }

    public final File exportExcel() {
        ExportData data = buildExport();
        ExcelMaker maker = new ExcelMaker();
        maker.addSheet(sheet -> {
            // id, group and group_id get width 20. Then odd indexes (the _name columns, starting
            // at 3) get 24 and even indexes (the _description columns) get 48.
            Integer[] widths = new Integer[data.headers.length];
            widths[0] = 20;
            widths[1] = 20;
            widths[2] = 20;
            for (int i = 3; i < widths.length; i++) {
                widths[i] = (i % 2 == 1) ? 24 : 48;
            }
            sheet.setColumnWidths(widths);
            sheet.writeRows(() -> {
                sheet.addRow(row -> Arrays.stream(data.headers).forEach(row::addHeaderCell));
                data.rows.forEachObject(record -> sheet.addRow(row ->
                        Arrays.stream(valuesOf(record, data.headers)).forEach(row::addCell)));
            });
        });
        return maker.build();
    }

    private ExportData buildExport() {
        List<Term> terms = GlossaryCache.getInstance().getTerms();
        List<String> languages = languagesWithNames(terms);
        String[] headers = headerRow(languages);
        JsonArray rows = buildRows(terms, languages);
        return new ExportData(headers, rows);
    }

    /**
     * A language is included only if at least one term has a non-blank name in it; for example,
     * with no French names there are no French columns.
     */
    private List<String> languagesWithNames(List<Term> terms) {
        List<String> result = new ArrayList<>();
        for (String language : languages) {
            Locale locale = toLocale(language);
            for (Term term : terms) {
                TermEntry entry = findEntry(term, locale);
                if (entry != null && StringUtils.isNotBlank(entry.getName())) {
                    result.add(language);
                    break;
                }
            }
        }
        return result;
    }

    private JsonArray buildRows(List<Term> terms, List<String> languages) {
        JsonArray rows = new JsonArray();
        for (Term term : terms) {
            JsonObject o = new JsonObject();
            o.putString("id", term.getId());
            // Each term with a group id costs one TermGroup lookup; a missing id or group gives an
            // empty name.
            o.putString("group", groupName(term));
            o.putString("group_id", term.getStringAttribute("R_GROUP_ID"));
            for (String language : languages) {
                TermEntry entry = findEntry(term, toLocale(language));
                // Terms with no entry in a listed language get empty strings, so every row has
                // every column.
                o.putString(language + "_name", entry != null ? entry.getName() : "");
                o.putString(language + "_description", entry != null ? entry.getDescription() : "");
            }
            rows.addValue(o);
        }
        return rows;
    }

    private static String groupName(Term term) {
        String groupId = term.getStringAttribute("R_GROUP_ID");
        if (StringUtils.isBlank(groupId)) return "";
        TermGroup group = ModelQueries.findById(TermGroup.class, groupId);
        return group != null ? group.getName() : "";
    }

    private static TermEntry findEntry(Term term, Locale locale) {
        for (TermEntry entry : term.getTermEntries()) {
            if (locale.equals(entry.getLocale())) return entry;
        }
        return null;
    }

    @SneakyThrows
    private List<JsonObject> readCsv(File file) {
        // The first CSV row gives the keys; an empty file yields no rows.
        List<JsonObject> rows = new ArrayList<>();
        try (CsvReader csv = CsvReader.open(file)) {
            String[] headers = csv.readRow();
            String[] row;
            while ((row = csv.readRow()) != null) {
                rows.add(rowToObject(headers, row));
            }
        }
        return rows;
    }

    private static String[] headerRow(List<String> languages) {
        List<String> header = new ArrayList<>();
        header.add("id");
        header.add("group");
        header.add("group_id");
        for (String language : languages) {
            header.add(language + "_name");
            header.add(language + "_description");
        }
        return header.toArray(new String[0]);
    }

    private static String[] valuesOf(JsonObject row, String[] headers) {
        // Missing keys become empty strings, so the values always line up with the headers.
        return Arrays.stream(headers)
                .map(header -> StringUtils.defaultString(row.getString(header)))
                .toArray(String[]::new);
    }

    private static JsonObject rowToObject(String[] headers, String[] row) {
        JsonObject o = new JsonObject();
        // Stops at the shorter of headers and values and drops blank header columns, so extra or
        // unnamed cells are ignored.
        for (int i = 0; i < headers.length && i < row.length; i++) {
            if (StringUtils.isNotBlank(headers[i])) {
                o.putString(headers[i], row[i]);
            }
        }
        return o;
    }

    /**
     * Turns a 1-based column number into a spreadsheet letter name: 1 gives "A" (char 65), 28
     * splits into 1 and 2 and gives "AB", and 702 splits into 26 and 26 and gives "ZZ".
     */
    private String columnName(int number) {
        if (number <= 26) {
            return Character.toString((char) (64 + number));
        }
        int times = number / 26;
        int remainder = number - times * 26;
        if (remainder == 0) {
            // Multiples of 26 end in "Z": borrow one from the leading part, e.g. 52 becomes "AZ".
            times--;
            remainder = 26;
        }
        return columnName(times) + columnName(remainder);
    }

    private static File tempFile(String extension) {
        // A random hex name in the configured temp directory.
        return new File(Preference.IO_TEMP_DIR.getDirectory(), AppUtils.generateRandomHex() + extension);
    }

    private static Locale toLocale(String language) {
        // The code is split on "_" or "-": "pt-BR" gives language pt with country BR, and "de"
        // gives only a language. Any parts after the second are ignored.
        String[] parts = language.split("[_-]");
        if (parts.length > 1) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(language);
    }

}
