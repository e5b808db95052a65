package com.zensario.base.web;

import com.zensario.base.controller.BaseController;
import com.zensario.book.domain.Book;
import com.zensario.html.layout.Page;
import com.zensario.html.page.LicenseErrorPage;
import com.zensario.json.JsonParser;
import com.zensario.json.JsonValue;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * {@linkplain javax.servlet.http.HttpServletResponse} 에 대한 유틸성 작업 모음입니다.
 */
public final class WebUtils {

    private WebUtils() {
    }

    /**
     * Body 의 JSON 데이터를 읽어들입니다.
     *
     * @param request : 요청 객체
     * @return : JSON 파싱 값
     */
    public static JsonValue readJsonBody(HttpServletRequest request) {
        try {
            StringBuilder payload = new StringBuilder();
            BufferedReader reader = request.getReader();
            String line;
            // readLine strips line terminators, so a multi-line body is joined without newlines;
            // JSON tolerates this, but string values that spanned lines lose their breaks.
            while ((line = reader.readLine()) != null) {
                payload.append(line);
            }

            JsonParser parser = new JsonParser(payload.toString());
            return parser.parseValue();
        } catch (Exception e) {
            // Any read or parse failure, including malformed JSON, surfaces as an unchecked
            // RuntimeException wrapping the cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * JSON 내용을 응답으로 출력합니다.
     *
     * @param response : 응답 객체
     * @param json     : JSON 객체
     */
    public static void writeJson(HttpServletResponse response, JsonValue json) {
        // A null value writes nothing at all, not even a content type, so the response stays
        // empty.
        if (json == null) {
            return;
        }
        response.setContentType("application/json; charset=UTF-8");
        writeChunked(response, json.render());
    }

    /**
     * JSON 내용을 응답으로 출력합니다.
     *
     * @param response : 응답 객체
     * @param content  : 출력할 JSON 내용
     */
    public static void writeJson(HttpServletResponse response, String content) {
        if (content == null) {
            return;
        }
        response.setContentType("application/json; charset=UTF-8");
        writeChunked(response, content);
    }

    /**
     * 텍스트 줄을 응답으로 출력합니다.
     *
     * @param response : 응답
     * @param content  : 출력할 컨텐츠
     */
    public static void writeText(HttpServletResponse response, String content) {
        if (content == null) {
            return;
        }
        response.setContentType("text/plain; charset=UTF-8");
        writeChunked(response, content);
    }

    /**
     * HTML 내용을 응답으로 출력합니다.
     *
     * @param response : 응답 객체
     * @param content  : 출력할 HTML 내용
     */
    public static void writeHtml(HttpServletResponse response, String content) {
        if (content == null) {
            return;
        }
        response.setContentType("text/html; charset=UTF-8");
        writeChunked(response, content);
    }

    /**
     * 라이선스 입력 오류 페이지를 출력합니다.
     *
     * @param response  : 응답 객체
     * @param errorPage : 입력 오류 페이지 정보
     */
    public static void writeLicenseErrorPage(HttpServletResponse response, LicenseErrorPage errorPage) {
        // Unlike the other writers this has no null guard; a null errorPage fails with a
        // NullPointerException.
        response.setContentType("text/html; charset=UTF-8");
        writeChunked(response, errorPage.render());
    }

    /**
     * HTML 웹페이지 컨텐츠를 출력합니다.
     *
     * @param response : 응답 객체
     * @param page     : 출력할 페이지
     */
    public static void writePage(HttpServletResponse response, Page page) {
        if (page == null) {
            throw new IllegalArgumentException();
        }
        // The system property overrides the cache policy; a blank or missing value falls back to
        // the no-store default below.
        String cacheControl = System.getProperty("3rabbitz.cache_control");
        if (StringUtils.isBlank(cacheControl)) {
            cacheControl = "private, no-cache, no-store, max-age=0, must-revalidate";
        }
        // The header is set before writeHtml so it precedes the first flush, which commits the
        // response headers.
        response.addHeader("Cache-Control", cacheControl);
        writeHtml(response, page.render());
    }

    private static void writeChunked(HttpServletResponse response, String content) {
        try {
            PrintWriter writer = response.getWriter();
            // Large content is written in 10000-char slices with a flush after each; for 25000
            // chars that is writes of 10000, 10000 and 5000.
            int max = BaseController.WRITE_MAX_LENGTH;
            int offset = 0;
            int total = content.length();
            if (total > max) {
                char[] c = content.toCharArray();
                while (offset < total) {
                    int length = Math.min(max, total - offset);
                    writer.write(c, offset, length);
                    writer.flush();
                    // Advancing by max rather than length is fine because the loop ends once
                    // offset reaches or passes total.
                    offset += max;
                }
            } else {
                writer.write(content);
                writer.flush();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 클라이언트의 OS 정보를 읽어들입니다.
     *
     * @param request : 클라이언트 요청
     * @return : 클라이언트 OS 명칭
     */
    public static String getClientOs(HttpServletRequest request) {
        // Windows is the default for a missing header or any agent naming neither Linux nor Mac.
        String os = "windows";
        String userAgent = request.getHeader("User-Agent");
        if (userAgent != null) {
            // Linux is tested before Mac, so an agent containing both is reported as linux.
            if (userAgent.contains("Linux")) {
                os = "linux";
            } else if (userAgent.contains("Mac")) {
                os = "mac";
            }
        }
        return os;
    }

    /**
     * 클라이언트 요청 메서드를 알아냅니다.
     *
     * @param request : 클라이언트 요청
     * @return : POST 요청 여부
     */
    public static boolean isPost(HttpServletRequest request) {
        return request.getMethod().equalsIgnoreCase("POST");
    }

    /**
     * 클라이언트 요청 메서드를 알아냅니다.
     *
     * @param request : 클라이언트 요청
     * @return : GET 요청 여부
     */
    public static boolean isGet(HttpServletRequest request) {
        return request.getMethod().equalsIgnoreCase("GET");
    }

    /**
     * 3rabbitz 에서 주고받는 비동기 요청인지 알아냅니다.
     *
     * @param request : 클라이언트 요청
     * @return : 비동기 요청 여부
     */
    public static boolean isAjax(HttpServletRequest request) {
        // Either the standard XHR marker or the application's own fetch header counts as an
        // asynchronous request.
        return "XMLHttpRequest".equals(request.getHeader("X-Requested-With")) ||
                "true".equals(request.getHeader("3rabbitz-Fetch"));
    }

    /**
     * 지정된 이름의 쿠키값을 읽어들입니다.
     *
     * @param request : 클라이언트 요청
     * @param name    : 쿠키 이름
     * @return : 쿠키
     */
    public static Cookie getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The first cookie with a matching name wins; name comparison is case sensitive.
                if (cookie.getName().equals(name)) {
                    return cookie;
                }
            }
        }
        return null;
    }

    public static String loadEulaHtml() {
        try {
            InputStream inputStream = FileOps.getResourceStream(WebUtils.class, "eula_ko.html");
            return IOUtils.toString(inputStream, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 첨부 파일명 헤더 값을 용처에 맞게 변환합니다.
     *
     * @param fileName : 원본 파일명
     * @param request  : 요청
     * @return : 첨부 파일 헤더에 들어갈 파일명 값
     */
    public static String getAttachmentHeader(String fileName, HttpServletRequest request) {
        try {
            String filename = AppUtils.textHelper.sanitizeFileName(fileName);
            String header = request.getHeader("User-Agent");
            String type = "UNKNOWN";
            if (header == null) {
                type = "UNKNOWN";
            } else if (header.contains("MSIE") || header.contains("Trident/7.0") || header.contains("Edge")) {
                type = "MSIE";
            } else if (header.contains("Chrome")) {
                type = "Chrome";
            } else if (header.contains("Opera")) {
                type = "Opera";
            } else {
                type = "Firefox";
            }

            StringBuilder builder = new StringBuilder();
            builder.append("attachment;filename=");
            if (type.equals("MSIE")) {
                // URLEncoder encodes spaces as '+', which browsers would keep literally in a
                // filename, so they become %20.
                builder.append(URLEncoder.encode(filename, "UTF-8")
                        .replaceAll("\\+", "%20"));
            } else {
                // Other browsers get the UTF-8 bytes reinterpreted as ISO-8859-1, so each byte
                // maps to one header character and the client decodes them as UTF-8.
                builder.append("\"").append(new String(filename.getBytes("UTF-8"), StandardCharsets.ISO_8859_1)).append("\"");
            }
            return builder.toString();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 헤더용 날짜 포맷을 얻습니다.
     *
     * @return : 날짜 포맷
     */
    public static DateFormat getHttpDateFormat() {
        // A new instance is returned on each call because SimpleDateFormat is not thread safe;
        // English locale and GMT give the RFC 1123 form, e.g. "Tue, 05 Mar 2024 08:00:00 GMT".
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat;
    }

    /**
     * 텍스트 내 태그 밖의 공백을 &amp;nbsp; 로 변경합니다.
     *
     * @param s : 원본 텍스트
     * @return : 변경된 텍스트
     */
    public static String toNonBreakingSpaces(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        boolean noSpace = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Spaces between '<' and '>' are kept so attribute separators inside tags stay intact;
            // only text spaces become &nbsp;.
            if (c == '<') {
                noSpace = true;
            } else if (c == '>') {
                noSpace = false;
            } else if (!noSpace && (c == ' ')) {
                builder.append("&nbsp;");
                continue;
            }
            builder.append(c);
        }
        return builder.toString();
    }

    /**
     * 다음 단계 헤딩 스타일을 가져옵니다.
     *
     * @param book : 책
     * @return : 다음 단계 스타일
     */
    public static String nextHeadingLevel(Book book) {
        // Each style maps to the level one below it; heading5 and unknown styles yield "none".
        switch (book.getTocOfMainLevel().toLowerCase()) {
            case "chapter_title":
                return "heading1";
            case "heading1":
                return "heading2";
            case "heading2":
                return "heading3";
            case "heading3":
                return "heading4";
            case "heading4":
                return "heading5";
        }
        return "none";
    }

    public static String escapeHtml(String html) {
        return StringEscapeUtils.escapeHtml4(html);
    }
}
