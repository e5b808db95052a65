/*
 * Selects the banners to show in a book's web viewer, on a web page, on the login screen and in
 * the app. Each method queries active banners of the types that apply to that place, then filters
 * them in memory. Book and page lists are filtered by target and locale, login and app lists by a
 * start/end time window. The book list may also get a built-in non-commercial banner depending on
 * the book application's license. The login and app lookups turn any failure into a logged empty
 * result.
 */
package com.zensario.book.domain;

import com.zensario.AppType;
import com.zensario.base.ApplicationModule;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.license.License;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.tool.i18n.LocaleResolver;
import com.zensario.book.page.WebPage;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public final class BannerService {

	private static final Logger logger = Logger.getLogger(BannerService.class.getName());

	/**
	 * A banner targets all books, only published books, or a listed set of book ids. The first two
	 * also require the banner locale to equal the book locale; the listed set does not.
	 */
	public static List<Banner> getBookBanners(BookHolder bookHolder) {
		List<Banner> res = new ArrayList<>();
		List<Banner> banners = ModelQueries.findAll(Banner.class, condition -> {
			condition.addInValues("R_TYPE", BannerType.WEB_VIEWER, BannerType.WEB_VIEWER_LOGIN_APP, BannerType.WEB_VIEWER_LOGIN, BannerType.WEB_VIEWER_APP);
			condition.addEqual("R_STATE", BannerState.ACTIVE);
		});

		Book book = bookHolder.getBook();
		for (Banner banner : banners) {
			if (banner.isActive()) {
				DocumentTarget bannerTarget = banner.getTarget();
				if (bannerTarget == DocumentTarget.ALL) {
					if (banner.getLocale().equals(book.getLocale())) {
						res.add(banner);
					}
				} else if (bannerTarget == DocumentTarget.PUBLISHED) {
					// A book counts as published when it has a primary publishing; this lookup
					// runs once for every banner with the published target.
					Publishing publishing = PublishingLookup.findPrimaryByBookId(book.getId());
					if (publishing != null && banner.getLocale().equals(book.getLocale())) {
						res.add(banner);
					}
				} else {
					if (banner.getDocuments().contains(book.getId())) {
						res.add(banner);
					}
				}
			}
		}

		ApplicationModule app = AppRegistry.getAppByType(AppType.BOOK);
		if (app != null) {
			License license = app.getLicense();
			// A missing license counts the same as a license type that requires the default
			// banner; without a registered book application no default banner is added.
			if (license == null || license.getLicenseType().defaultBannerRequired()) {
				Banner nonCommercial = new Banner();
				nonCommercial.setId("3rabbitz_book_non_commercial_banner");

				Locale locale = book.getLocale();
				nonCommercial.setName(I18n.translateIn(locale, "label.3rabbitz"));
				nonCommercial.setContent(I18n.translateIn(locale, "label.3rabbitz_book_non_commercial_banner"));

				res.add(nonCommercial);
			}
		}

		return res;
	}

	/**
	 * Mirrors getBookBanners but uses the banner's page target and page list, and the page's own
	 * publishing instead of a lookup; no default banner is added.
	 */
	public static List<Banner> getPageBanners(WebPage page) {
		List<Banner> res = new ArrayList<>();
		List<Banner> banners = ModelQueries.findAll(Banner.class, condition -> {
			condition.addInValues("R_TYPE", BannerType.WEB_VIEWER, BannerType.WEB_VIEWER_LOGIN_APP, BannerType.WEB_VIEWER_LOGIN, BannerType.WEB_VIEWER_APP);
			condition.addEqual("R_STATE", BannerState.ACTIVE);
		});

		for (Banner banner : banners) {
			if (banner.isActive()) {
				DocumentTarget bannerTarget = banner.getPageTarget();
				if (bannerTarget == DocumentTarget.ALL) {
					if (banner.getLocale().equals(page.getLocale())) {
						res.add(banner);
					}
				} else if (bannerTarget == DocumentTarget.PUBLISHED) {
					Publishing publishing = page.getPublishing();
					if (publishing != null && banner.getLocale().equals(page.getLocale())) {
						res.add(banner);
					}
				} else {
					if (banner.getPages().contains(page.getId())) {
						res.add(banner);
					}
				}
			}
		}

		return res;
	}

	public static List<Banner> getLoginBanners(HttpServletRequest req) {
		try {
			Condition condition = new Condition();
			condition.addInValues("R_TYPE", BannerType.LOGIN, BannerType.WEB_VIEWER_LOGIN_APP, BannerType.WEB_VIEWER_LOGIN, BannerType.LOGIN_APP);
			condition.addEqual("R_STATE", BannerState.ACTIVE);

			Locale locale = LocaleResolver.localeFromRequest(req);
			// The locale filter is part of the query, and it matches the full locale string rather
			// than only the language.
			condition.addEqual("R_LOCALE", locale.toString());

			List<Banner> res = new ArrayList<>();

			// Now is rendered in the fixed-width "yyyy-MM-dd HH:mm" pattern and compared with
			// compareTo against the start and end strings. A banner is kept when start <= now <=
			// end in that string order; a null start or end leaves that side open.
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String currDate = df.format(new Date());
			ModelQueries.forEach(Banner.class, condition, banner -> {
				String startTime = banner.getStartTime();
				if (startTime != null && startTime.compareTo(currDate) > 0) {
					return;
				}
				String endTime = banner.getEndTime();
				if (endTime != null && endTime.compareTo(currDate) < 0) {
					return;
				}

				res.add(banner);
			});

			return res;
		} catch (Throwable t) {
			// Any Throwable is logged at SEVERE and yields an unmodifiable empty list instead of
			// propagating.
			logger.log(Level.SEVERE, t.getMessage(), t);
			return Collections.emptyList();
		}
	}

	public static List<Banner> getAppBanners(Locale locale) {
		try {
			Condition condition = new Condition();
			condition.addInValues("R_TYPE", BannerType.APP, BannerType.WEB_VIEWER_LOGIN_APP, BannerType.WEB_VIEWER_APP, BannerType.LOGIN_APP);
			condition.addEqual("R_STATE", BannerState.ACTIVE);

			List<Banner> res = new ArrayList<>();

			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String currDate = df.format(new Date());
			ModelQueries.forEach(Banner.class, condition, banner -> {
				String startTime = banner.getStartTime();
				if (startTime != null && startTime.compareTo(currDate) > 0) {
					return;
				}
				String endTime = banner.getEndTime();
				if (endTime != null && endTime.compareTo(currDate) < 0) {
					return;
				}
				// Banners that are not locale-specific always pass; others match on language only,
				// so regional variants of one language share banners.
				if (!banner.isLocaleSpecific() || banner.getLocale().getLanguage().equals(locale.getLanguage())) {
					res.add(banner);
				}
			});

			return res;
		} catch (Throwable t) {
			logger.log(Level.SEVERE, t.getMessage(), t);
			return Collections.emptyList();
		}
	}

	private BannerService() {

	}
}
