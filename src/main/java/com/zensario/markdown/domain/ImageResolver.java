/*
 * Turns image references in chapter elements into uploads stored locally. processElements first
 * changes NORMAL elements whose whole content is a single img tag to the "image" type. For each
 * image element it then takes the first src, resolves it to an absolute URL and gets an upload id
 * from downloadImage. The element is then rewritten to hold that id plus size config.
 * processImages instead rewrites every img tag in one element to point at the local endpoint.
 * downloadImage reuses the IMG SiteLink recorded for the same site and URL when it has an upload
 * id.
 */
package com.zensario.markdown.domain;

import com.zensario.base.domain.Upload;
import com.zensario.base.tool.text.XmlWriter;
import com.zensario.book.domain.ChapterElement;
import com.zensario.book.domain.render.ImageDownloader;
import com.zensario.model.Model;
import com.zensario.model.ModelQueries;
import com.zensario.theme.StyleType;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.StringUtils;

/**
 * Processes IMAGE chapter elements: downloads referenced images, registers
 * them in the upload repository, and updates the element content with an
 * `<img>` tag pointing to the local image endpoint.
 */
public class ImageResolver
{
	private static final Logger logger = Logger.getLogger( ImageResolver.class.getName() );
	/**
	 * Group 1 captures a double-quoted src; single-quoted or unquoted values do not match, and
	 * because [^>]* can swallow a prefix, an attribute like data-src="x" also yields x.
	 */
	private static final Pattern imgSrcPattern = Pattern.compile( "<img\\s+[^>]*src=\"([^\"]+)\"[^>]*>" );
	/**
	 * Matches content that is nothing but one img tag with optional whitespace around it; "<p><img
	 * src=\"a\"></p>" does not match.
	 */
	private static final Pattern imgOnlyPattern = Pattern.compile( "^\\s*<img\\s+[^>]+>\\s*$" );

	/**
	 * May be null; downloadImage then neither looks up nor records SiteLinks, so each call
	 * downloads again.
	 */
	private final Site site;

	public ImageResolver( Site site )
	{
		this.site = site;
	}

	public final void processElements( List<ChapterElement> elements )
	{
		// With a null page URL, relative src values resolve to null and are skipped, so only
		// absolute http(s) sources are handled.
		processElements( elements, null );
	}

	final void processElements( List<ChapterElement> elements, String pageUrl )
	{
		for( ChapterElement element : elements )
		{
			// Convert standalone <img> paragraphs to IMAGE type
			if( element.getStyleType() == StyleType.NORMAL )
			{
				String content = element.getContent();
				if( imgOnlyPattern.matcher( content ).matches() )
					element.setType( "image" );
			}

			// Process IMAGE-type chapter elements
			if( "image".equals( element.getType() ) )
				processFirstImage( element, pageUrl );
		}
	}

	/**
	 * Process all img tags in the element's HTML content.
	 * Downloads and caches each image, then replaces src URLs with /r/image/get/{uploadId}.
	 */
	public final void processImages( ChapterElement element, String pageUrl )
	{
		String content = element.getContent();
		if( StringUtils.isBlank( content ) || !content.contains( "<img" ) )
			return;

		boolean replaced = false;
		StringBuffer sb = new StringBuffer();
		Matcher matcher = imgSrcPattern.matcher( content );

		// Only matches whose download succeeds are replaced; the others are copied through
		// unchanged by a later appendReplacement or by appendTail.
		while( matcher.find() )
		{
			String src = matcher.group( 1 );
			String absoluteUrl = toAbsoluteUrl( src, pageUrl );
			if( absoluteUrl == null )
				continue;

			String uploadId = downloadImage( absoluteUrl );
			if( uploadId != null )
			{
				// The whole matched tag is replaced, so attributes other than src, width and
				// height, such as alt, are not carried over.
				String replacement = buildImgTag( uploadId );
				matcher.appendReplacement( sb, Matcher.quoteReplacement( replacement ) );
				replaced = true;
			}
		}

		// Nothing is written back when no tag was replaced, so the element is saved only on an
		// actual change.
		if( replaced )
		{
			matcher.appendTail( sb );
			element.setContent( sb.toString() );
			element.save();
		}
	}

