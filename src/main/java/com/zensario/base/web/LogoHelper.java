package com.zensario.base.web;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ExportType;
import com.zensario.book.export.html.HtmlResourceExporter;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;

import org.apache.commons.lang3.StringUtils;

/**
 * Logo and favicon URLs for pages. On the server the site logo and favicon are served by
 * KnownStaticRequestController at LOGO_PATH and "/favicon.svg" (the uploaded Preference.LOGO /
 * FAVICON, or the default files under web/resource). An HTML export carries its own copies under
 * "resource/" (StyleSheetCopier) and its registered images (HtmlResourceExporter).
 */
public final class LogoHelper {

    /**
     * The servlet path of the site logo.
     */
    public static final String LOGO_PATH = "/logo.svg";

    private static final String IMAGE_PREFIX = "/r/image/get/";

    /**
     * The site logo URL on the server: the uploaded Preference.LOGO image if set (served with its
     * own content type), else LOGO_PATH.
     */
    public static String getDefaultLogo() {
        String logo = Preference.LOGO.getString();
        if (StringUtils.isBlank(logo)) {
            return LOGO_PATH;
        }
        // A value containing "/" is used as a URL as is; otherwise it is an upload id, e.g. "abc"
        // becomes "/r/image/get/abc".
        return logo.contains("/") ? logo : IMAGE_PREFIX + logo;
    }

    /**
     * The site favicon: "/resource/favicon.svg" for an HTML export, else "/favicon.svg".
     */
    public static String getFavicon(ExportType exportType) {
        return exportType == ExportType.HTML ? "/resource/favicon.svg" : "/favicon.svg";
    }

    /**
     * Puts the given logo (an upload id or an image URL) as "logo"; a blank logo leaves the options
     * unchanged. For an HTML export the image is registered with the running exporter.
     */
    public static void writeLogoUrl(ExportType exportType, String logo, JsonObject options) {
        if (StringUtils.isBlank(logo)) {
            return;
        }
        String url = logo.contains("/") ? logo : IMAGE_PREFIX + logo;
        if (exportType == ExportType.HTML) {
            HtmlResourceExporter exporter = RequestContext.getExporter();
            // Only images served under IMAGE_PREFIX are registered, so the export gets its own
            // copy; other URLs stay links. Without a running exporter the server URL is written.
            if (exporter != null && url.startsWith(IMAGE_PREFIX)) {
                url = exporter.registerImage(url);
            }
        }
        options.putString("logo", url);
    }

    /**
     * The library logo if it has one, else the site logo.
     */
    public static void writeLogo(ExportType exportType, Library library, JsonObject options) {
        String logo = library != null ? library.getLogo() : null;
        // Only null falls back to the site logo; a blank library logo goes to writeLogoUrl, which
        // then writes nothing.
        if (logo != null) {
            writeLogoUrl(exportType, logo, options);
        }
        else {
            writeSiteLogo(exportType, options);
        }
    }

    /**
     * The book logo if it has one, else the library logo, else the site logo.
     */
    public static void writeBookLogo(ExportType exportType, Book book, Library library, JsonObject options) {
        String logo = book != null ? book.getConfigString("logo", null) : null;
        // Unlike writeLogo, a blank book logo here falls back to the library and site logos.
        if (StringUtils.isNotBlank(logo)) {
            writeLogoUrl(exportType, logo, options);
        }
        else {
            writeLogo(exportType, library, options);
        }
    }

    private static void writeSiteLogo(ExportType exportType, JsonObject options) {
        if (exportType != ExportType.HTML) {
            options.putString("logo", getDefaultLogo());
        }
        else if (StringUtils.isNotBlank(Preference.LOGO.getString())) {
            // An uploaded site logo in an HTML export goes through writeLogoUrl so it is
            // registered with the exporter.
            writeLogoUrl(exportType, Preference.LOGO.getString(), options);
        }
        else {
            // A relative path with no leading slash, pointing at the logo copy the export carries
            // under its resource folder.
            options.putString("logo", "resource/image/logo/logo.svg");
        }
    }

}
