package com.zensario.book.domain;

import com.zensario.base.tool.i18n.I18n;

/**
 * Enumeration of export formats and file types supported by the export system.
 * Defines the available output formats (PDF, EPUB, Word, HTML, web, figure, fragment)
 * and provides helper methods for type classification, extension lookup, and i18n labels.
 */
public enum ExportType {

	/** Export all content types */	
	ALL,	
	/** Export in edit mode */
	EDIT,	
	/** Export for web rendering */
	WEB, 
	/** Export for web rendering including hidden elements */
	WEB_INCLUDE_HIDE,	
	/** Export as PDF format */
	PDF, 
	/** Export as EPUB format */
	EPUB, 
	/** Export as Microsoft Word format */
	WORD, 
	/** Export as HTML format */
	HTML, 
	/** Export as a figure */
	FIGURE,
	/** Export as a fragment */
	FRAGMENT;
	
	/**
	 * FRAGMENT counts as web output along with both web modes.
	 */
	public final boolean isWeb(){
		return this ==  ExportType.WEB || this ==  ExportType.WEB_INCLUDE_HIDE || this ==  ExportType.FRAGMENT;
	}
	
	/**
	 * Only these four types produce a downloadable file with a directory in ExportFile.
	 */
	public final boolean isFile(){
		return this ==  ExportType.PDF || this ==  ExportType.EPUB || this ==  ExportType.HTML || this ==  ExportType.WORD;
	}
	
	public final boolean isHtmlBased() {
		return isWeb() || this ==  ExportType.HTML;
	}
	
	/**
	 * The extension is the lowercase name, e.g. WORD gives "word", not the "docx" used in paths.
	 * Other types throw.
	 */
	public final String getExtension() {
		if (this == ExportType.PDF || this == ExportType.EPUB || this == ExportType.WORD) {
			return toString().toLowerCase();
		} else if (this == ExportType.HTML) {
			return "zip";
		} else {
			throw new IllegalStateException();
		}
	}
	
	public final String i18n() {
		// WORD has its own label key; the others use "label." plus the lowercase name.
		if (this == ExportType.WORD) {
			return I18n.translate("label.ms_word");
		} 
		return I18n.translate("label." + toString().toLowerCase());
	}
}
