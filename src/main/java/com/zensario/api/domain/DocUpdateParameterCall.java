/*
 * Merges key-value settings sent as a JSON object into a book's parameter text, which holds
 * newline-separated name=value lines. The text is parsed into a map, updated from the request,
 * rebuilt and saved.
 */
package com.zensario.api.domain;

import com.zensario.ErrorType;
import com.zensario.book.BookUtils;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DocUpdateParameterCall extends ApiRequestHandler {

    @Override
    public void execute() {
        checkRequired("id", true);
        if (!hasParameter("parameter")) {
            addErrorMessage(ErrorType.REQUIRED_PARAMETER_MISSING, "parameter");
        }
        if (!hasErrors()) {
            Book book = BookUtils.findBookById(getParameter("id"));
            if (book == null) {
                addError(ErrorType.DOC_NOT_EXIST);
                return;
            }
            if (!this.api.isBookAvailable(book)) {
                addError(ErrorType.API_HAS_NOT_DOC);
                return;
            }
            final StringBuilder builder = new StringBuilder();
            // existing parameters are stored as "name=value" lines
            Map<String, String> parameters = new HashMap<String, String>();
            String string = book.getParameters();
            if (string != null) {
                for (String line : string.split("\n")) {
                    // Splits at the first '=', so values may themselves hold '='; e.g. "a = b=c"
                    // yields name "a" and value "b=c". Lines with no '=' or a leading '=' are
                    // dropped, and a repeated name keeps its last value.
                    int nameEnd = line.indexOf("=");
                    if (nameEnd > 0) {
                        parameters.put(line.substring(0, nameEnd).trim(), line.substring(nameEnd + 1).trim());
                    }
                }
            }
            // a blank value removes the parameter
            JsonObject parameter = getObjectParameter("parameter");
            for (String key : parameter.getKeys()) {
                String value = parameter.getString(key);
                if (StringUtils.isBlank(value)) {
                    parameters.remove(key);
                }
                else {
                    parameters.put(key, value);
                }
            }
            // HashMap keeps no order, so lines may come back reordered; e.g. stored "a=1\nb=2"
            // with request {"b":"","c":"3"} becomes a=1 and c=3 in either order.
            parameters.forEach((key, value) -> {
                if (builder.length() > 0) {
                    builder.append("\n");
                }
                builder.append(key).append("=").append(value);
            });
            book.setParameters(builder.toString());
            book.save();
        }
    }
}
