/*
 * Collects the images and file attachments an HTML export refers to and rewrites their server URLs
 * into paths relative to the export folder. On construction it sets itself as the request's
 * exporter and registers the site logo and favicon. Page builders and the rewrite methods then
 * register further images (ImageRegistry) and uploads (UploadRegistry) as they meet them.
 * exportResources copies the base resource folder plus every registered image and file. It
 * therefore has to run after all pages and scripts are rewritten, or images met later are not
 * copied.
 */
package com.zensario.book.export.html;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Upload;
import com.zensario.book.domain.Book;
import com.zensario.json.JsonObject;
import com.zensario.video.domain.Clip;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class HtmlResourceExporter {

    private static final Logger logger = Logger.getLogger(HtmlResourceExporter.class.getName());

    /**
     * Images are keyed by normalized key and uploads by link id; both maps only grow during one
     * export.
     */
    private final ImageRegistry images = new ImageRegistry();
    private final UploadRegistry files = new UploadRegistry();

    public HtmlResourceExporter() {

        // prepare request context
        RequestContext.setExporter(this);

        registerImage(Preference.LOGO.getString());
        registerImage(Preference.FAVICON.getString());
    }

    public final void registerBookImages(Book book) {

        JsonObject options;

        // book logo
        String logo = (options = book.getWebViewerLayout().getLayoutOptions()).getString("logo");
        // Only logos served from /r/image/get/ are registered; any other value is left for the
        // page to use as it is.
        if (logo != null) {

            if (logo.startsWith("/r/image/get/")) {

                registerImage(logo);
            }
        }

        String favicon = options.getString("favicon");
        if (favicon != null) {

            if (favicon.startsWith("/r/image/get/")) {

                registerImage(favicon);
            }
        }

        // A missing book logo arrives here as null, and registerImage ignores null or blank
        // values.
        registerImage(book.getConfigString("logo", null));
    }

    /**
     * The poster is registered through resolveLink's lookup, and the attachment through the upload
     * registry, which may rename it; callers should use the returned upload's name.
     */
    public final Upload registerClipUpload(Clip clip) {

        if (clip.hasPoster()) {

            // clip poster
            resolveLink(clip.getStringAttribute("R_POSTER_ID"));
        }

        return files.findUpload(clip.getStringAttribute("R_UPLOAD_ID"));
    }

    public final void exportResources(File exportDir) throws IOException {

        // base(html css) resource
        FileUtils.copyDirectory(new File(System.getProperty("3rabbitz.home") + "/web/resource/html"), new File(exportDir, "resource"));
        logger.fine("resources_copy_ended");

        images.copyImages(exportDir);
        logger.fine("images_copy_ended");

        files.copyFiles(exportDir);
        logger.fine("files_copy_ended");
    }

    /**
     * The lookup registers the image as a side effect. A link that resolves to no upload is
     * returned unchanged; a known one returns just the file name, without the "image/" folder
     * prefix.
     */
    public final String resolveLink(String link) {

        ImageEntry image;
        if ((image = images.getEntry(link)) == null) {

            return link;
        }

        return image.getFileName();
    }

    /**
     * Keeps only the text after the last slash and before "?". Example:
     * "/r/image/get/0123456789abcdef?w=100" gives "0123456789abcdef", which resolveLink registers
     * and turns into its export file name. Blank input returns null.
     */
    public final String registerImage(String imageUrl) {

        if (!StringUtils.isBlank(imageUrl)) {

            int index = imageUrl.lastIndexOf("/");
            String imageName;
            int qindex;

            if ((qindex = imageUrl.lastIndexOf("?")) == -1) {

                imageName = imageUrl.substring(index + 1);
            } else {

                imageName = imageUrl.substring(index + 1, qindex);
            }

            return resolveLink(imageName);
        }

        return null;
    }

    public final String rewriteCssUrls(String value) {

        if (value == null) {

            return null;
        }

        int prev = 0;
        int end;
        value = value.replace("/resource/", "resource/");

        StringBuilder sb = new StringBuilder();
        for (int index = value.indexOf("url("); index != -1; index = value.indexOf("url(", end)) {

            end = value.indexOf(")", index);
            String urlString = value.substring(index + 4, end);
            if (urlString.startsWith("/r/image")) {

                sb.append(value, prev, index);
                sb.append("url(image/");
                sb.append(registerImage(urlString));
                // Setting prev to the ")" position keeps the closing parenthesis in the next
                // copied segment.
                prev = end;
            } else if (urlString.startsWith("/r/wp")) {

                sb.append(value, prev, index);
                sb.append("url(image/");
                sb.append(registerImage(urlString));
                prev = end;
            }
        }

        sb.append(value.substring(prev));

        return sb.toString();
    }

    public final String rewriteImageTags(String input) {

        if (input == null) {

            return null;
        }

        if (input.contains("src=\"/resource")) {

            input = input.replace("src=\"/resource", "src=\"resource");
        }

        String tag = "<img src=\"/r/book_image/";

        StringBuilder sb = new StringBuilder();
        int prev = 0;
        for (int index = input.indexOf(tag); index != -1; index = input.indexOf(tag, prev)) {

            sb.append(input, prev, index);

            // prev stops on the closing quote, so the quote and the rest of the tag are copied by
            // the next append.
            prev = input.indexOf("\"", index + tag.length());
            if (prev == -1) {
                // A source with no closing quote is left as it is.
                prev = index;
                break;
            }
            sb.append("<img src=\"image/");
            sb.append(images.loadEntry(input.substring(index + tag.length(), prev)).getFileName());
        }

        sb.append(input.substring(prev));

        input = sb.toString();

        return rewriteFileLinks(input);
    }

    /**
     * Turns /r/wp/ image paths into /r/image/get/, so one img pattern covers both sources. Note
     * that "/resource" is made relative everywhere in the text, not only in src attributes.
     */
    public final String rewriteForWeb(String input) {

        input = input.replace("/resource", "resource").replace("/r/wp/", "/r/image/get/");

        final String tag = "<img src=\"/r/image/get/";
        int prev = 0;

        StringBuilder sb = new StringBuilder();
        for (int index = input.indexOf(tag); index != -1; index = input.indexOf(tag, prev)) {

            sb.append(input, prev, index);

            prev = input.indexOf("\"", index + tag.length());
            if (prev == -1) {
                // A source with no closing quote is left as it is.
                prev = index;
                break;
            }
            sb.append("<img src=\"image/");
            sb.append(images.loadEntry(input.substring(index + tag.length(), prev)).getFileName());
        }

        sb.append(input.substring(prev));

        input = sb.toString();

        // Order after the img pass: download links first, then url(/r/image/ and url(/r/wp/
        // references, then download links once more.
        return rewriteFileLinks(rewriteUrls(rewriteUrls(rewriteFileLinks(input), "url(/r/image/"), "url(/r/wp/"));
    }

    private String rewriteUrls(String value, String prefix) {

        StringBuilder sb = new StringBuilder();
        int prev = 0;
        int prefixLength = prefix.length();

        for (int index = value.indexOf(prefix); index != -1; index = value.indexOf(prefix, prev)) {

            sb.append(value, prev, index);

            prev = value.indexOf(")", index + prefixLength);
            sb.append("url(image/");
            sb.append(images.loadEntry(value.substring(index + prefixLength, prev)).getFileName());
        }

        sb.append(value.substring(prev));

        return sb.toString();
    }

    // points download links at the exported "file/" folder
    private String rewriteFileLinks(String input) {

        // An attachment id that resolves to an upload is written as the upload's current, possibly
        // suffixed name; an unknown id is written as the raw id.
        final String tag = "<a class=\"file\" href=\"/r/book_file/download/";
        int prev = 0;
        StringBuilder sb = new StringBuilder();

        for (int index = input.indexOf(tag); index != -1; index = input.indexOf(tag, prev)) {

            sb.append(input, prev, index);

            prev = input.indexOf("\"", index + tag.length());
            sb.append("<a class=\"file\" href=\"file/");

            String attachment = input.substring(index + tag.length(), prev);

            Upload file;
            if ((file = files.findUpload(attachment)) == null) {

                sb.append(attachment);
            } else {

                sb.append(file.getName());
            }
        }

        sb.append(input.substring(prev));

        return sb.toString();
    }
}