	/**
	 * Uses only the first img in the content; on success the content becomes the bare upload id.
	 * Unlike processImages, this method does not call save().
	 */
	private void processFirstImage( ChapterElement element, String pageUrl )
	{
		String content;

		if( StringUtils.isBlank( (content = element.getContent()) ) )
			return;

		Matcher matcher;

		if( !(matcher = imgSrcPattern.matcher( content )).find() )
			return;

		String src = matcher.group( 1 );

		String absoluteUrl;

		if( (absoluteUrl = toAbsoluteUrl( src, pageUrl )) == null )
			return;

		String uploadId;

		if( (uploadId = downloadImage( absoluteUrl )) == null )
			return;

		File file = Upload.resolveTargetFile( uploadId );

		setImageDimensions( element, uploadId, file );
	}

	private String downloadImage( String absoluteUrl )
	{
		try
		{
			List<SiteLink> links;
			SiteLink siteLink;

			// The first IMG SiteLink for this site and exact URL that has a non-blank upload id
			// short-circuits the download.
			if( site != null && (siteLink = (links = ModelQueries.findAll( SiteLink.class, condition -> {
				condition.addEqual( "R_SITE_ID", site.getId() );
				condition.addEqual( "R_URL", absoluteUrl );
				condition.addEqual( "R_TYPE", SiteResourceType.IMG );
			} )).isEmpty() ? null : links.get( 0 )) != null && StringUtils.isNotBlank( siteLink.getUploadId() ) )
				return siteLink.getUploadId();

			// Download and register as an upload
			Model upload = new ImageDownloader().uploadFromUrl( absoluteUrl );

			if( site != null )
			{
				SiteLink newLink = new SiteLink();
				newLink.setUrl( absoluteUrl );
				newLink.setType( SiteResourceType.IMG );
				newLink.setSiteId( site.getId() );
				newLink.setUploadId( upload.getId() );
				newLink.save();
			}

			return upload.getId();
		}
		catch( Exception e )
		{
			// Any failure in the lookup, the download or the save yields null, which callers take
			// as leave the image as it is.
			logger.log( Level.WARNING, "Failed to download image: " + absoluteUrl, e );
			return null;
		}
	}

	private String toAbsoluteUrl( String src, String pageUrl )
	{
		if( src.startsWith( "http://" ) || src.startsWith( "https://" ) )
			return src;

		return resolveAgainst( pageUrl, src );
	}

	private static void setImageDimensions( ChapterElement element, String uploadId, File file )
	{
		BufferedImage image = null;

		try
		{
			// ImageIO.read returns null when no reader handles the format; the element then gets
			// mode file without width and height, and its content becomes the upload id either
			// way.
			if( (image = ImageIO.read( file )) != null )
			{
				element.setConfig( "mode", "file", "width", image.getWidth(), "height", image.getHeight() );
			}

			else
				element.setConfig( "mode", "file" );
		}
		catch( Exception e )
		{
			logger.log( Level.WARNING, "Failed to read image dimensions: " + uploadId, e );
			element.setConfig( "mode", "file" );
		}
		finally
		{
			// Ensure the image is flushed to release native resources
			if( image != null )
				image.flush();
		}

		// Store upload ID as the element content
		element.setContent( uploadId );
	}

	private static String buildImgTag( String uploadId )
	{
		// These stay null when the file cannot be read, and the nulls are passed to openTag as
		// they are.
		Integer width = null;
		Integer height = null;

		try
		{
			File file = Upload.resolveTargetFile( uploadId );
			BufferedImage image;

			if( (image = ImageIO.read( file )) != null )
			{
				width = image.getWidth();
				height = image.getHeight();
				image.flush();
			}
		}
		catch( Exception e )
		{
			logger.log( Level.WARNING, "Failed to read image for img tag: " + uploadId, e );
		}

		return new XmlWriter()
			.openTag( "img", "src", "/r/image/get/" + uploadId, "width", width, "height", height )
			.toString();
	}

	private static String resolveAgainst( String baseUrl, String imgSrc )
	{
		// Without a base, a relative src has nothing to resolve against; returning null makes
		// callers skip the image.
		if( baseUrl == null )
			return null;

		try
		{
			URL base = new URL( baseUrl );
			URL resolved = new URL( base, imgSrc );
			return resolved.toString();
		}
		catch( Exception e )
		{
			logger.log( Level.WARNING, "Failed to resolve image URL: " + imgSrc + " against " + baseUrl, e );
			return null;
		}
	}
}
