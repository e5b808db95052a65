/*
 * Stored routing rule that rewrites a request path with a regular expression. The from pattern
 * must match the whole path, and to supplies the replacement. The compiled pattern is cached until
 * from changes. isValidFrom rejects empty sources, root sources, sources under "/r/" and patterns
 * that fail to compile.
 */
package com.zensario.book.domain;

import com.zensario.json.JsonMode;
import com.zensario.json.JsonObject;
import com.zensario.model.Model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * ブックルータ。
 *
 */
public class Router extends Model {

    private static final long serialVersionUID = 1L;

    private String name;
    private String description;

    /** ソースを正規表現で指定 */
    private String from;

    private String to;

    /**
     * Compiled lazily by rewrite; it is transient, so it is rebuilt after deserialization, and
     * setFrom clears it.
     */
    private transient Pattern compiledPattern;

    public final void setName(String name) {
        this.name = name;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    public final void setFrom(String from) {

        this.from = from;
        // Dropping the cached pattern makes the next rewrite compile the new source.
        this.compiledPattern = null;
    }

    public final void setTo(String to) {
        this.to = to;
    }

    public boolean isValidFrom() {

        if (this.from == null || this.from.isEmpty()) {
            return false;
        }
        // "/" and "/!" are rejected even though they compile as patterns, as are sources starting
        // with "/r/".
        if (this.from.equals("/") || this.from.equals("/!")) {
            return false;
        }
        if (this.from.startsWith("/r/")) {
            return false;
        }

        try {

            Pattern.compile(this.from);

            return true;
        } catch (Exception ignore) {

            return false;
        }
    }

    public final String rewrite(String path) {

        // With either side unset there is no rule to apply, so null means no rewrite.
        if (this.from == null || this.to == null) {
            return null;
        }

        try {

            if (this.compiledPattern == null) {
                this.compiledPattern = Pattern.compile(this.from);
            }

            final Matcher match = compiledPattern.matcher(path);

            // matches requires the pattern to cover the entire path; a partial match gives null.
            if (match.matches() == false) {
                return null;
            }

            final StringBuffer result = new StringBuffer();
            // Because the match spans the whole path, appendReplacement emits only the expanded
            // replacement, with $n group references filled in. Example: from "/old/(.*)" and to
            // "/new/$1" turn "/old/a" into "/new/a". A bad group reference in to throws, which
            // gives null.
            match.appendReplacement(result, this.to);
            return result.toString();

        } catch (Exception ignore) {

            // Ignore
            return null;
        }
    }

    @Override
    public JsonObject toJson(JsonMode mode) {

        final JsonObject json = new JsonObject();

        json.putString("id", getId());
        json.putString("name", this.name);
        json.putString("description", this.description);
        json.putString("from", this.from);
        json.putString("to", this.to);
        json.putLong("createTime", getCreateTimeInMillis());
        json.putLong("updateTime", getUpdateTimeInMillis());

        return json;
    }
}
