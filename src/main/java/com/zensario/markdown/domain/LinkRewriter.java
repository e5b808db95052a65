/*
 * Rewrites anchors in a chapter element's HTML so they point at chapter ids instead of web URLs.
 * The constructor indexes the site's links by URL, with the trailing slash removed. rewriteLinks
 * maps same-page #anchors to matching heading siblings. It resolves other hrefs against the page
 * URL and looks them up in that index. When the target link has no chapter yet, the element's id
 * is stored on the link and the href is set to the link's URL. updatePendingElements can then find
 * that exact href and swap it for #chapterId once the chapter exists.
 */
package com.zensario.markdown.domain;

import com.zensario.book.domain.ChapterElement;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonValue;
import com.zensario.model.ModelQueries;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Rewrites intra-site links in chapter content, converting full or relative
 * URLs to internal chapter anchors. Tracks any pending links for later resolution.
 */
public class LinkRewriter
{
	private static final Logger logger = Logger.getLogger( LinkRewriter.class.getName() );
	/**
	 * Group 1 is a double-quoted href and group 2 the link text, matched lazily up to the first
	 * </a>; without DOTALL, anchors whose text spans a line break do not match.
	 */
	private static final Pattern linkPattern = Pattern.compile( "<a\\s+[^>]*href=\"([^\"]+)\"[^>]*>(.*?)</a>" );

	private final Site site;
	private final Map<String, SiteLink> linksByUrl = new HashMap<>();

	public LinkRewriter( Site site )
	{
		this.site = site;

		// Index existing siteLinks by URL for fast lookup
		if( site != null )
			for( SiteLink link : site.getLinks() )
				linksByUrl.put( stripTrailingSlash( link.getUrl() ), link );
	}

	public final void rewriteLinks( ChapterElement element, String pageUrl, List<ChapterElement> siblings )
	{
		String content = element.getContent();

		// Content without "<a" cannot contain a match, so the regex pass is skipped.
		if( StringUtils.isBlank( content ) || !content.contains( "<a" ) )
			return;

		boolean replaced = false;
		StringBuffer sb = new StringBuffer();
		Matcher matcher = linkPattern.matcher( content );

		while( matcher.find() )
		{
			String href = matcher.group( 1 );
			String text = matcher.group( 2 );

			// Hash-only link (same-page anchor) - resolve anchor to chapter ID
			if( href.startsWith( "#" ) )
			{
				String anchor = href.substring( 1 );
				String targetId = null;

				// The target is the first heading sibling whose slug equals the anchor. The slug
				// is the heading text with tags removed, trimmed and lowercased, with runs of
				// whitespace turned into hyphens: "<b>Getting  Started</b>" gives
				// "getting-started". Punctuation is kept, so "What's New" only matches
				// "#what's-new".
				for( ChapterElement sibling : siblings )
				{
					if( sibling.getStyleType().isHeading() )
					{
						String heading = sibling.getContent();
						if( !StringUtils.isBlank( heading ) )
						{
							String slug = heading.replaceAll( "<[^>]+>", "" ).trim().toLowerCase().replaceAll( "\\s+", "-" );
							if( slug.equals( anchor ) )
							{
								targetId = sibling.getId();
								break;
							}
						}
					}
				}

				// An anchor with no matching heading is left as written.
				if( targetId != null )
				{
					String replacement = "<a class=\"reference text\" href=\"#" + targetId + "\">" + text + "</a>";
					matcher.appendReplacement( sb, Matcher.quoteReplacement( replacement ) );
					replaced = true;
				}

				// Hash links never reach the URL lookup below.
				continue;
			}

			// Skip non-navigable references
			if( href.startsWith( "#" ) || href.startsWith( "javascript:" ) || href.startsWith( "mailto:" ) || href.startsWith( "tel:" ) )
				continue;

			// key stays null unless a normalized form of the href is in linksByUrl. The href loses
			// its fragment and query and is resolved against pageUrl. The result then loses its
			// fragment, query and one trailing slash. A relative href with a null or malformed
			// pageUrl fails to resolve and is left alone.
			String key = null;
			String path;
			String absolute;

			// Resolved URL present in site links map
			if( !StringUtils.isBlank( path = stripFragmentAndQuery( href ) ) && (absolute = resolveHref( pageUrl, path )) != null )
			{
				String candidate = stripTrailingSlash( stripFragmentAndQuery( absolute ) );

				if( linksByUrl.containsKey( candidate ) )
					key = candidate;

				else
				{
					String siteUrl = site != null ? site.getUrl() : null;
					String sitePath;
					String resolved;

					// Root-relative href: retry with the site's base path prefixed
					if( path.startsWith( "/" ) && siteUrl != null && StringUtils.isNotBlank( sitePath = sitePath( siteUrl ) ) && (resolved = resolveHref( pageUrl, stripTrailingSlash( sitePath ) + path )) != null )
					{
						candidate = stripTrailingSlash( stripFragmentAndQuery( resolved ) );

						if( linksByUrl.containsKey( candidate ) )
							key = candidate;
					}
				}
			}

			SiteLink siteLink;

			// If the target chapter already exists, rewrite the link directly; otherwise record this element as pending.
			if( key != null && (siteLink = linksByUrl.get( key )) != null )
			{
				String chapterId;

				// A link already tied to a chapter is rewritten straight to its anchor with the
				// reference text class.
				if( StringUtils.isNotBlank( (chapterId = siteLink.getChapterId()) ) )
				{
					String replacement = "<a class=\"reference text\" href=\"#" + chapterId + "\">" + text + "</a>";
					matcher.appendReplacement( sb, Matcher.quoteReplacement( replacement ) );
				}

				else
				{
					// No chapter yet: the element id is appended to the link's pendingElements
					// array and the link is saved. Ids are not de-duplicated, so rewriting the
					// same element again appends it again.
					String elementId = element.getId();
					JsonArray pending = siteLink.getJson().getArray( "pendingElements" );

					pending.addString( elementId );
					siteLink.save();

					// The href becomes the key, the normalized absolute URL, which is the form
					// updatePendingElements compares against the link URL; no reference class is
					// added at this point.
					matcher.appendReplacement( sb, Matcher.quoteReplacement( "<a href=\"" + key + "\">" + text + "</a>" ) );
				}

				replaced = true;
			}
		}

		if( replaced )
		{
			matcher.appendTail( sb );
			element.setContent( sb.toString() );
			element.save();
		}
	}

