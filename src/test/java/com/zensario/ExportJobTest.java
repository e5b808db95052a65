/*
 * Integration tests that drive the running server over HTTP to build PDF, Word, EPUB and HTML
 * exports and to work with themes and PDF page layouts, then inspect the downloaded bytes. The
 * static client and the shared book are set up once by book(), which export() and ids() call
 * first, so any test can run alone. export() posts a build, waits for the work to finish, then
 * downloads the file. ZIP-based formats are unpacked by entries() into a name-to-text map. PDFs
 * are read through poppler command-line tools by poppler(). Tests that need the Noto fonts or
 * poppler are skipped through Assumptions when the files are missing.
 */
package com.zensario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;

import com.zensario.base.domain.Preference;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonParser;

/** Export jobs over HTTP: PDF, Word, EPUB, HTML zip, themes and PDF page layouts. */
@Order(5)
class ExportJobTest {
    /**
     * The paragraph saved into the shared book's first chapter; PDF, Word, HTML and standard-font
     * tests look for this exact string in their output.
     */
    static final String TEXT = "Quartz lanterns glow softly.";
    /** Debian package fonts-noto-core: the faces the default PDF theme and page layout name. */
    static final Path NOTO = Path.of("/usr/share/fonts/truetype/noto");
    /**
     * Set by book() and used by send() and the helpers, so nothing may call send() before book()
     * has run.
     */
    static HttpClient c;
    /**
     * bookId stays null until book() finishes, and book() uses that null as its run-once flag;
     * chapterId is the shared book's first chapter.
     */
    static String bookId, chapterId;

    /**
     * The lazy ".*?" makes the first "name":"value" pair in the text win, and "(?s)" lets the
     * match span newlines. For example, {"id":"ab12","name":"x"} with "id" gives ab12. If no such
     * pair exists the regex does not match and the whole input comes back unchanged. The name goes
     * into the pattern unescaped, and the value may not contain a quote.
     */
    static String field(String json, String name) {
        return json.replaceAll("(?s).*?\"" + name + "\":\"([^\"]+)\".*", "$1");
    }

