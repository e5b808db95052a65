package com.zensario.markdown.domain;

import com.zensario.base.domain.Preference;
import com.zensario.base.tool.net.HttpRequest;
import com.zensario.base.tool.text.parser.HtmlParser;
import com.zensario.base.tool.text.parser.Node;
import com.zensario.model.ModelQueries;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Discovers and saves all pages for a {@link Site}, following links recursively.
 * Handles URL resolution, filtering, and markdown URL mapping via the site's pattern.
 */
public class PageCrawler
{
	private static final Logger logger = Logger.getLogger( PageCrawler.class.getName() );

	/**
	 * Fixed at construction; every query, saved link and the same-domain check use this site's id
	 * and URL.
	 */
	private final Site site;
	/**
	 * Volatile so a stop() call from another thread is seen by the crawl loop, which checks it
	 * once per dequeued page.
	 */
	private volatile boolean stopped;

	public PageCrawler( Site site )
	{
		this.site = site;
	}

	public final void stop()
	{
		stopped = true;
	}

	/**
	 * Breadth-first crawl from the start page, or from PENDING links left by a stopped run.
	 * Returns only URLs newly found in this run as unsaved DOC links. Returns an empty list when
	 * the site URL is blank.
	 */
	public final List<SiteLink> crawl()
	{
		String siteUrl = site.getUrl();
		if( StringUtils.isBlank( siteUrl ) )
			return new LinkedList<>();

		// Normalize: strip trailing slash
		if( siteUrl.endsWith( "/" ) )
			siteUrl = siteUrl.substring( 0, siteUrl.length() - 1 );

		// Holds every URL ever queued plus existing DOC URLs, so each URL is fetched at most once
		// and never returned twice.
		Set<String> visited = new HashSet<>();
		Queue<String> queue = new LinkedList<>();
		
		// Load any pending links from previous (stopped) runs
		List<SiteLink> pendingLinks = ModelQueries.findAll( SiteLink.class, condition -> {
			condition.addEqual( "R_SITE_ID", site.getId() );
			condition.addEqual( "R_TYPE", SiteResourceType.PENDING );
		} );
		
		if( pendingLinks.isEmpty() )
		{
			// Fresh start or no pending links - use site start page or site root
			String startUrl = site.getStartUrl();
			if( StringUtils.isNotBlank( startUrl ) )
			{
				// Normalize startUrl too
				if( startUrl.endsWith( "/" ) )
					startUrl = startUrl.substring( 0, startUrl.length() - 1 );
			}
			else
			{
				startUrl = siteUrl;
			}
			queue.add( startUrl );
			// The seed is marked visited so a page linking back to it does not queue it again.
			visited.add( startUrl );
		}
		else
		{
			// Resume from pending links
			for( SiteLink pending : pendingLinks )
			{
				String url = pending.getUrl();
				if( !visited.contains( url ) )
				{
					queue.add( url );
					visited.add( url );
				}
			}
			// Delete pending links since we're resuming
			ModelQueries.delete( SiteLink.class, condition -> {
				condition.addEqual( "R_SITE_ID", site.getId() );
				condition.addEqual( "R_TYPE", SiteResourceType.PENDING );
			} );
		}

		// Load visited URLs: existing DOC links + all URLs already in queue
		List<SiteLink> existingLinks = ModelQueries.findAll( SiteLink.class, condition -> {
			condition.addEqual( "R_SITE_ID", site.getId() );
			condition.addEqual( "R_TYPE", SiteResourceType.DOC );
		} );
		// Already-saved DOC pages are not returned again, but pending URLs queued above are still
		// fetched because they are already in the queue.
		for( SiteLink link : existingLinks )
			visited.add( link.getUrl() );

		// Build URL filter list (split by newline)
		String filterText = site.getUrlFilter();
		List<String> urlFilters = new ArrayList<>();
		if( !StringUtils.isBlank( filterText ) )
		{
			// Accepts both LF and CRLF line endings. Blank lines are dropped so they cannot match
			// every URL through contains("").
			for( String line : filterText.split( "\\r?\\n" ) )
			{
				String trimmed = line.trim();
				if( StringUtils.isNotBlank( trimmed ) )
					urlFilters.add( trimmed );
			}
		}

		// Crawl: BFS
		List<String> newUrls = new LinkedList<>();

		while( !queue.isEmpty() )
		{
			// Check if stopped
			if( stopped )
			{
				// Save remaining queue items as PENDING links
				logger.info( "Crawling stopped. Saving " + queue.size() + " pending URLs." );
				for( String pendingUrl : queue )
				{
					SiteLink pending = new SiteLink();
					pending.setSiteId( site.getId() );
					pending.setUrl( pendingUrl );
					pending.setType( SiteResourceType.PENDING );
					pending.save();
				}
				break;
			}
			
			String pageUrl = queue.poll();
			try
			{
				// Resolve redirects before fetching to get canonical URLs
				String resolvedUrl = resolveRedirects( pageUrl );
				if( resolvedUrl == null )
				{
					logger.info( "Redirect failed, skipping: " + pageUrl );
					continue;
				}
				
				HttpRequest request = new HttpRequest( resolvedUrl );
				request.addHeader( "User-Agent", Preference.USER_AGENT.getString() );
				StringBuilder html = request.readBody( "UTF-8" );
				if( html == null )
					continue;

				HtmlParser parser = new HtmlParser( html.toString() );
				Node root = parser.parse();

				for( Node anchor : root.getElementsByTag( "a" ) )
				{
					String href = anchor.getAttribute( "href" );
					if( StringUtils.isBlank( href ) )
						continue;

					// Resolve relative URLs
					String absoluteUrl = resolveUrl( resolvedUrl, href );
					if( absoluteUrl == null )
						continue;

					// Strip fragment identifier
					int fragIdx = absoluteUrl.indexOf( '#' );
					if( fragIdx >= 0 )
						absoluteUrl = absoluteUrl.substring( 0, fragIdx );

					// Strip query string
					int queryIdx = absoluteUrl.indexOf( '?' );
					if( queryIdx >= 0 )
						absoluteUrl = absoluteUrl.substring( 0, queryIdx );

					// Skip empty after stripping
					if( StringUtils.isBlank( absoluteUrl ) )
						continue;

					// Strip trailing slash for dedup purposes
					absoluteUrl = stripTrailingSlash( absoluteUrl );

					// Same-domain check: URL must start with siteUrl
					if( !absoluteUrl.equals( siteUrl ) && !absoluteUrl.startsWith( siteUrl + "/" ) )
						continue;

					// Apply URL filters if any
					if( !urlFilters.isEmpty() && !matchesFilter( absoluteUrl, urlFilters ) )
						continue;

					// Already visited?
					if( visited.contains( absoluteUrl ) )
						continue;

					visited.add( absoluteUrl );
					// Only newly found links are returned; the start page and resumed pending URLs
					// are fetched but never added to the result.
					newUrls.add( absoluteUrl );
					queue.add( absoluteUrl );
					logger.info( "Found link: " + absoluteUrl );
				}
			}
			catch( Exception e )
			{
				logger.log( Level.WARNING, "Failed to crawl: " + pageUrl + " - " + e.getMessage(), e );
			}
		}

		// Prepare SiteLink objects for all newUrls
		Pattern markdownPattern = compilePattern();
		String markdownReplacement = site.getMarkdownReplacement();
		logger.info( "Markdown pattern: " + site.getMarkdownPattern() + ", replacement: " + markdownReplacement + ", compiled: " + (markdownPattern != null) );
		List<SiteLink> result = new LinkedList<>();

		for( String url : newUrls )
		{
			SiteLink link = new SiteLink();
			link.setSiteId( site.getId() );
			link.setUrl( url );
			link.setType( SiteResourceType.DOC );

			// Map to markdown URL using the site's pattern
			if( markdownPattern != null && StringUtils.isNotBlank( markdownReplacement ) )
			{
				Matcher matcher = markdownPattern.matcher( url );
				String mdUrl = matcher.replaceFirst( markdownReplacement );
				// The markdown URL is set only when the pattern actually changed the URL;
				// non-matching URLs keep a null markdown URL.
				if( !mdUrl.equals( url ) )
					link.setMarkdownUrl( mdUrl );
			}

			result.add( link );
		}

		return result;
	}

