/*
 * Answers one file request in a fixed order. A missing file gives 404, and an If-Modified-Since at
 * or after the file's time gives 304 with no body. Otherwise the type, Last-Modified and
 * Accept-Ranges headers are set, the Range header fixes the start and end byte, the length header
 * follows from those two, and the body is copied from start in bounded chunks. Nothing is kept
 * between calls; each call reads the file's size and time once.
 */
package com.zensario.base.controller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves a file the way a static file server does: content type from the container, length,
 * Last-Modified with If-Modified-Since (304), and a single byte range ("Range: bytes=a-b") for
 * media seeking. A header already set by the caller (Content-Disposition) is kept.
 */
final class FileSender {

    private static final Logger logger = Logger.getLogger(FileSender.class.getName());

    /**
     * @param content false sends the headers only, as for a HEAD request
     */
    final void serve(HttpServletRequest request, HttpServletResponse response, boolean content, File file)
            throws IOException {
        if (file == null || !file.isFile()) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        long length = file.length();
        // HTTP dates carry whole seconds, so the milliseconds are dropped before comparing; for
        // example 1234567 ms becomes 1234000.
        long lastModified = file.lastModified() / 1000L * 1000L;

        long since;
        try {
            // Returns -1 when the header is absent and throws on a value it cannot parse, which is
            // then treated as absent.
            since = request.getDateHeader("If-Modified-Since");
        }
        catch (IllegalArgumentException e) {
            since = -1L;
        }
        if (since != -1L && lastModified <= since) {
            response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }

        String mime = request.getServletContext().getMimeType(file.getName());
        response.setContentType(mime != null ? mime : "application/octet-stream");
        response.setDateHeader("Last-Modified", lastModified);
        response.setHeader("Accept-Ranges", "bytes");

        long start = 0L;
        long end = length - 1L;
        String range = request.getHeader("Range");
        // Only one range in bytes is honoured; a list with a comma or another unit falls through
        // to a full 200 answer.
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String spec = range.substring("bytes=".length()).trim();
            int dash = spec.indexOf('-');
            try {
                if (dash == 0) {
                    // "-n": the last n bytes
                    start = Math.max(0L, length - Long.parseLong(spec.substring(1)));
                }
                else if (dash > 0) {
                    start = Long.parseLong(spec.substring(0, dash));
                    if (dash < spec.length() - 1) {
                        // An open end such as "500-" keeps the last byte, and an end past the file
                        // is clamped, so "bytes=900-2000" on a 1000-byte file serves bytes 900 to
                        // 999.
                        end = Math.min(end, Long.parseLong(spec.substring(dash + 1)));
                    }
                }
            }
            catch (NumberFormatException e) {
                start = 0L;
                end = length - 1L;
                // Setting dash to -1 ignores the header, so a malformed number serves the whole
                // file instead of failing; a spec with no dash is ignored the same way.
                dash = -1;
            }
            if (dash >= 0) {
                if (start > end || start >= length) {
                    response.setHeader("Content-Range", "bytes */" + length);
                    response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return;
                }
                response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                response.setHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
        }
        // "bytes=200-299" gives 100 bytes; an empty file gives 0, and then no body is written.
        long count = length == 0L ? 0L : end - start + 1L;
        response.setContentLengthLong(count);
        if (!content || count == 0L) {
            return;
        }

        try (InputStream in = Files.newInputStream(file.toPath())) {
            in.skipNBytes(start);
            OutputStream out = response.getOutputStream();
            byte[] buffer = new byte[8192];
            long left = count;
            while (left > 0L) {
                // Each read is capped by the bytes still due, so a range ending mid-file stops at
                // its end; an early end of file stops the loop.
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
            out.flush();
        }
        catch (SocketException e) {
            // The client went away (a closed player or a cancelled download).
            logger.fine(e + " File download is canceled " + file.getName());
        }
    }

}
