/*
 * Gives request-handling subclasses shared helpers for reading a servlet request and writing its
 * response. init must run first, because every helper reads the request and response fields it
 * sets. Path segments, the parsed JSON body and the character writer are built on first use and
 * then reused, and init does not clear them. Text goes out through print, which opens the writer
 * and sets HTML as the default content type. Binary data goes to the output stream through
 * writeBytes, streamFile or FileSender. The servlet API lets one response use either its writer or
 * its output stream, so the two kinds of helper are not mixed in one request.
 */
package com.zensario.base.controller;

import com.zensario.ErrorType;
import com.zensario.base.ThrowingConsumer;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.User;
import com.zensario.base.domain.Users;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.text.TextMode;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.base.web.WebUtils;
import com.zensario.html.Html;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonStreamer;
import com.zensario.json.JsonValue;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.lang3.math.NumberUtils;

public abstract class BaseController {

    private static final Logger   LOG              = Logger.getLogger(BaseController.class.getName());
    /**
     * Chunk size, in chars, used by print. For example, a text of 25,000 chars is written as
     * 10,000, then 10,000, then 5,000, with a flush after each chunk.
     */
    public static final int       WRITE_MAX_LENGTH = 10_000;

    protected HttpServletRequest  request;
    protected HttpServletResponse response;

    /**
     * Stays null until the first text write, then is reused for every later print.
     */
    private PrintWriter           writer;
    /**
     * The servlet path split on '/' and cached by pathSegment. Index 0 holds the empty string
     * before the leading slash.
     */
    private String[]              pathSegments;
    /**
     * Holds the parsed request body, cached so the reader is only drained once.
     */
    private JsonValue             jsonBody;

    /**
     * Must be called before any helper. It does not reset the cached segments, body or writer.
     */
    public void init(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
    }

    // REQUEST HELPER METHODS
    protected final User currentUser() {
        return Users.getCurrentUser(request);
    }

    /**
     * Returns the i-th segment after the leading slash, or null when the segment is absent or
     * blank. Every "/r/" is first turned into "/". For example, "/r/book/42" becomes "/book/42"
     * and splits into ["", "book", "42"], so pathSegment(0) is "book", pathSegment(1) is "42", and
     * pathSegment(2) needs length 4 and returns null.
     */
    protected final String pathSegment(int i) {
        if (pathSegments == null) {
            pathSegments = request.getServletPath().replace("/r/", "/").split("/");
        }
        if (pathSegments.length < (i + 2)) return null;
        String s = pathSegments[i + 1];
        return s == null || StringUtils.isBlank(s) ? null : s;
    }

    protected final int pathInt(int i, int dflt) {
        String s = pathSegment(i);
        // A missing or non-numeric segment gives dflt. A segment such as "1.5" passes isCreatable
        // but makes Integer.parseInt throw NumberFormatException.
        return NumberUtils.isCreatable(s) ? Integer.parseInt(s) : dflt;
    }

    /**
     * Blank values such as "   " count as absent and give null. Any other value is returned
     * untrimmed.
     */
    protected final String stringParameter(String name) {
        String s = request.getParameter(name);
        return s == null || StringUtils.isBlank(s) ? null : s;
    }

    protected final int intParameter(String name, int dflt) {
        String s = stringParameter(name);
        // Follows the same rules as pathInt, applied to the request parameter.
        return NumberUtils.isCreatable(s) ? Integer.parseInt(s) : dflt;
    }

    /**
     * A missing or blank parameter gives 0. Any other non-numeric value makes Double.parseDouble
     * throw NumberFormatException.
     */
    protected final double doubleParameter(String name) {
        String s = stringParameter(name);
        return s == null ? 0 : Double.parseDouble(s);
    }

    /**
     * Only the exact lowercase "true" gives true. "TRUE", "1" or a missing parameter all give
     * false.
     */
    protected final boolean boolParameter(String name) {
        String s = stringParameter(name);
        return "true".equals(s);
    }

    /**
     * Casts the cached body, so a body that parses to a different JSON kind throws
     * ClassCastException.
     */
    protected final JsonObject requestJson() {
        return (JsonObject) readJson();
    }