	private Pattern compilePattern()
	{
		String pattern = site.getMarkdownPattern();
		String replacement = site.getMarkdownReplacement();
		// Both values are required; without a replacement the mapping is skipped and no pattern is
		// compiled.
		if( StringUtils.isBlank( pattern ) || StringUtils.isBlank( replacement ) )
			return null;

		try
		{
			// An invalid regex is logged and mapping is skipped instead of failing the crawl.
			return Pattern.compile( pattern );
		}
		catch( Exception e )
		{
			logger.log( Level.WARNING, "Failed to compile markdown pattern: " + pattern + " - " + e.getMessage(), e );
			return null;
		}
	}

	/**
	 * Follow redirects manually to get the canonical URL.
	 * Returns null if a redirect cannot be followed or there are too many.
	 */
	private static String resolveRedirects( String url )
	{
		int maxRedirects = 5;
		// Allows up to five requests. A chain whose fifth response is still a redirect ends with a
		// null return.
		for( int i = 0; i < maxRedirects; i++ )
		{
			try
			{
				HttpURLConnection conn = (HttpURLConnection) new URL( url ).openConnection();
				conn.setInstanceFollowRedirects( false );
				conn.setRequestProperty( "User-Agent", Preference.USER_AGENT.getString() );
				// This is a full GET, so the final page is requested here and then fetched again
				// by the caller.
				conn.setRequestMethod( "GET" );
				conn.connect();
				int code = conn.getResponseCode();
				
				if( code == 301 || code == 302 || code == 303 || code == 307 || code == 308 )
				{
					String location = conn.getHeaderField( "Location" );
					conn.disconnect();
					if( StringUtils.isBlank( location ) )
						return null;
					// Resolve relative redirects
					url = resolveUrl( url, location );
					if( url == null )
						return null;
				}
				else
				{
					conn.disconnect();
					return url;
				}
			}
			catch( Exception e )
			{
				logger.log( Level.WARNING, "Failed to follow redirect: " + url, e );
				return null;
			}
		}
		logger.warning( "Too many redirects: " + url );
		return null;
	}

