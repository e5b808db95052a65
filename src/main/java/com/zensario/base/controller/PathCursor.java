package com.zensario.base.controller;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Walks the argument segments of a servlet path: those after the method segment, or, for an
 * ApiController, those after the controller segment. "/r/" is collapsed to "/" as in
 * BaseController.pathSegment.
 */
final class PathCursor {

    private final String[] segments;
    private int            index;

    PathCursor(String servletPath, boolean api) {
        // Index 0 is the empty string before the leading slash, 1 the controller, 2 the method.
        this.segments = servletPath == null ? new String[0] : servletPath.replace("/r/", "/").split("/");
        // "/r/book/get_chapter/7" starts at index 3, giving "7". For an ApiController, "/r/book/7"
        // starts at index 2, also giving "7".
        this.index = api ? 2 : 3;
    }

    /**
     * The next segment, or null when none is left or it is blank.
     */
    String next() {
        if (index >= segments.length) {
            // The index advances even past the end, so each call uses up one argument position and
            // later calls keep returning null.
            index++;
            return null;
        }
        String s = segments[index++];
        return StringUtils.isBlank(s) ? null : s;
    }

    /**
     * The next segment as an int; 0 when missing or not a number.
     */
    int getInt() {
        // Missing and non-numeric segments both give 0, so 0 cannot be told apart from absent.
        return NumberUtils.toInt(next());
    }

    long getLong() {
        return NumberUtils.toLong(next());
    }

    boolean getBoolean() {
        // Only "true", in any case, gives true. A missing segment gives false.
        return Boolean.parseBoolean(next());
    }

}
