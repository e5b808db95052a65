/*
 * Gathers the CSS a page needs into an ordered list of sheets for one module type and export type.
 * The main sheet, created and listed first in the constructor, collects banner CSS, per-color
 * attribute rules, .light and .dark theme blocks and :root color variables. Font pages and
 * library, theme, viewer-layout and book CSS pages each become their own sheet, appended after it.
 * The order of calls to addLibrary, addAssistant, addBook and setColors decides the order of text
 * in the main sheet and of the extra sheets. writeColors reports the keys of the colors last given
 * to setColors.
 */
package com.zensario.css;

import com.zensario.ModuleType;
import com.zensario.ai.domain.AIAssistant;
import com.zensario.book.domain.Book;
import com.zensario.book.domain.ExportType;
import com.zensario.book.editor.ThemeCssWriter;
import com.zensario.book.page.WebPage;
import com.zensario.book.webviewer.style.WebViewerLayout;
import com.zensario.color.ColorRegistry;
import com.zensario.color.ColorScheme;
import com.zensario.color.ColorType;
import com.zensario.json.JsonObject;
import com.zensario.library.Library;
import com.zensario.theme.Theme;

import java.util.ArrayList;
import java.util.List;

public final class StyleSheetAssembler {
	private final ModuleType moduleType;
	private final ExportType exportType;
	private final List<StyleSheetBuilder> sheets = new ArrayList<StyleSheetBuilder>();
    private final StyleSheetBuilder mainSheet = new StyleSheetBuilder();
    
    /**
     * Both color fields stay null until setColors runs.
     */
    private ColorScheme themeColor;
    private ColorScheme accentColor;
    
    
	public StyleSheetAssembler(ModuleType moduleType, ExportType exportType) {
		// Added first, so the main sheet stays at index 0 whatever is appended later.
		this.sheets.add(this.mainSheet);
		
		this.moduleType = moduleType;
		this.exportType = exportType;
		
		//Append the css string
		if(this.moduleType.supportBanner()) {
			this.mainSheet.appendPage(WebPage.getBannerCss());
		}
		
		// For each ColorType the loop emits background and hover rules (hover uses shade 600),
		// plus a shade-300 border for style2 text views. The first four rules match the
		// lower-cased enum name, e.g. WHITE gives [data-bg-color=white]. The ui-wp-* rules format
		// the constant itself through toString.
		if(this.moduleType == ModuleType.LIBRARY || this.moduleType == ModuleType.WP || this.moduleType == ModuleType.WV) {
			new CssUtils();
			
			StringBuilder css = new StringBuilder();
			for(ColorType x : ColorType.values()) {
				ColorScheme color = ColorRegistry.getScheme(x);
				String type = x.name().toLowerCase();
				css.append(String.format("[data-bg-color=%s] {background-color: %s; color: %s;}", type, color.getPrimary(), color.getTextColor()));
				css.append(String.format("[data-bg-color=%s]:hover {background-color: %s;}", type, color.getShade(600)));

				css.append(String.format("ui-icon[data-color=%s] {background-color: %s; color: %s;}", type, color.getPrimary(), color.getTextColor()));
				css.append(String.format("ui-icon.actionable[data-color=%s]:hover {background-color: %s;}", type, color.getShade(600)));

				css.append(String.format("ui-wp-action [data-color=%s] {background-color: %s;}", x, color.getPrimary()));
				css.append(String.format("ui-wp-action [data-color=%s]:hover {background-color: %s;}", x, color.getShade(600)));

				css.append(String.format("ui-wp-box [data-color=%s] {background-color: %s;}", x, color.getPrimary()));
				css.append(String.format("ui-wp-box [data-color=%s]:hover {background-color: %s;}", x, color.getShade(600)));

				css.append(String.format("ui-wp-doc [data-color=%s] {background-color: %s;}", x, color.getPrimary()));
				css.append(String.format("ui-wp-doc [data-color=%s]:hover {background-color: %s;}", x, color.getShade(600)));

				css.append(String.format("ui-wp-tab h1[data-color=%s] {border-bottom-color: %s;}", x, color.getPrimary()));
				css.append(String.format("ui-wp-tab h1[data-color=%s][data-selected=true] ui-icon {background-color: %s;}", x, color.getPrimary()));
				
				css.append(String.format("ui-wp-text [data-color=%s] {background-color: %s;}", x, color.getPrimary()));
				css.append(String.format("ui-wp-text [data-color=%s]:hover {background-color: %s;}", x, color.getShade(600)));
				css.append(String.format("ui-wp-text[data-view=style2][data-view-color=%s] {border-color: %s;}", x, color.getShade(300)));
			}
			// All color rules enter the main sheet as one newline-separated chunk.
			this.mainSheet.append(css.toString());
		}
		
	}

	/**
	 * A null library adds nothing. For LIBRARY and STATIC_VIEWER modules, the web theme's font
	 * page becomes a new sheet, and its light and dark exports go into the main sheet as .light{}
	 * and .dark{}. Every module type then gets the library's CSS page, if any, as a further sheet.
	 */
	public final void addLibrary(Library library) {
		if(library == null) {
			return;
		}
		
		if(this.moduleType == ModuleType.LIBRARY || this.moduleType == ModuleType.STATIC_VIEWER) {
			//Add the Web theme
			Theme webTheme = library.getWebTheme();
			
			//Add the theme's font page as a separate sheet
			WebPage page = webTheme.getWebFont();
			if(page != null) {
				StyleSheetBuilder sheet = new StyleSheetBuilder();
				sheet.appendPage(page);
				this.sheets.add(sheet);
			}
			
			//Add the light theme
			this.mainSheet.append(new StringBuilder(".light{").append(webTheme.export(false)).append("}").toString());
			
			//Add the dark theme
			Theme darkTheme = webTheme.getDarkTheme();
			this.mainSheet.append(new StringBuilder(".dark{").append(darkTheme.export(false)).append("}").toString());
		}
		
		//Add the library's css page
		WebPage page = library.getCssPage();
		if(page != null) {
			StyleSheetBuilder sheet = new StyleSheetBuilder();
			sheet.appendPage(page);
			this.sheets.add(sheet);
		}

	}
	