	private static String stripTrailingSlash( String url )
	{
		if( url.endsWith( "/" ) )
			return url.substring( 0, url.length() - 1 );

		return url;
	}

	/**
	 * Resolve a href against a base URL.
	 * Returns null for invalid or non-http(s) URLs.
	 */
	private static String resolveUrl( String baseUrl, String href )
	{
		// Already absolute?
		if( href.startsWith( "http://" ) || href.startsWith( "https://" ) )
			return href;

		// Protocol-relative
		if( href.startsWith( "//" ) )
		{
			// Protocol-relative links inherit the base scheme, falling back to http for any
			// non-https base.
			String protocol = baseUrl.startsWith( "https:" ) ? "https:" : "http:";
			return protocol + href;
		}

		// Skip non-HTTP schemes
		int schemeEnd = href.indexOf( ':' );
		// A colon before the first slash, or a colon with no slash at all, is a scheme such as
		// "mailto:x" or "javascript:void(0)". "a/b:c" passes because its slash comes first.
		if( schemeEnd >= 0 && (schemeEnd < href.indexOf( '/' ) || !href.contains( "/" )) )
			return null;

		// Absolute path - resolve against base host
		if( href.startsWith( "/" ) )
		{
			try
			{
				URL base = new URL( baseUrl );
				// getPort() is -1 when the URL has no explicit port, so the default port is left
				// out of the result.
				return base.getProtocol() + "://" + base.getHost()
					+ (base.getPort() > 0 ? ":" + base.getPort() : "")
					+ href;
			}
			catch( Exception e )
			{
				return null;
			}
		}

		// Relative path - resolve against base directory
		String base = baseUrl;
		if( base.endsWith( "/" ) )
		{
			// baseUrl is a directory, append
			return normalizePath( base + href );
		}
		else
		{
			// baseUrl is a file, replace last segment
			int lastSlash = base.lastIndexOf( '/' );
			// A base with no slash cannot be split into a directory, so the href is dropped.
			if( lastSlash >= 0 )
				return normalizePath( base.substring( 0, lastSlash + 1 ) + href );
			
			return null;
		}
	}

	private static String normalizePath( String url )
	{
		try
		{
			return new URI( url ).normalize().toString();
		}
		catch( Exception e )
		{
			return url;
		}
	}

	/**
	 * Check if the URL matches any of the filters.
	 * Full URL filters match from the beginning.
	 * Relative filters match if they appear anywhere in the URL.
	 */
	private static boolean matchesFilter( String url, List<String> filters )
	{
		for( String filter : filters )
		{
			if( filter.startsWith( "http://" ) || filter.startsWith( "https://" ) )
			{
				// Full URL filter - match from beginning
				if( url.startsWith( filter ) )
					return true;
			}
			else
			{
				// Relative filter - match anywhere
				if( url.contains( filter ) )
					return true;
			}
		}

		return false;
	}
}
