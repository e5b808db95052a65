package com.zensario.book.glossary;

import com.zensario.json.JsonArray;

/** The export payload: column headers plus rows, rendered differently per file format. */
final class ExportData {
    /**
     * Header order fixes the column order of every CSV and Excel row.
     */
    final String[] headers;
    final JsonArray rows;

    ExportData(String[] headers, JsonArray rows) {
        this.headers = headers;
        this.rows = rows;
    }
}
