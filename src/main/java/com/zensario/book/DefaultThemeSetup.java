/*
 * Seeds the store with default themes and layouts the first time it runs, and does nothing once
 * any Theme exists. Based on the resolved locale (Korean or US English), it creates a dark web
 * theme, a light web theme linked to that dark theme, and a PDF theme, and styles and saves each
 * one through registerTheme. It then saves one web viewer layout and one A4 PDF page layout with
 * its templates.
 */
package com.zensario.book;

import com.zensario.base.tool.i18n.LocaleResolver;
import com.zensario.book.domain.layout.PdfPageLayout;
import com.zensario.book.domain.layout.PdfPageTemplates;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.model.ModelQueries;
import com.zensario.theme.DefaultThemes;
import com.zensario.theme.Theme;
import com.zensario.theme.ThemeMode;
import com.zensario.theme.ThemeType;

import java.util.Locale;

final class DefaultThemeSetup {

  final void setUpDefaults() {
    // Defaults are only created when no theme exists yet.
    if (ModelQueries.count(Theme.class) != 0)
      return;

    if (LocaleResolver.isKorean()) {
      Theme darkWebTheme = new Theme();
      darkWebTheme.setName("기본 어두운 웹 테마");
      darkWebTheme.setType(ThemeType.WEB);
      darkWebTheme.setMode(ThemeMode.DARK);
      darkWebTheme.setLocale(Locale.KOREAN);
      // This theme is registered before the light theme because the light theme stores this
      // theme's getId() under R_DARK_THEME_ID to pair the two.
      registerTheme(darkWebTheme);

      Theme webTheme = new Theme();
      webTheme.setName("기본 웹 테마");
      webTheme.setType(ThemeType.WEB);
      webTheme.setMode(ThemeMode.LIGHT);
      webTheme.setLocale(Locale.KOREAN);
      webTheme.setAttribute("R_DARK_THEME_ID", darkWebTheme.getId());
      registerTheme(webTheme);

      Theme pdfTheme = new Theme();
      pdfTheme.setName("기본 PDF 테마");
      pdfTheme.setType(ThemeType.PDF);
      pdfTheme.setLocale(Locale.KOREAN);
      registerTheme(pdfTheme);
    } else {
      // This branch mirrors the Korean one, using English names and Locale.US instead.
      Theme darkWebTheme = new Theme();
      darkWebTheme.setName("Default Dark Web Theme");
      darkWebTheme.setType(ThemeType.WEB);
      darkWebTheme.setMode(ThemeMode.DARK);
      darkWebTheme.setLocale(Locale.US);
      registerTheme(darkWebTheme);

      Theme webTheme = new Theme();
      webTheme.setName("Default Web Theme");
      webTheme.setType(ThemeType.WEB);
      webTheme.setMode(ThemeMode.LIGHT);
      webTheme.setLocale(Locale.US);
      webTheme.setAttribute("R_DARK_THEME_ID", darkWebTheme.getId());
      registerTheme(webTheme);

      Theme pdfTheme = new Theme();
      pdfTheme.setName("Default PDF Theme");
      pdfTheme.setType(ThemeType.PDF);
      pdfTheme.setLocale(Locale.US);
      registerTheme(pdfTheme);
    }

    // The layouts are created for either locale, after all three themes.
    WebViewerLayout layout = new WebViewerLayout();
    layout.applyAlignmentDefaults();
    if (LocaleResolver.isKorean()) {
      layout.setName("기본 웹 뷰어 레이아웃");
    } else {
      layout.setName("Default Web Viewer Layout");
    }
    layout.save();

    PdfPageLayout pageLayout = new PdfPageLayout();
    if (LocaleResolver.isKorean()) {
      pageLayout.setName("기본 PDF 페이지 레이아웃 - A4");
      pageLayout.setLocale(Locale.KOREAN);
    } else {
      pageLayout.setName("Default PDF Page Layout - A4");
      pageLayout.setLocale(Locale.US);
    }
    // A4 page size in centimetres
    pageLayout.setWidth(21.0);
    pageLayout.setHeight(29.7);
    // The top and bottom margins leave 29.7 − 2 × 2.54 = 24.62 cm of height, and one inside and
    // one outside margin leave 21.0 − 2 × 1.91 = 17.18 cm of width.
    pageLayout.setMarginTop(2.54);
    pageLayout.setMarginBottom(2.54);
    pageLayout.setMarginInsideLeft(1.91);
    pageLayout.setMarginOutsideLeft(1.91);
    pageLayout.setMarginInsideRight(1.91);
    pageLayout.setMarginOutsideRight(1.91);
    // The templates take the finished page layout, so they are added after the size and margin
    // setters and before save.
    new PdfPageTemplates(pageLayout).addTemplates();
    pageLayout.save();
  }

  /**
   * Applies the default styling and then persists the theme, so each default theme is saved
   * styled.
   */
  private static void registerTheme(Theme theme) {
    DefaultThemes.apply(theme);
    theme.save();
  }
}
