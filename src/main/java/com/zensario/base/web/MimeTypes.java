/*
 * Maps a file to its Content-Type header value in three steps: a fixed extension table filled once
 * in the static block, then the JDK's guess from the full file name, then a binary fallback. The
 * extension lookup ignores case, so "Logo.SVG" finds the "svg" entry.
 */
package com.zensario.base.web;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Content types of files served by name (static sites): the common web types by extension, else
 * the JDK's file name map, else application/octet-stream. Text types carry charset UTF-8.
 */
public final class MimeTypes {

    /**
     * Filled only in the static block and only read afterwards; keys are lowercase extensions
     * without the dot.
     */
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("html", "text/html");
        TYPES.put("htm", "text/html");
        TYPES.put("css", "text/css");
        TYPES.put("js", "text/javascript");
        TYPES.put("mjs", "text/javascript");
        TYPES.put("json", "application/json");
        TYPES.put("map", "application/json");
        TYPES.put("txt", "text/plain");
        TYPES.put("md", "text/markdown");
        TYPES.put("xml", "application/xml");
        TYPES.put("svg", "image/svg+xml");
        TYPES.put("png", "image/png");
        TYPES.put("jpg", "image/jpeg");
        TYPES.put("jpeg", "image/jpeg");
        TYPES.put("gif", "image/gif");
        TYPES.put("webp", "image/webp");
        TYPES.put("ico", "image/x-icon");
        TYPES.put("woff", "font/woff");
        TYPES.put("woff2", "font/woff2");
        TYPES.put("ttf", "font/ttf");
        TYPES.put("otf", "font/otf");
        TYPES.put("pdf", "application/pdf");
        TYPES.put("zip", "application/zip");
        TYPES.put("mp4", "video/mp4");
        TYPES.put("webm", "video/webm");
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("wasm", "application/wasm");
    }

    private MimeTypes() {
    }

    /**
     * Example: "app.JS" gives the extension "JS", lowered to "js", mapped to text/javascript and
     * returned as "text/javascript; charset=UTF-8". A name with no extension gives an empty
     * extension, which misses the table and goes on to the JDK map.
     */
    public static String getContentType(File file) {
        String name = file.getName();
        String type = TYPES.get(FilenameUtils.getExtension(name).toLowerCase(Locale.ROOT));
        if (type == null) {
            // The JDK map is asked with the whole name, so types outside the table can still be
            // found; it returns null when it has no match.
            type = URLConnection.getFileNameMap().getContentTypeFor(name);
        }
        if (type == null) {
            return "application/octet-stream";
        }
        if (type.startsWith("text/") || type.equals("application/json") || type.equals("application/xml")
                || type.equals("image/svg+xml")) {
            return type + "; charset=UTF-8";
        }
        return type;
    }

}
