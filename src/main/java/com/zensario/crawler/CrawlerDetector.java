/*
 * Decides whether a request comes from a crawler by checking, case-insensitively, if the
 * User-Agent header contains any pattern in a list held in a static field. The list is the
 * built-in substrings followed by the non-blank lines of crawler.properties in the home directory.
 * saveCustomPatterns rewrites that file, reloads the list and broadcasts CRAWLER_PATTERN_UPDATE
 * across the cluster. Each reload assigns a brand new list, so a loop already running keeps
 * iterating the list it started with.
 */
package com.zensario.crawler;

import com.zensario.base.tool.event.EventType;
import com.zensario.system.ClusterBroadcaster;
import com.zensario.util.AppUtils;
import com.zensario.util.FileOps;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public final class CrawlerDetector {

    /**
     * Used only to log a failure to read the custom pattern file.
     */
    private final static Logger logger = Logger.getLogger(CrawlerDetector.class.getName());

    /**
     * Filled when the class loads, and afterwards only ever replaced as a whole, never changed in
     * place.
     */
    private static List<CrawlerPattern> patterns = loadPatterns();

    public static List<CrawlerPattern> getPatterns() {
        // Returns a copy, so changes by the caller never reach the live list.
        return new ArrayList<CrawlerPattern>(patterns);
    }

    public static boolean isCrawler(HttpServletRequest request) {
        // A request with no User-Agent header gives null, which the overload below treats as not a
        // crawler.
        return isCrawler(request.getHeader("User-Agent"));
    }

    /**
     * For example, "Mozilla/5.0 (compatible; Googlebot/2.1)" lowercases to text containing "bot",
     * so it returns true. Matching is by plain substring, so a short pattern also matches longer
     * words that contain it.
     */
    public static boolean isCrawler(String userAgent) {

        if (userAgent == null) {
            return false;
        }
        userAgent = userAgent.toLowerCase();
        for (CrawlerPattern pattern : patterns) {
            // Each pattern is lowercased at compare time, so mixed-case entries such as
            // "findLinks" still match.
            if (userAgent.contains(pattern.pattern.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static void reloadPatterns() {
        patterns = loadPatterns();
    }

    public static void saveCustomPatterns(String[] patterns) {

        // The file is deleted first, so a null or empty array leaves no file, and only the
        // built-ins remain after the reload.
        FileOps.deleteFile(getConfigFile());
        if(patterns != null && patterns.length > 0) {
            List<String> lines = new ArrayList<String>();
            for (String pattern : patterns) {
                // Blank entries are dropped, but the others are written untrimmed, and
                // loadPatterns reads them back untrimmed too.
                if (StringUtils.isNotBlank(pattern)) {
                    lines.add(pattern);
                }
            }
            try {
                FileUtils.writeLines(getConfigFile(), "UTF-8", lines);
            } catch (IOException ex) {
                // On a write failure the exception is rethrown before the reload and broadcast, so
                // the in-memory list keeps its previous entries even though the file was already
                // deleted.
                throw new RuntimeException(ex);
            }
        }
        // Reloads from the file just written so this node's list matches what is on disk.
        CrawlerDetector.patterns = loadPatterns();
        // Tells other cluster nodes that the pattern file changed.
        ClusterBroadcaster.INSTANCE.broadcast(EventType.CRAWLER_PATTERN_UPDATE);
    }

    /**
     * Builds a fresh list on every call: the built-ins first, then the custom lines in file order.
     */
    private static List<CrawlerPattern> loadPatterns() {

        List<CrawlerPattern> crawlerList = new ArrayList<CrawlerPattern>();

        // built-in user agent patterns
        crawlerList.add(createPattern("bot"));
        crawlerList.add(createPattern("crawl"));
        crawlerList.add(createPattern("spider"));
        crawlerList.add(createPattern("arachmo"));
        crawlerList.add(createPattern("b-o-t"));
        crawlerList.add(createPattern("cerberian drtrs"));
        crawlerList.add(createPattern("charlotte"));
        crawlerList.add(createPattern("covario"));
        crawlerList.add(createPattern("dataparksearch"));
        crawlerList.add(createPattern("findLinks"));
        crawlerList.add(createPattern("holmes"));
        crawlerList.add(createPattern("htdig"));  //ht://Dig
        crawlerList.add(createPattern("ia_archiver"));
        crawlerList.add(createPattern("igdespyder"));
        crawlerList.add(createPattern("l.webis"));
        crawlerList.add(createPattern("larbin"));
        crawlerList.add(createPattern("linkwalker"));
        crawlerList.add(createPattern("lwp-trivial"));
        crawlerList.add(createPattern("mabontland"));
        crawlerList.add(createPattern("mediapartners"));
        crawlerList.add(createPattern("mnogosearch"));
        crawlerList.add(createPattern("mogimogi"));
        crawlerList.add(createPattern("mvaclient"));
        crawlerList.add(createPattern("newsgator"));
        crawlerList.add(createPattern("ng-search"));
        crawlerList.add(createPattern("nymesis"));
        crawlerList.add(createPattern("oegp"));
        crawlerList.add(createPattern("pompos"));
        crawlerList.add(createPattern("pycurl"));
        crawlerList.add(createPattern("qseero"));
        crawlerList.add(createPattern("sbider"));
        crawlerList.add(createPattern("scoutjet"));
        crawlerList.add(createPattern("scrubby"));
        crawlerList.add(createPattern("searchsight"));
        crawlerList.add(createPattern("semanticdiscovery"));
        crawlerList.add(createPattern("silk"));
        crawlerList.add(createPattern("snappy"));
        crawlerList.add(createPattern("sqworm"));
        crawlerList.add(createPattern("stackrambler"));
        crawlerList.add(createPattern("teoma"));
        crawlerList.add(createPattern("tineye"));
        crawlerList.add(createPattern("truwogps"));
        crawlerList.add(createPattern("updated 0.1-beta"));
        crawlerList.add(createPattern("vortex"));
        crawlerList.add(createPattern("voyager"));
        crawlerList.add(createPattern("vyu2"));
        crawlerList.add(createPattern("webcollage"));
        crawlerList.add(createPattern("slurp"));
        crawlerList.add(createPattern("yahooseeker"));
        crawlerList.add(createPattern("yooglifetchagent"));
        crawlerList.add(createPattern("zao"));
        crawlerList.add(createPattern("zyborg"));
        crawlerList.add(createPattern("daum/"));
        crawlerList.add(createPattern("dauma/"));

        // If the path is missing, unreadable or not a regular file, only the built-in patterns are
        // returned.
        final File dir = getConfigFile();
        if (dir.exists() && dir.canRead() && dir.isFile()) {
            List<String> lines;
            try {
                // A read error is logged as SEVERE and no custom line is added, but the built-ins
                // are still returned.
                lines = FileUtils.readLines(dir, "UTF-8");
                for (String line : lines) {
                    if (StringUtils.isNotBlank(line)) {
                        // Entries from the file are marked as not built-in, which lets getPatterns
                        // callers tell them apart.
                        crawlerList.add(new CrawlerPattern(line, false));
                    }
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, ex.getMessage(), ex);
            }
        }
        return crawlerList;
    }

    private static File getConfigFile() {
        // The file lives in the directory given by AppUtils.getHomeProperty, the same path both
        // the save and load steps use.
        return new File(AppUtils.getHomeProperty(), "crawler.properties");
    }

    private static CrawlerPattern createPattern(String pattern) {
        return new CrawlerPattern(pattern, true);
    }

    /**
     * Private constructor: all access goes through the static methods.
     */
    private CrawlerDetector() {
    }
}
