/*
 * Picks the favicon URL for a viewer Page from an upload id. The id comes from the library's
 * "favicon" config or, failing that, from the layout options. With no id, it falls back to
 * LogoHelper's default favicon. The export type given at construction sets the URL form: HTML
 * exports get relative "image/get/" paths, optionally with the upload's file extension, and every
 * other type gets server-rooted "/r/image/get/" paths.
 */
package com.zensario.html.layout;

import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Upload;
import com.zensario.base.web.LogoHelper;
import com.zensario.book.domain.ExportType;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.model.ModelQueries;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves and applies favicon configuration for web viewer pages.
 * Supports library-level and layout-option overrides.
 */
public final class FaviconHelper  {

    /**
     * Fixed per helper; only HTML is treated specially, and any other type gets server-rooted
     * URLs.
     */
    private final ExportType exportType;

    /**
     * Defaults to WEB, so favicons resolve to "/r/image/get/" paths.
     */
    public FaviconHelper()  {
        this(ExportType.WEB);
    }

    public FaviconHelper(ExportType exportType)  {
        this.exportType = exportType;
    }

    /**
     * Sets favicon from library-level configuration.
     */
    public final void setFavicon( Page page, Library library )  {
        // A null library yields a null id, which applyFavicon treats as blank and replaces with
        // the default favicon.
        String faviconId = ( library == null ? null : library.getConfigString( "favicon", null ) );
        applyFavicon( page, faviconId );
    }

    /**
     * Sets favicon from library or layout options configuration.
     */
    public final void setFaviconFromOptions( Page page, JsonObject options, Library library )
    {
        // Library config wins, and the options are read only when it is blank. Stripping the
        // prefix turns a stored URL such as "/r/image/get/abc" into the bare id "abc", so that
        // applyFavicon can rebuild the prefix that suits the export type.
        String faviconId = null;

        // Check library first
        if ( library != null )
            faviconId = library.getConfigString( "favicon", null );

        // Fall back to options
        if ( StringUtils.isBlank( faviconId ) && options.hasText( "favicon" ) )
            faviconId = options.getRequiredString( "favicon" ).replace( "/r/image/get/", "" );

        applyFavicon( page, faviconId );
    }

    /**
     * Null, empty or whitespace-only ids all take the default branch.
     */
    private void applyFavicon( Page page, String faviconId )  {
        if ( StringUtils.isBlank( faviconId ) )  {
            new LogoHelper();
            String defaultFavicon = LogoHelper.getFavicon( exportType );
            // For HTML the leading slash is dropped, so "/resource/x.ico" becomes "resource/x.ico"
            // and resolves against the exported page instead of the server root.
            if ( exportType == ExportType.HTML && defaultFavicon.startsWith( "/resource/" ) )
                defaultFavicon = defaultFavicon.substring( 1 );
            page.setFavicon( defaultFavicon );
            return;
        }

        // For id "abc", HTML gives "image/get/abc" or "image/get/abc.png", while other types give
        // "/r/image/get/abc".
        if ( exportType == ExportType.HTML )
            page.setFavicon( "image/get/" + withImageExtension( faviconId ) );
        else
            page.setFavicon( "/r/image/get/" + faviconId );
    }

    /**
     * Returns the id unchanged unless the preference is on and an upload with that id exists; the
     * extension falls back to "png".
     */
    private static String withImageExtension( String id )  {
        if ( Preference.SUPPORT_HTML_IMAGE_EXTENSION.isTrue() )  {
            Upload upload = ModelQueries.findById( Upload.class, id );
            if ( upload != null )
                id = String.format( "%s.%s", upload.getId(), upload.getExtensionOr( "png" ) );
        }
        return id;
    }
}