    /**
     * Same font and light/dark handling as addLibrary, but only for CHATBOT modules, and with no
     * extra CSS page. A null assistant or any other module type leaves the sheets unchanged.
     */
    public final void addAssistant(AIAssistant assistant) {
		if(assistant == null) {
			return;
		}
		
		if(this.moduleType == ModuleType.CHATBOT) {
			//Add the Web theme
			Theme webTheme = assistant.getWebTheme();
			
			//Add the theme's font page as a separate sheet
			WebPage page = webTheme.getWebFont();
			if(page != null) {
				StyleSheetBuilder sheet = new StyleSheetBuilder();
				sheet.appendPage(page);
				this.sheets.add(sheet);
			}
			
			//Add the light theme
			this.mainSheet.append(new StringBuilder(".light{").append(webTheme.export(false)).append("}").toString());
			
			//Add the dark theme
			Theme darkTheme = webTheme.getDarkTheme();
			this.mainSheet.append(new StringBuilder(".dark{").append(darkTheme.export(false)).append("}").toString());
		}
	}
    
    
	/**
	 * A video book adds only its own CSS page, skipping themes, colors and layouts. In the EDITOR
	 * module the book's web theme goes through ThemeCssWriter into the main sheet and nothing else
	 * is added.
	 */
	public final void addBook(Book book) {
		if(book == null) {
			return;
		}
		
		if(book.isVideo()) {
			//Add the page's css:
			WebPage css = book.getCss();
			if(css != null) {
				StyleSheetBuilder sheet = new StyleSheetBuilder();
				sheet.appendPage(css);
				this.sheets.add(sheet);
			}
			return;
		}
		
		if(this.moduleType == ModuleType.EDITOR) {
			this.mainSheet.append(new ThemeCssWriter().toCss(book.getWebTheme()));
			return;
		}
			
		//There is a theme assigned to the book:
		Theme theme = this.exportType == ExportType.HTML ? book.getHtmlTheme() : book.getWebTheme();
		if(theme != null) {
			WebPage page = theme.getWebFont();
			if(page != null) {
				StyleSheetBuilder sheet = new StyleSheetBuilder();
				sheet.appendPage(page);
				this.sheets.add(sheet);
			}
			
			
			//Add the light theme
			this.mainSheet.append(new StringBuilder(".light{").append(theme.export(book.isIndentAfterHeading())).append("}").toString());
			
			//Add the dark theme
			Theme darkTheme = theme.getDarkTheme();
			// A theme without a dark variant simply gets no .dark block.
			if(darkTheme != null) {
				this.mainSheet.append(new StringBuilder(".dark{").append(darkTheme.export(book.isIndentAfterHeading())).append("}").toString());
			}
			
			page = theme.getCssPage();
			if(page != null) {
				StyleSheetBuilder sheet = new StyleSheetBuilder();
				sheet.appendPage(page);
				this.sheets.add(sheet);
			}

		}

		//There is a WebView assigned to the book:
		WebViewerLayout viewerLayout = this.exportType == ExportType.HTML ? book.getHtmlViewerLayout() : book.getWebViewerLayout();
		if(viewerLayout != null) {
			WebPage page = viewerLayout.getCssPage();
			if(page != null) {
				StyleSheetBuilder sheet = new StyleSheetBuilder();
				sheet.appendPage(page);
				this.sheets.add(sheet);
			}
		}
		
		
		//Add the page's css:
		WebPage css = book.getCss();
		// The book's CSS is added last, so it follows the theme and layout sheets.
		if(css != null) {
			StyleSheetBuilder sheet = new StyleSheetBuilder();
			sheet.appendPage(css);
			this.sheets.add(sheet);
		}

	}

	
	/***
	 * Set the theme and accent colors
	 */
	public final void setColors(ColorScheme themeColor, ColorScheme accentColor) { 
		// The fields keep the schemes as passed, so writeColors omits a null one even though
		// RootCss substitutes white or blue.
		this.themeColor = themeColor;
		this.accentColor = accentColor; 
		// Each call appends another :root block, so after two calls both blocks stay in the main
		// sheet, the later one last.
		this.mainSheet.append(new RootCss(themeColor, accentColor).toRootCss());
		
		// The gray title rule is added only in the editor for a light theme color, and only
		// applies while html lacks .dark.
		if(this.moduleType == ModuleType.EDITOR && themeColor.getType().isLight()) {
			//A light theme color in the editor: make the titles gray
			this.mainSheet.append("html:not(.dark) body[data-module-type=EDITOR] ui-top ui-document-title b:last-child {color: var(--color-slate-700);}");
		}
	}
	
	/***
	 * @return the css sheets
	 */
	public final List<StyleSheetBuilder> getSheets() {
		return this.sheets;
	}
	
	/***
	 * Write the theme colors data to a Json object
	 */
	public final void writeColors(JsonObject jo) {
		// Before any setColors call jo gets neither key.
		if(this.themeColor != null) {
			jo.putString("themeColor", this.themeColor.getKey());
		}
		if(this.accentColor != null) {
			jo.putString("accentColor", this.accentColor.getKey());
		}
	}
	
}
