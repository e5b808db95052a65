/*
 * Parses one console input line into a command name and a map of options, and collects the JSON
 * reply that the command writes back. The first space-separated word is the name. The rest is
 * split into items on spaces, with single- or double-quoted text kept as one item, and the items
 * are paired as "-key value". Commands read options with getOption or hasOption and report with
 * setResult, setError or setJsonResult. toJson then adds the name and options to the same result
 * object.
 */
package com.zensario.system.command;

import com.zensario.json.JsonObject;
import com.zensario.json.JsonValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class CommandLine {
    private String name;
    /**
     * An option with no following value is stored as null, so hasOption returns true while
     * getOption returns null.
     */
    private final Map<String, String> options = new HashMap<>();
    /**
     * Shared by every setter and by toJson; a later call overwrites the keys an earlier one put.
     */
    private final JsonObject result = new JsonObject();

    public CommandLine(String command) {
        if (!StringUtils.isBlank(command)) {
            int pos;

            if ((pos = (command = command.trim()).indexOf(" ")) == -1)
                name = command;
            else {
                name = command.substring(0, pos);
                // Keeps the leading space, which the loop below skips like any other separator.
                command = command.substring(pos);

                // split the arguments on spaces, keeping quoted text as one item
                List<String> items = new ArrayList<>();
                StringBuilder builder = new StringBuilder();
                int index = 0;

                while(index < command.length()) {
                    char ch = command.charAt(index);

                    if (ch == ' ') {
                        if (builder.length() > 0) {
                            String item;

                            // A lone dash is dropped instead of becoming an option with an empty
                            // key.
                            if (!(item = builder.toString()).equals("-"))
                                items.add(item);

                            builder.setLength(0);
                        }
                    }
                    else if (ch == '\'') {
                        int end;

                        // An unclosed quote stops parsing: the quote and everything after it are
                        // ignored, while text gathered before it is still added after the loop.
                        if ((end = command.indexOf("'", index + 1)) == -1)
                            break;

                        items.add(command.substring(index + 1, end));
                        // Jumps to the closing quote, and the index++ below moves past it; quoted
                        // text is its own item even when empty, so -value "" stores an empty
                        // string.
                        index = end;
                    }
                    else if (ch == '"') {
                        int end;

                        if ((end = command.indexOf("\"", index + 1)) == -1)
                            break;

                        items.add(command.substring(index + 1, end));
                        index = end;
                    }
                    else
                        builder.append(ch);

                    index++;
                }

                if (builder.length() > 0) {
                    String item;

                    if (!(item = builder.toString()).equals("-"))
                        items.add(item);
                }

                index = 0;

                // For "add-doc-ac -type owner -user alice" the items are -type, owner, -user and
                // alice, which gives type=owner and user=alice; "-flag -other" maps both keys to
                // null.
                while(index < items.size()) {
                    String key, value;

                    if (isOptionKey(key = items.get(index))) {
                        key = key.substring(1);
                        options.put(key, null);
                    }

                    // An item that starts with a dash becomes the next key unless it looks like a
                    // negative number, so "-n -5" stores n=-5.
                    if ((index < items.size() - 1) && !isOptionKey(value = items.get(index + 1))) {
                        options.put(key, value);
                        index++;
                    }

                    index++;
                }
            }
        }
    }

    // a dash followed by a digit is a negative number, not an option
    private static boolean isOptionKey(String item) {
        return item.startsWith("-") && ((item.length() < 2) || !Character.isDigit(item.charAt(1)));
    }

    public final String getName() {
        return name;
    }

    public final boolean hasOption(String key) {
        return options.containsKey(key);
    }

    public final String getOption(String key) {
        return options.get(key);
    }

    /**
     * Replaces only the message and leaves any type set earlier as it was.
     */
    public final void setResult(String message) {
        setResult(null, message);
    }

    public final void setError(String message) {
        setResult("error", message);
    }

    public final void setJsonResult(JsonValue value) {
        result.putString("type", "json");
        result.putValue("result", value);
    }

    private void setResult(String type, String message) {
        if (type != null)
            result.putString("type", type);

        result.putString("result", message);
    }

    /**
     * Adds the name and options to the result object itself and returns that same object.
     */
    public final JsonObject toJson() {
        result.putString("name", name);
        result.putObject("option", object -> options.forEach(object::putString));
        return result;
    }
}
