/*
 * Wraps one GET or POST call made through HttpURLConnection. Headers and either form parameters or
 * a JSON body are collected first. openConnection then builds the connection, appending the
 * encoded parameters to the query for GET or writing them as the request body for POST. The status
 * and header getters open that connection on first use and cache it; readBody opens a separate
 * connection on each call, and download replaces the cached one. Download progress is kept in an
 * AtomicInteger that getProgress can read from another thread while download runs, and checked
 * failures surface as RuntimeException.
 */
package com.zensario.base.tool.net;

import com.zensario.json.JsonObject;
import com.zensario.json.JsonParser;
import com.zensario.util.AppUtils;
import com.zensario.util.FileIoUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpRequest {

    private final String url;
    private final HttpMethod method;
    /**
     * Applied to every connection openConnection creates; getHeaders hands out this live map, so
     * entries added through it are sent too.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * URL-encoded by encodeForm, which ignores them while jsonBody is set.
     */
    private final Map<String, String> formParams = new HashMap<>();
    /**
     * When non-null, encodeForm renders this instead of formParams.
     */
    private JsonObject jsonBody;

    /**
     * Percentage written by download and clamped to 100 by getProgress.
     */
    private final AtomicInteger progress = new AtomicInteger();
    /**
     * Null until a getter or download opens it; later status and header reads reuse it.
     */
    private HttpURLConnection connection;

    public HttpRequest(String url) {
        this(url, HttpMethod.GET);
    }

    public HttpRequest(String url, HttpMethod method) {
        this.url = url;
        this.method = method;
    }

    public final Map<String, String> getHeaders() {
        return headers;
    }

    public final void addHeader(String name, String value) {
            headers.put(name, value);
    }

    public final void addFormParam(String name, String value) {
            formParams.put(name, value);
    }

    public final String getHeaderField(String name) {
        try {
            // Only GET needs an explicit connect, because for POST openConnection has already
            // connected while writing the body; later calls read the same response.
            if (connection == null) {
                connection = openConnection();
                if (method == HttpMethod.GET) {
                    connection.connect();
                }
            }
            return connection.getHeaderField(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final Map<String, List<String>> getHeaderFields() {
        try {
            // Same lazy open-and-cache as getHeaderField.
            if (connection == null) {
                connection = openConnection();
                if (method == HttpMethod.GET) {
                    connection.connect();
                }
            }
            return connection.getHeaderFields();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final StringBuilder readBody(String charset) {
        BufferedReader reader = null;
        try {
            // Opens its own connection rather than the cached one, so for POST the body is sent
            // again on each call.
            HttpURLConnection con = openConnection();
            // A 200 reads the normal stream and any other status reads the error stream, so error
            // bodies come back as content instead of throwing.
            InputStream is = con.getResponseCode() == HttpURLConnection.HTTP_OK ? con.getInputStream() : con.getErrorStream();
            reader = new BufferedReader(new InputStreamReader(is, charset));
            StringBuilder content = new StringBuilder();

            String line;
            while((line = reader.readLine()) != null) {
                // readLine drops the original terminator, so each line gets AppUtils' separator
                // re-appended and CRLF and LF bodies come back alike.
                content.append(line).append(AppUtils.lineSeparator());
            }

            return content;
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            FileIoUtils.closeQuietly(reader);
        }
    }

    public final void download(File dest) {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            // Replaces any cached connection, so later getResponseCode or getHeaderField calls
            // report this download's response.
            connection = openConnection();
            in = new BufferedInputStream(connection.getInputStream());
            out = new BufferedOutputStream(Files.newOutputStream(dest.toPath()));
            // A missing Content-Length header makes this parse fail, and the failure surfaces as
            // RuntimeException.
            long total = new Long(connection.getHeaderField("Content-Length"));
            long sizeRead = 0;
            byte data[] = new byte[1024];
            int count;
            while((count = in.read(data)) != -1) {
                out.write(data, 0, count);
                sizeRead += count;
                // The 100l literal keeps the product in long so large files don't overflow int;
                // e.g. with a total of 2048 bytes, after the first 1024 bytes progress is
                // 100*1024/2048 = 50.
                progress.set((int) (100l * sizeRead / total));
            }
            // Set explicitly so a finished download reads 100 even if the bytes read fell short of
            // Content-Length.
            progress.set(100);
        } catch(Exception e) {
            throw new RuntimeException(e);
        } finally {
            FileIoUtils.closeQuietly(in, out);
        }
    }

    public final JsonObject toJson() {
        // Goes through readBody, so a non-200 response's error body is parsed as well.
        return new JsonParser(readBody("UTF-8").toString()).parseObject();
    }

    public final int getResponseCode() {
        try {
            if (connection == null) {
                connection = openConnection();
                if (method == HttpMethod.GET) {
                    connection.connect();
                }
            }
            return connection.getResponseCode();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public final int getProgress() {
        // Progress can pass 100 when more bytes arrive than Content-Length announced.
        return Math.min(100, progress.get());
    }

    /**
     * For POST, the headers are applied and the body is written here, which already connects. GET
     * connections get the same custom headers.
     */
    private HttpURLConnection openConnection() throws IOException {
        if (method == HttpMethod.GET) {
            String url = this.url;
            if (!formParams.isEmpty()) {
                url += "?" + encodeForm();
            }
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod(method.toString());
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }
            return con;
        } else if (method == HttpMethod.POST) {
            HttpURLConnection con = (HttpURLConnection) new URL(this.url).openConnection();
            con.setRequestMethod(method.toString());
            con.setDoInput(true);
            con.setDoOutput(true);
            // Redirects are not followed for POST, so a 3xx status reaches the caller as is.
            con.setInstanceFollowRedirects(false);

            for(Map.Entry<String, String> entry : headers.entrySet()) {
                con.setRequestProperty(entry.getKey(), entry.getValue());
            }

            con.setDoOutput(true);
            OutputStreamWriter writer = null;
            try {
                // getOutputStream connects the request, which is why callers skip connect() for
                // POST; headers therefore have to be set before this line.
                writer = new OutputStreamWriter(con.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(encodeForm());
                writer.flush();
                return con;
            } finally {
                // Closing the writer ends the request body; the connection stays usable for
                // reading the response.
                FileIoUtils.closeQuietly(writer);
            }
        } else {
            // ANY, the only other constant, and a null method both end here.
            throw new IllegalStateException("only_get_or_post_method_allowed");
        }
    }

    private String encodeForm() throws UnsupportedEncodingException {
        // A JSON body takes precedence over formParams whenever it is set.
        if (jsonBody != null) {
            return jsonBody.render();
        }

        StringBuilder sb = new StringBuilder();
        // HashMap iteration order is unspecified, so the order of the pairs can vary between runs.
        for(Map.Entry<String, String> entry : formParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return sb.toString();
    }

    /**
     * Takes effect only if called before a connection is opened, since openConnection reads
     * jsonBody at that point.
     */
    public final void setJsonBody(JsonObject jsonBody) {
        this.jsonBody = jsonBody;
    }
}