	public final void updatePendingElements( SiteLink siteLink, String newChapterId )
	{
		JsonArray pending;

		// A link without pending ids needs no work; the pending list itself is not cleared after
		// the rewrite.
		if( (pending = siteLink.getPendingElements()) == null || pending.isEmpty() )
			return;

		for( JsonValue item : pending.getItems() )
		{
			String elementId = item.toString();

			try
			{
				ChapterElement element = ModelQueries.findById( ChapterElement.class, elementId );

				if( element == null )
					continue;

				String content = element.getContent();

				if( StringUtils.isBlank( content ) )
					continue;

				// Rewrite links pointing to this URL
				String newHref = "#" + newChapterId;
				String targetUrl = siteLink.getUrl();
				StringBuffer sb = new StringBuffer();
				Matcher matcher = linkPattern.matcher( content );

				while( matcher.find() )
				{
					String href = matcher.group( 1 );
					String text = matcher.group( 2 );
					String stripped = stripFragmentAndQuery( href );

					// The href only loses its fragment, query and one trailing slash, with no
					// resolution against a page. It therefore matches the absolute URL that
					// rewriteLinks wrote for pending links, while relative hrefs to the same page
					// do not match.
					if( stripTrailingSlash( stripped ).equals( stripTrailingSlash( targetUrl ) ) )
					{
						String replacement = "<a class=\"reference text\" href=\"" + newHref + "\">" + text + "</a>";
						matcher.appendReplacement( sb, Matcher.quoteReplacement( replacement ) );
					}
				}

				matcher.appendTail( sb );
				String newContent = sb.toString();

				// Saved only if some anchor actually changed.
				if( !content.equals( newContent ) )
				{
					element.setContent( newContent );
					element.save();
				}
			}
			catch( Exception e )
			{
				// A failure on one element is logged and the loop moves on to the next id.
				logger.warning( "Failed to update pending element: " + elementId + " - " + e.getMessage() );
			}
		}
	}

	/**
	 * Absolute hrefs are returned without normalization; others use java.net.URL resolution, which
	 * throws for a null or malformed base and so yields null.
	 */
	private static String resolveHref( String baseUrl, String href )
	{
		// Already absolute - return as-is
		if( href.startsWith( "http://" ) || href.startsWith( "https://" ) )
			return href;

		// Resolve to absolute URL
		try
		{
			URL base = new URL( baseUrl );
			return new URL( base, href ).toString();
		}
		catch( Exception e )
		{
			logger.log( Level.WARNING, "Failed to resolve href: " + href, e );
			return null;
		}
	}

	/**
	 * Cuts at the first '#', then at the first '?': "guide?x=1#top" becomes "guide".
	 */
	private static String stripFragmentAndQuery( String url )
	{
		int idx = url.indexOf( '#' );
		
		if( idx >= 0 )
			url = url.substring( 0, idx );
		
		idx = url.indexOf( '?' );
		if( idx >= 0 )
			url = url.substring( 0, idx );
		
		return url;
	}
	
	private static String sitePath( String siteUrl )
	{
		try
		{
			URL url = new URL( siteUrl );
			String path;
			
			if( !StringUtils.isNotBlank( (path = url.getPath()) ) || "/".equals( path ) )
				return null;

			return path;
		}
		
		catch( Exception e )
		{
			logger.log( Level.WARNING, "Failed to parse site url: " + siteUrl, e );
			return null;
		}
	}
	
	/**
	 * Removes at most one slash, so "a//" becomes "a/"; null passes through as null.
	 */
	private static String stripTrailingSlash( String url )
	{
		return url != null && url.endsWith( "/" ) ? url.substring( 0, url.length() - 1 ) : url;
	}
	
}