    /**
     * POSTs with one extra header: r-file-name for uploads, or Chapter-Id for editor saves.
     */
    static HttpResponse<String> send(String path, String header, String value, HttpRequest.BodyPublisher body) throws Exception {
        return c.send(HttpRequest.newBuilder(URI.create(TestServer.url(path))).header(header, value).POST(body).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** Signs in, uploads the Noto fonts the default PDF theme and layout name, makes a book with one paragraph. */
    static synchronized void book() throws Exception {
        // The null check runs under the method's lock, so concurrent callers build one book, and
        // later calls return at once.
        if (bookId != null) return;
        c = TestServer.admin();
        // A missing font file is skipped here rather than failing; the tests that need a face
        // check for it themselves with an assumption.
        for (String f : new String[] { "NotoSans-Regular", "NotoSans-Bold", "NotoSerif-Regular", "NotoSerif-Bold" })
            if (Files.exists(NOTO.resolve(f + ".ttf"))) assertEquals(200, send("/r/font/upload", "r-file-name", f + ".ttf",
                    HttpRequest.BodyPublishers.ofFile(NOTO.resolve(f + ".ttf"))).statusCode());
        // The save response's first "id" is taken as the new book's id.
        bookId = field(TestServer.post(c, "/r/book/save",
                "{\"type\":\"BOOK\",\"title\":\"Export Book\",\"author\":\"Tester\",\"locale\":\"en\"}").body(), "id");
        // The chapter-save response is ignored; the chapter id is read back from the book's
        // chapter list instead, taking the first id listed.
        TestServer.post(c, "/r/chapter/save/" + bookId, "{\"title\":\"First Steps\",\"type\":\"CHAPTER\",\"hideTocLevel\":\"NONE\"}");
        chapterId = field(TestServer.get(c, "/r/book/get_chapters/" + bookId).body(), "id");
        // The chapter id goes both in the path and in the Chapter-Id header, and the JSON body is
        // built by concatenation, so TEXT must hold no quote or backslash.
        HttpResponse<String> el = send("/r/editor_text/save/" + chapterId, "Chapter-Id", chapterId,
                HttpRequest.BodyPublishers.ofString("{\"type\":\"NORMAL\",\"content\":\"" + TEXT + "\"}"));
        // The save echoes the stored element, so seeing TEXT in it confirms the paragraph landed
        // before any export relies on it.
        assertTrue(el.body().contains(TEXT), el.body());
    }

    /** Starts an export work, waits for it, then downloads the file. */
    static byte[] export(String fmt, String json) throws Exception {
        // Builds from the shared book, creating it first if needed.
        book();
        return export(fmt, bookId, json);
    }

    /**
     * The id may name a book or a single chapter; several tests pass a chapter id to export just
     * that chapter.
     */
    static byte[] export(String fmt, String id, String json) throws Exception {
        // The build response body is handed unchanged to TestServer.awaitWork, which returns the
        // finished work's message.
        HttpResponse<String> w = TestServer.post(c, "/r/" + fmt + "/build/" + id, json);
        assertEquals(200, w.statusCode(), w.body());
        String m = TestServer.awaitWork(c, w.body());
        // Completion alone is not enough: the message must also carry no appError or THROWABLE
        // marker. The whole message is attached so a failed build shows its cause.
        assertTrue(m.contains("\"completed\":true") && !m.contains("appError") && !m.contains("THROWABLE"), m);
        // The download is a plain GET on the same format and id; the body is kept as raw bytes
        // because most formats are binary.
        HttpResponse<byte[]> file = c.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/" + fmt + "/download/" + id))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, file.statusCode(), fmt + " " + m);
        return file.body();
    }

    /**
     * Cuts the build-options JSON at the first occurrence of the kind, for example "pdfThemes",
     * and returns the first id after it, which is the first listed option of that kind. A kind
     * that does not appear gives indexOf -1, and substring(-1) then throws.
     */
    static String ids(String kind) throws Exception {
        book();
        String g = TestServer.get(c, "/r/document_build_controller/get/" + bookId).body();
        return field(g.substring(g.indexOf(kind)), "id");
    }

    /**
     * Builds the whole shared book as PDF, checks the file's start and end markers, checks its
     * text when pdftotext is present, then fetches the single-chapter PDF.
     */
    @Test
    void pdfExportOpensAndHoldsTheChapter() throws Exception {
        Assumptions.assumeTrue(Files.exists(NOTO.resolve("NotoSerif-Regular.ttf")), "needs fonts-noto-core");
        byte[] pdf = export("pdf", "{\"pdfTheme\":\"" + ids("pdfThemes") + "\",\"pdfLayout\":\"" + ids("pdfLayouts") + "\"}");
        // ISO-8859-1 maps each byte to one char, so binary PDF content becomes a string of the
        // same length without decoding errors.
        String raw = new String(pdf, StandardCharsets.ISO_8859_1);
        // trim() drops the line break that may follow the closing %%EOF marker.
        assertTrue(raw.startsWith("%PDF-") && raw.trim().endsWith("%%EOF"), raw.substring(0, 20));
        // Unlike poppler(), this text check is optional: without pdftotext the test still passes
        // on the markers alone.
        if (Files.isExecutable(Path.of("/usr/bin/pdftotext"))) {
            Path file = Files.write(Files.createTempFile("export", ".pdf"), pdf);
            // The "-" argument makes pdftotext write the text to standard output, which is read
            // below.
            Process p = new ProcessBuilder("pdftotext", file.toString(), "-").start();
            String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The temp file is deleted before the assertion, so it is removed whether or not the
            // check fails.
            Files.delete(file);
            assertTrue(text.contains("First Steps") && text.contains(TEXT), text);
        }
        // The per-chapter download comes back as a string; its header is checked in the same way
        // as the full book's.
        HttpResponse<String> chapter = TestServer.get(c, "/r/pdf/download_chapter/" + bookId + "/" + chapterId);
        assertTrue(chapter.statusCode() == 200 && chapter.body().startsWith("%PDF-"), chapter.body());
    }

    /**
     * A .docx is a ZIP archive; the content-types entry must declare the main document part, and
     * document.xml must hold the paragraph.
     */
    @Test
    void wordExportHoldsTheParagraph() throws Exception {
        // The Word build is given the first PDF theme id as its wordTheme.
        byte[] docx = export("word", "{\"wordTheme\":\"" + ids("pdfThemes") + "\"}");
        assertTrue(entry(docx, "[Content_Types].xml").contains("wordprocessingml.document.main"));
        assertTrue(entry(docx, "word/document.xml").contains(TEXT));
    }

    /**
     * Requires a spacing element with w:after="200" sitting directly inside the document's
     * paragraph defaults, with only whitespace between the three tags.
     */
    @Test
    void wordStylesKeepParagraphSpacingInParagraphDefaults() throws Exception {
        String styles = entry(export("word", "{\"wordTheme\":\"" + ids("pdfThemes") + "\"}"), "word/styles.xml");
        assertTrue(styles.matches("(?s).*<w:pPrDefault>\\s*<w:pPr>\\s*<w:spacing [^>]*w:after=\"200\".*"), styles);
    }

    /**
     * Unpacks the whole archive on each call; a missing entry yields "" so the callers' contains
     * checks fail instead of throwing a NullPointerException.
     */
    static String entry(byte[] zip, String name) throws Exception {
        return entries(zip).getOrDefault(name, "");
    }

    /**
     * An EPUB is a ZIP archive whose first entry must be the uncompressed mimetype file. It must
     * also carry the chapter page, and a stylesheet that the package file references.
     */
    @Test
    void epubExportHoldsTheChapterAndStyles() throws Exception {
        byte[] epub = export("epub", "{\"epubTheme\":\"" + ids("webThemes") + "\"}");
        // A ZIP local file header has 30 fixed bytes followed by the entry name, so bytes 30 to 37
        // spell the first entry's name when that entry is "mimetype".
        assertEquals("mimetype", new String(epub, 30, 8, StandardCharsets.ISO_8859_1), "mimetype comes first");
        assertEquals("application/epub+zip", entry(epub, "mimetype"));
        assertTrue(entry(epub, "OPS/chapter_01.xhtml").contains(TEXT));
        assertTrue(entry(epub, "OPS/book.opf").contains("css/book.css") && !entry(epub, "OPS/css/book.css").isEmpty());
    }

    /**
     * Checks two refusals: a download with nothing built, and a build whose options lack the
     * theme.
     */
    @Test
    void downloadBeforeAnyBuildIsNotFound() throws Exception {
        book();
        // No test builds a Word file for the shared first chapter, so this download has no file to
        // serve.
        assertEquals(404, TestServer.get(c, "/r/word/download/" + chapterId).statusCode());
        HttpResponse<String> noTheme = TestServer.post(c, "/r/pdf/build/" + bookId, "{}");
        // An empty option set must be refused with an error status and must not start a work,
        // since no uuid appears in the reply.
        assertTrue(noTheme.statusCode() >= 400 && !noTheme.body().contains("uuid"), noTheme.body());
    }

    /**
     * Covers the theme endpoints: list, view, style read, an unknown id, the POST-only copy, and
     * that a copy keeps the original's font.
     */
    @Test
    void themesListViewStyleAndCopy() throws Exception {
        String pdfTheme = ids("pdfThemes");
        assertTrue(TestServer.get(c, "/r/theme/load").body().contains("Default PDF Theme"));
        assertEquals(200, TestServer.get(c, "/r/theme/view/" + pdfTheme).statusCode());
        HttpResponse<String> style = TestServer.get(c, "/r/theme/get_style/" + pdfTheme + "/general");
        assertTrue(style.body().contains("NotoSerif-Regular"), style.body());
        // An id of the right shape that names no theme must give 404 rather than an error page.
        assertEquals(404, TestServer.get(c, "/r/theme/view/0000000000000000").statusCode());
        assertEquals(400, TestServer.get(c, "/r/theme/copy/" + pdfTheme).statusCode(), "copy is POST only");
        HttpResponse<String> copy = TestServer.post(c, "/r/theme/copy/" + pdfTheme, "{}");
        String copyId = field(copy.body(), "id");
        // The copy needs a fresh id and a name that ends with the source's name, so any prefix is
        // allowed, and the reply must not say the name was cut short.
        assertTrue(!copyId.equals(pdfTheme) && field(copy.body(), "name").endsWith("Default PDF Theme")
                && !copy.body().contains("nameTruncated"), copy.body());
        assertTrue(TestServer.get(c, "/r/theme/get_style/" + copyId + "/general").body().contains("NotoSerif-Regular"));
    }

    /**
     * Saves a custom-size layout, copies it, then renders a text preview through the default
     * layout and fetches the resulting PNG.
     */
    @Test
    void pdfPageLayoutsCreateCopyAndPreviewText() throws Exception {
        String layout = ids("pdfLayouts");
        assertTrue(TestServer.get(c, "/r/pdf_page_layout/load").body().contains("Default PDF Page Layout"));
        assertEquals(200, TestServer.get(c, "/r/pdf_page_layout/view/" + layout).statusCode());
        // A CUSTOM paper size takes explicit width and height (11 by 18 here), with margins given
        // for inside and outside on each side.
        HttpResponse<String> saved = TestServer.post(c, "/r/pdf_page_layout/save", "{\"name\":\"Pocket\",\"locale\":\"en\","
                + "\"paperSize\":\"CUSTOM\",\"width\":11,\"height\":18,\"marginTop\":1.5,\"marginBottom\":1.5,"
                + "\"marginInsideLeft\":1,\"marginOutsideLeft\":1,\"marginInsideRight\":1,\"marginOutsideRight\":1}");
        assertTrue(saved.body().contains("Pocket"), saved.body());
        HttpResponse<String> copy = TestServer.post(c, "/r/pdf_page_layout/copy/" + field(saved.body(), "id"), "{}");
        assertTrue(field(copy.body(), "name").endsWith("Pocket") && !copy.body().contains("nameTruncated"), copy.body());
        // Placed after the layout checks, so those still run on a machine without the Noto fonts
        // and only the preview is skipped.
        Assumptions.assumeTrue(Files.exists(NOTO.resolve("NotoSans-Regular.ttf")), "needs fonts-noto-core");
        HttpResponse<String> preview = TestServer.post(c, "/r/pdf_page_layout/preview_text/" + layout, "{\"text\":\"Page 1\","
                + "\"fontFamily\":\"NotoSans-Regular\",\"color\":\"#000000\",\"fontSize\":\"10pt\",\"lineHeight\":\"1.5\","
                + "\"textAlign\":\"left\",\"width\":\"200px\"}");
        // The JSON reply escapes slashes as "\/", so they are restored before the relative URL is
        // built.
        String url = field(preview.body(), "url").replace("\\/", "/");
        HttpResponse<byte[]> png = c.send(HttpRequest.newBuilder(URI.create(TestServer.url(url))).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, png.statusCode(), preview.body());
        // A PNG file starts with the byte 0x89 followed by the letters "PNG", which sit at offsets
        // 1 to 3.
        assertEquals("PNG", new String(png.body(), 1, 3, StandardCharsets.ISO_8859_1));
    }

    /**
     * Sets a copied theme's normal style to justified text with hyphen line breaks, adds a chapter
     * of long words, and expects pdftotext to show a word broken with a hyphen at a line end.
     */
    @Test
    void justifiedPdfThemeHyphenatesLongLines() throws Exception {
        Assumptions.assumeTrue(Files.exists(NOTO.resolve("NotoSerif-Regular.ttf")), "needs fonts-noto-core");
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/pdftotext")), "needs poppler-utils");
        book();
        // Works on a copy so the default theme, which other tests read, keeps its settings.
        String theme = field(TestServer.post(c, "/r/theme/copy/" + ids("pdfThemes"), "{}").body(), "id");
        assertEquals(200, TestServer.post(c, "/r/theme/update_style/" + theme + "/normal",
                "{\"properties\":{\"text_align\":\"justify\",\"line_break\":\"hyphens\"}}").statusCode());
        // Adds a second chapter to the shared book; its id is looked up in the chapter list below.
        TestServer.post(c, "/r/chapter/save/" + bookId, "{\"title\":\"Long Lines\",\"type\":\"CHAPTER\",\"hideTocLevel\":\"NONE\"}");
        String chapters = TestServer.get(c, "/r/book/get_chapters/" + bookId).body();
        // The search starts 20 characters past the first chapter's id, so field() skips that id
        // and returns the next one listed, the new chapter's.
        String chapter = field(chapters.substring(chapters.indexOf(chapterId) + 20), "id");
        // Twenty repeats of a sentence of long words give enough full lines for justification to
        // need hyphens.
        HttpResponse<String> el = send("/r/editor_text/save/" + chapter, "Chapter-Id", chapter, HttpRequest.BodyPublishers.ofString(
                "{\"type\":\"NORMAL\",\"content\":\"" + "Accommodation commitment embedded unnecessarily summarizing happiness in bookkeeping. ".repeat(20) + "\"}"));
        assertTrue(el.body().contains("Accommodation"), el.body());
        // The chapter's own PDF.
        byte[] pdf = export("pdf", chapter, "{\"pdfTheme\":\"" + theme + "\",\"pdfLayout\":\"" + ids("pdfLayouts") + "\"}");
        String text = poppler(pdf, "pdftotext", "-layout", "{}", "-");
        // A lowercase letter, a hyphen, a line break and another lowercase letter mark a word
        // split across two lines.
        assertTrue(text.matches("(?s).*[a-z]-\n[a-z].*"), "hyphenated by the built-in patterns: " + text);
    }

    /**
     * Builds a fresh two-chapter book with a heading, a paragraph with an inline footnote, a
     * bullet list and a numbered list. It then checks the markers in the PDF text and the bold
     * face in the font list.
     */
    @Test
    void pdfListsAndFootnotesShowTheirMarkersAndHeadingsPrintBold() throws Exception {
        Assumptions.assumeTrue(Files.exists(NOTO.resolve("NotoSerif-Bold.ttf")), "needs fonts-noto-core");
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/pdftotext")), "needs poppler-utils");
        book();
        // A separate book, so its chapter list holds only the two chapters made here.
        String book = field(TestServer.post(c, "/r/book/save",
                "{\"type\":\"BOOK\",\"title\":\"Lighthouse\",\"author\":\"Tester\",\"locale\":\"en\"}").body(), "id");
        // previous holds the chapter id and the element id of the last save, so elements in the
        // same chapter are chained in order through previous_id.
        String[] chapters = new String[2], previous = { "", "" };
        for (int i = 0; i < 2; i++) {
            TestServer.post(c, "/r/chapter/save/" + book, "{\"title\":\"Watch " + i + "\",\"type\":\"CHAPTER\",\"hideTocLevel\":\"NONE\"}");
            String list = TestServer.get(c, "/r/book/get_chapters/" + book).body();
            // The first pass takes the only chapter's id; the second cuts the list past that id,
            // as in the hyphenation test, to reach the new one.
            chapters[i] = field(i == 0 ? list : list.substring(list.indexOf(chapters[0]) + 20), "id");
        }
        // Each row gives chapter, element type and content; in the lists, "\\n" becomes a JSON
        // newline between items, which start with "* " or "# ".
        for (String[] el : new String[][] { { chapters[0], "HEADING1", "Evening Rounds" }, { chapters[0], "NORMAL", "Light the lamp at dusk<cite><span>Trim the wick first.</span></cite>." },
                { chapters[0], "UNORDERED_LIST", "* Check the harbour chart\\n* Double the mooring lines" },
                { chapters[1], "ORDERED_LIST", "# Polish the brass lens" } }) {
            // previous_id is sent only when this element goes into the same chapter as the last
            // one; a chapter's first element goes without it.
            HttpResponse<String> r = send("/r/editor_text/save/" + el[0], "Chapter-Id", el[0], HttpRequest.BodyPublishers.ofString(
                    "{\"type\":\"" + el[1] + "\",\"content\":\"" + el[2] + "\"" + (el[0].equals(previous[0]) ? ",\"previous_id\":\"" + previous[1] + "\"" : "") + "}"));
            assertEquals(200, r.statusCode(), el[1] + " " + r.body());
            // In the reply the element id appears as id=\"...\" inside an escaped HTML string; the
            // regex pulls the word characters that follow.
            previous = new String[] { el[0], r.body().replaceAll("(?s).*?id=\\\\\"(\\w+).*", "$1") };
        }
        // The default theme itself, not a copy another test made.
        String theme = TestServer.get(c, "/r/document_build_controller/get/" + book).body()
                .replaceAll("(?s).*\"id\":\"(\\w+)\",\"name\":\"Default PDF Theme\".*", "$1");
        // Builds the new book with the theme id picked out just above, rather than the first
        // listed theme.
        byte[] pdf = export("pdf", book, "{\"pdfTheme\":\"" + theme + "\",\"pdfLayout\":\"" + ids("pdfLayouts") + "\"}");
        String text = poppler(pdf, "pdftotext", "-layout", "{}", "-");
        String fonts = poppler(pdf, "pdffonts", "{}");
        // Bullets must come out as U+25CF black circles before each item, and the ordered item
        // must be numbered "1.".
        assertTrue(text.matches("(?s).*\u25cf\\s*Check the harbour chart\\s*\u25cf\\s*Double the mooring lines.*1\\.\\s*Polish the brass lens.*"), text);
        // The marker must follow "dusk" directly, and the note text must appear later after its
        // own "1." at the page foot.
        assertTrue(text.matches("(?s).*dusk1\\..*1\\.\\s*Trim the wick first\\..*"), "the footnote's number, in the text and at the page foot: " + text);
        assertTrue(fonts.contains("NotoSerif-Bold"), "the heading's bold face: " + fonts);
    }

    /**
     * A TreeMap keeps names sorted, so the printed key sets in failure messages are stable. Each
     * entry is read to its end and decoded as UTF-8, so binary entries are kept only as garbled
     * text, and a repeated name keeps its last body.
     */
    static Map<String, String> entries(byte[] zip) throws Exception {
        Map<String, String> all = new TreeMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null;)
                all.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return all;
    }

    /**
     * The HTML export is a ZIP archive: the book's data script must hold the paragraph, the shared
     * script and stylesheet must be there, and some page must load the book's script.
     */
    @Test
    void htmlZipHoldsTheBookPagesAndData() throws Exception {
        Map<String, String> zip = entries(export("html", "{\"htmlTheme\":\"" + ids("webThemes") + "\",\"htmlLayout\":\"" + ids("webLayouts") + "\"}"));
        assertTrue(zip.getOrDefault("resource/script/html_" + bookId + ".js", "").contains(TEXT), zip.keySet().toString());
        assertTrue(zip.containsKey("resource/script/html.js") && zip.containsKey("resource/style/wv.css"), zip.keySet().toString());
        assertTrue(zip.entrySet().stream().anyMatch(e -> e.getKey().endsWith(".html") && e.getValue().contains("resource/script/html_" + bookId + ".js")),
                zip.keySet().toString());
    }

    @Test
    void styleZipRoundTripsAThemeThroughImport() throws Exception {
        book();
        // One PDF theme and one web theme are made so the style export holds both kinds.
        String pdf = field(TestServer.post(c, "/r/theme/save", "{\"name\":\"Carried PDF\",\"type\":\"PDF\",\"locale\":\"en\"}").body(), "id");
        String web = field(TestServer.post(c, "/r/theme/save", "{\"name\":\"Carried Web\",\"type\":\"WEB\",\"mode\":\"LIGHT\",\"locale\":\"en\"}").body(), "id");
        // The 17pt indent is a marker used to find this theme's style again after the import.
        assertEquals(200, TestServer.post(c, "/r/theme/update_style/" + pdf + "/normal", "{\"properties\":{\"text_indent\":\"17pt\"}}").statusCode());
        // The style export posts both theme ids and returns the archive as bytes.
        HttpResponse<byte[]> zip = c.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/export_style/export"))).POST(HttpRequest.BodyPublishers.ofString(
                "{\"pdfTheme\":\"" + pdf + "\",\"webTheme\":\"" + web + "\"}")).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, zip.statusCode());
        // The archive is uploaded as a file first, and its upload id is then given to the import
        // endpoint.
        HttpResponse<String> up = send("/r/file/upload", "r-file-name", "style.zip", HttpRequest.BodyPublishers.ofByteArray(zip.body()));
        assertEquals(200, TestServer.post(c, "/r/import_book/import_xml/" + field(up.body(), "id"), "{}").statusCode());
        JsonArray themes = new JsonParser(TestServer.get(c, "/r/theme/load").body()).parseObject().getArray("data");
        List<String> imported = new ArrayList<>();
        // Imported copies are the themes named "Carried..." whose ids differ from the two made
        // here; each one's normal style is fetched.
        for (int i = 0; i < themes.size(); i++)
            if (themes.getObject(i).getString("name").startsWith("Carried") && !List.of(pdf, web).contains(themes.getObject(i).getString("id")))
                imported.add(TestServer.get(c, "/r/theme/get_style/" + themes.getObject(i).getString("id") + "/normal").body());
        assertEquals(2, imported.size(), themes.toString());
        // Each imported style must read as a JSON object, and at least one must keep the 17pt
        // indent.
        assertTrue(imported.stream().allMatch(style -> style.startsWith("{\"")) && imported.stream().anyMatch(style -> style.contains("17pt")),
                imported.toString());
    }

    /**
     * Puts a text item whose content holds nested braces on a design page, exports and reimports
     * the book, and checks that the copy's layout still shows the braces.
     */
    @Test
    void designPageScriptKeepsItsBracesThroughBookExportAndImport() throws Exception {
        book();
        // As used here, newChapter returns the new book's id at index 0 and its chapter's id at
        // index 1.
        String[] ids = DocumentJobTest.newChapter(c, "Designed Cover");
        String el = DocumentJobTest.elementId(DocumentJobTest.editorPost(c, ids[1], "/r/editor_object/save/" + ids[1], "{\"objectType\":\"single_design_page\"}").body());
        assertEquals(200, DocumentJobTest.editorPost(c, ids[1], "/r/single_page_design/update/" + el, "{\"items\":[{\"type\":\"text\",\"page\":\"single_design_page\",\"content\":\"f({a:{b:1}})\",\"style\":{}}]}").statusCode());
        // The book export takes a JSON object that maps each chosen book id to true.
        HttpResponse<byte[]> zip = c.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/export_book/export"))).POST(HttpRequest.BodyPublishers.ofString(
                "{\"" + ids[0] + "\":true}")).build(), HttpResponse.BodyHandlers.ofByteArray());
        HttpResponse<String> up = send("/r/file/upload", "r-file-name", "books.zip", HttpRequest.BodyPublishers.ofByteArray(zip.body()));
        assertEquals(200, TestServer.post(c, "/r/import_book/import_xml/" + field(up.body(), "id"), "{}").statusCode());
        // The imported copy is the book with the same title but a different id; if none is found,
        // copy stays null.
        JsonArray books = new JsonParser(TestServer.post(c, "/r/book/page", "{}").body()).parseObject().getArray("books");
        String copy = null;
        for (int i = 0; i < books.size(); i++)
            if (books.getObject(i).getString("title").equals("Designed Cover") && !books.getObject(i).getString("id").equals(ids[0]))
                copy = books.getObject(i).getString("id");
        String chapter = field(TestServer.get(c, "/r/book/get_chapters/" + copy).body(), "id");
        // The chapter's current revision is viewed to find the id of the copied design-page
        // element.
        String copied = DocumentJobTest.elementId(TestServer.get(c, "/r/chapter_revision/view/" + chapter + "/current_time").body());
        // Setting a layout returns the rendered page, which must still hold the script text with
        // every brace.
        String layout = DocumentJobTest.editorPost(c, chapter, "/r/single_page_design/set_layout/" + copied, "{\"layout\":\"" + ids("pdfLayouts") + "\"}").body();
        assertTrue(layout.contains("f({a:{b:1}})"), TestServer.brief(layout));
    }

    /**
     * A book made with a table-of-contents chapter type must print the heading as text, in Word
     * and in PDF, and never the bare label key.
     */
    @Test
    void tocTitleIsTextInWordAndPdf() throws Exception {
        book();
        String id = field(TestServer.post(c, "/r/book/save", "{\"type\":\"BOOK\",\"title\":\"Contents Book\",\"author\":\"Tester\","
                + "\"locale\":\"en\",\"chapterTypes\":[\"toc\"]}").body(), "id");
        TestServer.post(c, "/r/chapter/save/" + id, "{\"title\":\"Only Chapter\",\"type\":\"CHAPTER\",\"hideTocLevel\":\"NONE\"}");
        String word = entry(export("word", id, "{\"wordTheme\":\"" + ids("pdfThemes") + "\"}"), "word/document.xml");
        // The heading may be wrapped in CDATA inside the Word text run, so the regex allows that
        // wrapper before the words.
        assertTrue(word.matches("(?s).*<w:t>(<!\\[CDATA\\[)?Table of Contents.*") && !word.contains("label.toc"), word);
        // Placed after the Word check, so the Word half still runs on machines without the fonts
        // or poppler.
        Assumptions.assumeTrue(Files.exists(NOTO.resolve("NotoSerif-Regular.ttf")) && Files.isExecutable(Path.of("/usr/bin/pdftotext")));
        String text = poppler(export("pdf", id, "{\"pdfTheme\":\"" + ids("pdfThemes") + "\",\"pdfLayout\":\"" + ids("pdfLayouts") + "\"}"),
                "pdftotext", "{}", "-");
        assertTrue(text.contains("Table of Contents") && !text.contains("label.toc"), text);
    }

    /**
     * With -layout, the contents line must end in a page number right after the chapter title and
     * any dot leaders, before the line break.
     */
    @Test
    void pdfTocShowsEachChaptersPageNumberOnThePage() throws Exception {
        Assumptions.assumeTrue(Files.exists(NOTO.resolve("NotoSerif-Regular.ttf")), "needs fonts-noto-core");
        book();
        String id = field(TestServer.post(c, "/r/book/save", "{\"type\":\"BOOK\",\"title\":\"Numbered Book\",\"author\":\"Tester\","
                + "\"locale\":\"en\",\"chapterTypes\":[\"toc\"]}").body(), "id");
        TestServer.post(c, "/r/chapter/save/" + id, "{\"title\":\"Lone Chapter\",\"type\":\"CHAPTER\",\"hideTocLevel\":\"NONE\"}");
        String text = poppler(export("pdf", id, "{\"pdfTheme\":\"" + ids("pdfThemes") + "\",\"pdfLayout\":\"" + ids("pdfLayouts") + "\"}"),
                "pdftotext", "-layout", "{}", "-");
        // The contents line ends in the chapter's page number, inside the page.
        assertTrue(text.matches("(?s).*Lone Chapter[ .]*\\d+ *\\n.*"), text);
    }

    /** The chapter, in a new book, that holds the element an editor request saves. */
    static String newBookWith(String title, String path, String json) throws Exception {
        // Uses the shared client, so book() must run first even though the chapter goes in a new
        // book.
        book();
        String[] ids = DocumentJobTest.newChapter(c, title);
        HttpResponse<String> el = DocumentJobTest.editorPost(c, ids[1], path + ids[1], json);
        assertEquals(200, el.statusCode(), el.body());
        return ids[1];
    }

    /** Runs a poppler tool on the PDF (named "{}" in the command) and gives what it printed, errors included. */
    static String poppler(byte[] pdf, String... command) throws Exception {
        // A missing tool aborts the calling test as skipped rather than failed.
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/" + command[0])), "needs poppler-utils");
        Path file = Files.write(Files.createTempFile("export", ".pdf"), pdf);
        // The argument array is cloned so the caller's array keeps its "{}" placeholder; each "{}"
        // becomes the temp file's path.
        String[] line = command.clone();
        for (int i = 0; i < line.length; i++) if (line[i].equals("{}")) line[i] = file.toString();
        // Standard error is merged into the output, which is how callers can spot messages
        // containing "rror".
        Process p = new ProcessBuilder(line).redirectErrorStream(true).start();
        // Reading to end of stream waits until the tool closes its output; the exit code is not
        // checked.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Files.delete(file);
        return out;
    }

    /** The book's PDF in a copy of the default PDF theme whose text is set in the given font; the copy is removed after. */
    static byte[] pdfIn(String font) throws Exception {
        book();
        // A throwaway copy of the first PDF theme, so the default theme's font stays unchanged.
        String theme = field(TestServer.post(c, "/r/theme/copy/" + ids("pdfThemes"), "{}").body(), "id");
        try {
            assertEquals(200, TestServer.post(c, "/r/theme/update_style/" + theme + "/general",
                    "{\"properties\":{\"font_family\":\"" + font + "\"}}").statusCode());
            return export("pdf", "{\"pdfTheme\":\"" + theme + "\",\"pdfLayout\":\"" + ids("pdfLayouts") + "\"}");
        } finally {
            // The finally block removes the copy whether the build succeeded or threw.
            assertEquals(200, TestServer.post(c, "/r/theme/remove/" + theme, "{}").statusCode());
        }
    }

    /**
     * Builds a chapter with a captioned table whose second row opens with a cell spanning two
     * columns, and checks the cells' order and columns in the laid-out text.
     */
    @Test
    void pdfShowsTheTablesCells() throws Exception {
        // The escaped quotes around 2 become plain quotes in the stored HTML: \" in the JSON,
        // written as \\\" in Java.
        String chapter = newBookWith("Gems", "/r/editor_table/save/", "{\"type\":\"TABLE\",\"content\":\"<table><caption>Gem prices</caption><tbody>"
                + "<tr><td><p>Amber</p></td><td><p>Cobalt</p></td><td><p>Jade</p></td></tr><tr><td colspan=\\\"2\\\"><p>Onyx</p></td><td><p>Ruby</p></td></tr></tbody></table>\"}");
        String text = poppler(export("pdf", chapter, "{\"pdfTheme\":\"" + ids("pdfThemes") + "\",\"pdfLayout\":\"" + ids("pdfLayouts") + "\"}"),
                "pdftotext", "-layout", "{}", "-");
        assertTrue(text.matches("(?s).*Gem prices.*Amber +Cobalt +Jade.*Onyx +Ruby.*"), text);
        // The cell after a two-column span stands in the third column.
        int jade = -1, ruby = -1;
        // For each word, the column of the last line that holds it is kept, which is the character
        // offset in the -layout output.
        for (String line : text.split("\n")) {
            if (line.contains("Jade")) jade = line.indexOf("Jade");
            if (line.contains("Ruby")) ruby = line.indexOf("Ruby");
        }
        // Allowing one character of drift: if Jade sits at column 40 then Ruby must sit at column
        // 39, 40 or 41.
        assertTrue(Math.abs(jade - ruby) <= 1, text);
    }

    /**
     * Uploads a 40 by 30 PNG, puts it in a chapter as an image element, and checks that the PDF
     * embeds exactly that image and that poppler reports no error while reading the file.
     */
    @Test
    void pdfDrawsTheImage() throws Exception {
        book();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A new TYPE_INT_RGB image has all pixels zero, so it is black, which is what the caption
        // describes.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
        // The upload marks the bytes as an image file through the r-type and r-file-type headers,
        // and its id is used as the element content.
        String upload = field(c.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/file/upload"))).header("r-file-name", "dot.png")
                .header("r-type", "FILE").header("r-file-type", "image/png").POST(HttpRequest.BodyPublishers.ofByteArray(png.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body(), "id");
        String chapter = newBookWith("Pictures", "/r/editor_image/save/", "{\"type\":\"IMAGE\",\"mode\":\"file\",\"content\":\"" + upload
                + "\",\"caption\":\"A dark field\"}");
        byte[] pdf = export("pdf", chapter, "{\"pdfTheme\":\"" + ids("pdfThemes") + "\",\"pdfLayout\":\"" + ids("pdfLayouts") + "\"}");
        String list = poppler(pdf, "pdfimages", "-list", "{}");
        // In pdfimages -list output a row reads page, number, type, width, height; this wants page
        // 1, image 0 at 40 by 30. "rror" matches both "Error" and "error".
        assertTrue(list.matches("(?s).*\\n +1 +0 image +40 +30 .*") && !list.contains("rror"), list);
        assertTrue(!poppler(pdf, "pdftotext", "{}", "-").contains("rror"));
    }

    /**
     * A font name that matches no file must still build, falling back to installed faces, and the
     * shipped font files must exist in the font directory.
     */
    @Test
    void pdfBuildsWithTheFontsTheInstallLays() throws Exception {
        // "Nowhere-Serif" names no font file, so the build has to fall back to other faces.
        String fonts = poppler(pdfIn("Nowhere-Serif"), "pdffonts", "{}");
        // The install copies the shipped fonts; NanumGothic, the fallback face, is uploaded by no test.
        for (String f : new String[] { "NotoSerif-Regular", "NotoSerif-Bold", "NotoSans-Regular", "NotoSans-Bold", "NanumGothic" })
            assertTrue(new File(Preference.FONT_DIR.getDirectory(), f + ".ttf").isFile(), f);
        // pdffonts must list the fallback face and the Noto sans face.
        assertTrue(fonts.contains("NanumGothic") && fonts.contains("NotoSans"), fonts);
    }

    /**
     * Times-Roman is one of the standard Type 1 fonts every PDF reader provides, so pdffonts
     * should list it by that name.
     */
    @Test
    void pdfBuildsInAStandardFont() throws Exception {
        byte[] pdf = pdfIn("Times-Roman");
        assertTrue(poppler(pdf, "pdffonts", "{}").contains("Times-Roman"));
        assertTrue(poppler(pdf, "pdftotext", "{}", "-").contains(TEXT));
    }

    /**
     * Saves an image, a code block and an ordered list into one chapter, then checks the Word XML
     * for the escaped code line, list numbering and the caption text.
     */
    @Test
    void wordKeepsCodeListNumberingAndCaption() throws Exception {
        book();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        String upload = field(c.send(HttpRequest.newBuilder(URI.create(TestServer.url("/r/file/upload"))).header("r-file-name", "dot.png")
                .header("r-type", "FILE").header("r-file-type", "image/png").POST(HttpRequest.BodyPublishers.ofByteArray(png.toByteArray())).build(),
                HttpResponse.BodyHandlers.ofString()).body(), "id");
        String[] ids = DocumentJobTest.newChapter(c, "Mixed");
        // Holds the last saved element's id so each later element is placed after it through
        // previous_id.
        String last = null;
        for (String json : new String[] { "\"type\":\"IMAGE\",\"mode\":\"file\",\"content\":\"" + upload + "\",\"caption\":\"A dark field\"",
                "\"type\":\"CODE\",\"content\":\"int f(int a) {\\n  return a &lt; 2;\\n}\"", "\"type\":\"ORDERED_LIST\",\"content\":\"# Mix the paint\\n# Let it dry\"" }) {
            // Image elements go to the image save endpoint and everything else to the text one.
            HttpResponse<String> el = DocumentJobTest.editorPost(c, ids[1], (json.contains("IMAGE") ? "/r/editor_image/save/" : "/r/editor_text/save/") + ids[1],
                    "{" + (last == null ? "" : "\"previous_id\":\"" + last + "\",") + json + "}");
            assertEquals(200, el.statusCode(), el.body());
            last = DocumentJobTest.elementId(el.body());
        }
        String doc = entry(export("word", ids[1], "{\"wordTheme\":\"" + ids("pdfThemes") + "\"}"), "word/document.xml");
        // The editor keeps code as HTML text: "&lt;" is a "<" of the code.
        assertTrue(doc.contains(">  return a &lt; 2;</w:t>"), doc);
        // The tempered group "(?:(?!</w:p>).)*" stops the match at a paragraph end, so the
        // numbering must sit in the same paragraph as "Mix the paint".
        assertTrue(doc.matches("(?s).*<w:numPr>(?:(?!</w:p>).)*Mix the paint.*"), doc);
        // The caption must be a run that keeps spaces, holding exactly the caption text.
        assertTrue(doc.contains("<w:t xml:space=\"preserve\">A dark field</w:t>"), doc);
    }

    /** The top of the first word of the bbox output that reads as given. */
    static double wordTop(String bbox, String word) {
        // Finds the first word element in the pdftotext -bbox output whose text equals the given
        // word and returns its yMin. A missing word leaves the text unchanged, and parseDouble
        // then throws.
        return Double.parseDouble(bbox.replaceAll("(?s).*?yMin=\"([\\d.]+)\"[^>]*>" + word + "</word>.*", "$1"));
    }

    /**
     * Imports a Word table whose head row and Jade's row are one cell short, enlarges the header
     * cell font, and compares row spacing in the PDF.
     */
    @Test
    void pdfTableEmptySlotsAreCellsOfTheirOwnRow() throws Exception {
        Assumptions.assumeTrue(Files.exists(NOTO.resolve("NotoSerif-Regular.ttf")), "needs fonts-noto-core");
        book();
        // A Word table whose head row and the row of Jade are one cell short: each leaves an empty slot.
        StringBuilder rows = new StringBuilder("<w:tbl>");
        // Each string is one row, split on spaces into cells: Stone gives one cell, then two, then
        // one for Jade, then two.
        for (String row : new String[] { "Stone", "Amber Cobalt", "Jade", "Onyx Ruby" }) {
            rows.append("<w:tr>");
            for (String cell : row.split(" ")) rows.append("<w:tc><w:p><w:r><w:t>").append(cell).append("</w:t></w:r></w:p></w:tc>");
            rows.append("</w:tr>");
        }
        // The book is made first so the Word file can be imported into it.
        String book = DocumentJobTest.newBook(c, "xc Stones");
        // BackupJobTest.docx wraps the table XML into a document titled "xc Stones", which is
        // uploaded to the import endpoint.
        assertEquals(200, send("/r/import_from_file/upload/" + book, "r-file-name", "xc.docx",
                HttpRequest.BodyPublishers.ofByteArray(BackupJobTest.docx("xc Stones", rows + "</w:tbl>"))).statusCode());
        String theme = field(TestServer.post(c, "/r/theme/copy/" + ids("pdfThemes"), "{}").body(), "id");
        try {
            // A 40pt header cell makes any head-styled row much taller, so a wrongly styled empty
            // slot would stand out in the spacing.
            assertEquals(200, TestServer.post(c, "/r/theme/update_style/" + theme + "/table_header_cell", "{\"properties\":{\"font_size\":\"40pt\"}}").statusCode());
            String bbox = poppler(export("pdf", book, "{\"pdfTheme\":\"" + theme + "\",\"pdfLayout\":\"" + ids("pdfLayouts") + "\"}"),
                    "pdftotext", "-bbox", "{}", "-");
            // Jade's empty slot is a body cell: its row is as tall as the other body rows, not a head-sized one.
            double amber = wordTop(bbox, "Amber"), jade = wordTop(bbox, "Jade"), onyx = wordTop(bbox, "Onyx");
            // Equal gaps mean even rows: tops of 100, 115 and 130 give gaps of 15 and 15, which
            // passes, while a tall Jade row would widen the gap from Jade to Onyx.
            assertTrue(Math.abs((onyx - jade) - (jade - amber)) < 2, amber + " " + jade + " " + onyx + "\n" + bbox);
        } finally {
            // Removes the copied theme even when the import, build or spacing check fails.
            assertEquals(200, TestServer.post(c, "/r/theme/remove/" + theme, "{}").statusCode());
        }
    }
}
