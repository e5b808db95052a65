package com.zensario.base.tool.mail;

import com.zensario.util.AppUtils;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cached localized mail templates.
 * <pre>
 * Template file contents:
 * 		Message subject line
 * 		#{BREAK}
 * 		Message body
 * </pre>
 */
public final class MailTemplate {

    /**
     * Concurrent maps; concurrent first loads may read the resource more than once.
     */
    private static final Map<String, String> subjectCache = new ConcurrentHashMap<>();

    private static final Map<String, String> bodyCache = new ConcurrentHashMap<>();

    /**
     * Returns the subject line for requested type and locale, loading it on first use
     *
     * @param type   Mail type
     * @param locale Localized language
     * @param owner  Class used to locate the template resource
     */
    public static String getSubject(String type, Locale locale, Class<?> owner) {
        String localizedType = localeKey(type, locale);
        String value = subjectCache.get(localizedType);
        // A miss loads both subject and body, so the other cache is filled too.
        if (value == null) {
            loadTemplate(owner, localizedType);
        }
        return subjectCache.get(localizedType);
    }

    /**
     * Returns the body for requested type and locale, loading it on first use
     *
     * @param type   Mail type
     * @param locale Localized language
     * @param owner  Class used to locate the template resource
     */
    public static String getBody(String type, Locale locale, Class<?> owner) {
        String localizedType = localeKey(type, locale);
        String value = bodyCache.get(localizedType);
        if (value == null) {
            loadTemplate(owner, localizedType);
        }
        return bodyCache.get(localizedType);
    }

    // Generate key for localized mailType
    private static String localeKey(String mailType, Locale locale) {
        // Uses only the language, so every country variant of one language shares a template.
        return mailType + "_" + locale.getLanguage().toLowerCase();
    }

    private static void loadTemplate(Class<?> owner, String key) {
        String content = AppUtils.textHelper.readResourceText(owner, key + ".txt");
        // Splitting subject and body
        int index = content.indexOf("#{BREAK}");
        String subject = content.substring(0, index);
        // 8 is the length of "#{BREAK}", so the body starts right after the marker.
        String body = content.substring(index + 8);
        // Put into cache
        subjectCache.put(key, subject);
        bodyCache.put(key, body);
    }
}
