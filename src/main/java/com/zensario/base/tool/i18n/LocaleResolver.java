package com.zensario.base.tool.i18n;

import com.zensario.base.RequestContext;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.User;
import com.zensario.base.web.WebUtils;
import com.zensario.util.AppUtils;

import java.util.Locale;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Resolves locales for the current user and for incoming requests.
 */
public final class LocaleResolver
{
    public static boolean isKorean()
    {
        final Locale locale = RequestContext.getLocale();
        return Locale.KOREAN.getLanguage().equals(locale.getLanguage());
    }

    /**
     * Returns the current user's locale, or the request locale without a user, falling back to the default locale.
     *
     * @return current locale (never null)
     */
    public static Locale currentLocale()
    {
        // User-specific locale takes precedence
        Locale locale;
        // A user whose locale is null gets defaultLocale, not the request locale.
        final User user = RequestContext.getUser();
        if (user != null)
        {
            locale = user.getLocale();
        }
        else
        {
            locale = RequestContext.getLocale();
        }

        if (locale == null)
        {
            // Fallback: use the default locale
            locale = I18n.defaultLocale;
        }

        return locale;
    }

    /**
     * Resolves the user's preferred locale from the incoming HTTP request.
     * Priority order:
     * 1) Explicit preference configured by the administrator
     * 2) HTTP cookie ("i18n") (service mode only)
     * 3) "Accept-Language" header
     * 4) Default locale
     *
     * @param request the incoming HTTP request
     * @return the best matching locale, or the default locale if none found
     */
    public static Locale localeFromRequest(final HttpServletRequest request)
    {
        // 1) Prefer an explicitly configured default locale
        if (Preference.DEFAULT_I18N.configured())
        {
            // A configured value other than these four codes is ignored, and resolution goes on
            // with the cookie.
            final String configured = Preference.DEFAULT_I18N.getString();
            if ("ko".equals(configured))
            {
                return Locale.KOREAN;
            }
            if ("en".equals(configured))
            {
                return Locale.ENGLISH;
            }
            if ("ja".equals(configured))
            {
                return Locale.JAPANESE;
            }
            if ("zh".equals(configured))
            {
                return Locale.CHINESE;
            }
        }

        // 2) Check the "i18n" cookie in service mode
        final Cookie i18n;
        if (AppUtils.isServiceMode() && (i18n = WebUtils.getCookie(request, "i18n")) != null)
        {
            // Any cookie value other than "ko" or "ja", "zh" included, gives English.
            if (i18n.getValue().equals("ko"))
            {
                return Locale.KOREAN;
            }
            else if (i18n.getValue().equals("ja"))
            {
                return Locale.JAPANESE;
            }
            else
            {
                return Locale.ENGLISH;
            }
        }

        // 3) Check the client's Accept-Language header
        final String header;
        if (StringUtils.isBlank(header = request.getHeader("Accept-Language")))
        {
            return I18n.defaultLocale;
        }

        // Parse the header (e.g. "ko-KR,ko;q=0.8,en-US;q=0.6,en;q=0.4")
        for (final String part : header.split(","))
        {
            // Extract the primary language (e.g. "ko", "en")
            String simpleLang = part.trim().toLowerCase();
            int i;
            // The region is cut before the q-value: "en-US;q=0.6" and "en;q=0.4" both become "en".
            if ((i = simpleLang.indexOf('-')) >= 0)
            {
                simpleLang = simpleLang.substring(0, i);
            }

            if ((i = simpleLang.indexOf(';')) >= 0)
            {
                simpleLang = simpleLang.substring(0, i);
            }

            // Only languages with a loaded bundle are accepted. Header order wins over q-values,
            // so "fr,ko;q=0.1" gives Korean.
            if (simpleLang.equals("*") || !I18n.bundles.containsKey(simpleLang))
            {
                continue;
            }

            // A language-only locale, so it matches the bundle keys.
            return new Locale(simpleLang);
        }

        // 4) If no supported language found, fall back to the default locale
        return I18n.defaultLocale;
    }

    /**
     * Only "ko" maps to Korean. Anything else, null included, gives the default locale.
     */
    public static Locale localeFromCode(final String localeCode)
    {
        if ("ko".equals(localeCode))
        {
            return Locale.KOREAN;
        }
        else
        {
            return I18n.defaultLocale;
        }
    }
}