    /**
     * Reads the whole body once, joining the lines without their line breaks, and caches the
     * parsed result. A read or parse failure is rethrown wrapped in a RuntimeException. Later
     * calls return the cache, which matters because the request reader can only be consumed once.
     */
    private JsonValue readJson() {
        if (jsonBody == null) {
            try {
                StringBuilder sb = new StringBuilder();
                String str;
                BufferedReader reader = request.getReader();
                while ((str = reader.readLine()) != null) {
                    sb.append(str);
                }
                jsonBody = new JsonParser(sb.toString()).parseValue();
            }
            catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return jsonBody;
    }

    /**
     * Prefers q_keyword over keyword. The result is trimmed, and is null when both parameters are
     * missing or blank.
     */
    protected final String keyword() {
        String s = stringParameter("q_keyword");
        if (s == null) {
            s = stringParameter("keyword");
        }
        return StringUtils.trim(s);
    }

    // WRITE HELPER METHODS

    protected final void writeText(XmlWriter xml) {
        print(xml.toString());
    }

    /**
     * A null Html writes nothing. If rendering throws, the trace from ErrorType.getTrace is
     * written inside a pre block in place of the page.
     */
    protected final void writeHtml(Html html) {
        if (html == null) return;
        try {
            print(html.toString());
        }
        catch (Throwable e) {
            print("<pre class=\"code\">" + ErrorType.getTrace(e) + "</pre>");
        }
    }

    /**
     * Null text writes nothing. Text longer than WRITE_MAX_LENGTH is written in slices, and
     * shorter text in one write. Every call flushes, which commits the response, so headers must
     * be set before the first print.
     */
    protected final void print(String text) {
        if (text == null) return;
        // Must come before any write, so the content type and charset are settled before getWriter
        // fixes the encoding.
        ensureWriter();
        int length = text.length();
        if (length > WRITE_MAX_LENGTH) {
            char[] charArray = text.toCharArray();
            for (int i = 0; i < length; i += WRITE_MAX_LENGTH) {
                writer.write(charArray, i, Math.min(WRITE_MAX_LENGTH, length - i));
                writer.flush();
            }
        }
        else {
            writer.write(text);
            writer.flush();
        }
    }

    /**
     * Sets the content type, then writes the whole array to the output stream. A failure whose
     * root cause is a SocketException, such as a dropped connection, is only logged at FINE. Any
     * other failure is rethrown wrapped.
     */
    protected final void writeBytes(String contentType, byte[] bytes) {
        response.setContentType(contentType);
        ServletOutputStream os;
        try {
            os = response.getOutputStream();
            os.write(bytes);
        }
        catch (Exception e) {
            Throwable cause = ExceptionUtils.getRootCause(e);
            if (cause instanceof SocketException) {
                LOG.fine(cause.toString());
                return;
            }
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the CSS type before print, so ensureWriter keeps it instead of applying its HTML
     * default.
     */
    protected final void writeCss(String text) {
        response.setContentType("text/css; charset=UTF-8");
        print(text);
    }

    /**
     * Gives the action a fresh object to fill, then renders it as the JSON response.
     */
    protected final void writeJsonObject(ThrowingConsumer<JsonObject> action) {
        JsonObject jo = new JsonObject();
        action.accept(jo);
        writeJson(jo);
    }

    protected final void writeJsonArray(Consumer<JsonArray> action) {
        JsonArray array = new JsonArray();
        action.accept(array);
        writeJson(array);
    }

    /**
     * Sets the JSON type before print, so ensureWriter does not fall back to HTML.
     */
    protected final void writeJson(JsonValue json) {
        response.setContentType("application/json; charset=UTF-8");
        print(json.render());
    }

    /**
     * Applies the HTML type only when no type is set yet, so helpers that set their own type first
     * keep it. An IOException from getWriter is rethrown unchecked.
     */
    private void ensureWriter() {
        if (writer == null) {
            if (StringUtils.isBlank(response.getContentType())) {
                response.setContentType("text/html; charset=UTF-8");
            }
            try {
                writer = response.getWriter();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Carries the _l language parameter over to the target URL, inserting it before any fragment.
     * For example, with _l=de, "/a?x=1#top" becomes "/a?x=1&_l=de#top" and "/b" becomes
     * "/b?_l=de".
     */
    protected final void redirect(String url) {
        String lang = stringParameter("_l");
        if (lang != null) {
            String addition;
            if (!url.contains("?")) {
                addition = "?_l=" + lang;
            }
            else {
                addition = "&_l=" + lang;
            }
            int hashIndex = url.indexOf('#');
            if (hashIndex == -1) {
                url += addition;
            }
            else {
                url = url.substring(0, hashIndex) + addition + url.substring(hashIndex);
            }
        }
        try {
            // CR and LF are stripped, so the URL stays on the single Location header line.
            if (url != null) url = url.replace("\n", "").replace("\r", "");
            response.sendRedirect(url);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The type comes from the servlet context's mime mapping for the file name, with
     * application/octet-stream as the fallback. Length and disposition are set before streaming
     * starts, because headers cannot change once the body is sent.
     */
    protected final void sendAttachment(File file) {
        String fileName = file.getName();
        ServletContext ctx = request.getServletContext();
        String mime = ctx.getMimeType(fileName);
        response.setContentType(mime != null ? mime : "application/octet-stream");
        response.setContentLengthLong(file.length());
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
        streamFile(file);
    }

    protected final void sendImage(File file) {
        sendImageFile(file, false);
    }

    /**
     * Does nothing when the file is null or missing. The type is always image/png. With delete
     * true, the file is removed only after streamFile returns; if streamFile throws, the file
     * stays.
     */
    protected final void sendImageFile(File file, boolean delete) {
        if (file == null || !file.exists()) {
            return;
        }
        response.setContentType("image/png");
        streamFile(file);
        if (delete) {
            FileOps.deleteFile(file);
        }
    }

    /**
     * Copies the file in 4 KB chunks and flushes after each chunk. The input stream is closed in
     * every case through the finally block.
     */
    protected final void streamFile(File file) {
        BufferedInputStream br = null;
        try {

            br = new BufferedInputStream(Files.newInputStream(file.toPath()));

            byte[] buffer = new byte[4096];
            ServletOutputStream os = response.getOutputStream();
            int length;
            while ((length = br.read(buffer)) != -1) {
                os.write(buffer, 0, length);
                os.flush();
            }
        }
        catch (Exception e) {
            Throwable cause = ExceptionUtils.getRootCause(e);
            // When getRootCause gives null, e itself is examined.
            if (cause == null) {
                cause = e;
            }
            // A SocketException means the client cancelled the download. It is only logged at FINE
            // and swallowed.
            if (cause instanceof SocketException) {
                LOG.fine(cause + " File download is canceled " + file.getName());
            }
            else if (cause.getClass() == IOException.class) {
                LOG.fine(cause + " File download is failed " + file.getName());
            }
            else {
                throw new RuntimeException(e);
            }
        }
        finally {
            AppUtils.textHelper.closeQuietly(br);
        }
    }

    protected final void sendFile(String name, File file, Long size) {
        sendFileAs(name, file, "application/octet-stream", size);
    }

    /**
     * Sets Cache-Control only when none is set yet, so a value set earlier by the caller wins. The
     * disposition header is built by WebUtils.getAttachmentHeader from the name and the request.
     */
    protected final void sendFileAs(String name, File file, String type, Long size) {
        response.setContentType(type);
        if (response.getHeader("Cache-Control") == null) {
            response.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
        }
        response.setHeader("Content-Disposition", WebUtils.getAttachmentHeader(name, request));
        response.setHeader("Content-Length", String.valueOf(size));
        streamFile(file);
    }

    /**
     * A null upload ends in a 404 exception. Otherwise the upload's name, file, content type and
     * size drive sendFileAs.
     */
    protected void download(Upload upload) {
        if (upload == null) {
            throw ErrorType.ERROR_404.newException();
        }
        String name = upload.getName();
        File file = upload.getFile();
        String type = upload.getContentType();
        sendFileAs(name, file, type, upload.getSize());
    }

    protected static JsonObject errorJson(String messageKey) {
        return new JsonObject("error", I18n.translate(messageKey));
    }

    protected final boolean isPost() {
        return request.getMethod().equalsIgnoreCase("POST");
    }

    /**
     * Renders the parameters as {name: v1;v2, other: v}, in the order getParameterNames returns
     * them. Each value of a parameter whose name contains "password" (case-sensitive) is replaced
     * by ****.
     */
    protected final String describeParams() {
        StringBuilder buf = new StringBuilder();
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String[] values = request.getParameterValues(name);
            if (values == null) {
                continue;
            }
            if (buf.length() == 0) {
                buf.append("{");
            }
            else {
                buf.append(", ");
            }
            buf.append(name).append(": ");
            for (int i = 0; i < values.length; i++) {
                if (i != 0) {
                    buf.append(";");
                }
                if (name.contains("password")) {
                    buf.append("****");
                }
                else {
                    buf.append(values[i]);
                }
            }
        }
        buf.append("}");
        return buf.toString();
    }

    /**
     * A null upload sends a 404 status instead of throwing. The disposition uses the upload's
     * display name in HTML mode. The file itself is served by a new FileSender.
     */
    protected final void sendUpload(Upload upload) {
        try {
            if (upload == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            response.setHeader("Content-Disposition", "filename=\"" + upload.getDisplayName(TextMode.HTML) + "\"");
            FileSender sender = new FileSender();
            sender.serve(request, response, true, upload.getFile());
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Hands the file straight to FileSender without setting any headers first.
     */
    protected final void sendFileDirect(File file) {
        try {
            FileSender sender = new FileSender();
            sender.serve(request, response, true, file);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets the JSON type before getWriter, so the UTF-8 charset applies to the writer. The
     * consumer then writes through a JsonStreamer. An IOException from getWriter is rethrown
     * unchecked.
     */
    protected final void writeJsonStream(Consumer<JsonStreamer> consumer) {
        response.setContentType("application/json; charset=UTF-8");
        try {
            JsonStreamer streamer = new JsonStreamer(response.getWriter());
            consumer.accept(streamer);
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Formats millis with WebUtils' HTTP date format. This only has an effect if called before the
     * response is committed.
     */
    protected final void setLastModified(long millis) {
        response.setHeader("Last-Modified", WebUtils.getHttpDateFormat().format(new Date(millis)));
    }
}
