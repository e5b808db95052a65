/*
 * Builds the sorted, duplicate-free autocomplete suggestions for the book that owns a given
 * chapter, returned as a JSON array of strings. buildTerms gathers locale phrases, fixed and
 * book-defined ${...} placeholders, index entry names and glossary term names into one shared set,
 * then sorts it.
 */
package com.zensario.book.domain;

import com.zensario.base.tool.text.TextReplacer;
import com.zensario.book.glossary.GlossaryCache;
import com.zensario.book.glossary.Term;
import com.zensario.book.glossary.TermEntry;
import com.zensario.book.index.IndexBuilder;
import com.zensario.book.index.IndexEntry;
import com.zensario.book.index.IndexGroup;
import com.zensario.book.index.IndexGroups;
import com.zensario.book.index.IndexSort;
import com.zensario.json.JsonArray;
import com.zensario.model.Condition;
import com.zensario.model.ModelQueries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AutocompleteTerms {

	private final Book	book;
	/**
	 * Shared by buildTerms and addIndexTerms, so a term found by several sources appears once. It
	 * is never cleared, so a second buildTerms call on the same object adds to the first call's
	 * terms.
	 */
	private final Set<String>	terms	= new HashSet<>();

	public AutocompleteTerms(Chapter chapter) {
		this.book = chapter.getBook();
	}


	public final JsonArray buildTerms() {
		// find all custom terms
		Condition condition = new Condition();
		condition.addEqual("LOCALE", book.getLocale().toString());
		// Phrases are filtered only by the book's locale string, and every matching phrase
		// contributes all its suggestions.
		List<Phrase> phrases = ModelQueries.findAll(Phrase.class, condition);
		for (Phrase phrase : phrases) {
			terms.addAll(phrase.getSuggestions());
		}

		// find all parameters
		terms.add("${title}");
		terms.add("${subtitle}");
		terms.add("${edition}");
		terms.add("${author}");
		terms.add("${chapter}");
		terms.add("${chapter_subtitle}");
		terms.add("${chapter_author}");

		// from book parameters
		TextReplacer replacer = new TextReplacer();
		replacer.loadParameters(book.getParameters());

		for (String parameter : replacer.getParameterNames()) {
			terms.add("${" + parameter + "}");
		}

		// find all index terms for this document
		IndexBuilder indexBuilder = new IndexBuilder();
		IndexGroups indexGroups = indexBuilder.collectGroups(new BookHolder(book));
		List<IndexGroup> sortedGroups = indexGroups.getSortedGroups();
		for (IndexGroup indexGroup : sortedGroups) {
			for (IndexEntry indexEntry : indexGroup.getSortedEntries(IndexSort.LETTER_BY_LETTER)) {
				addIndexTerms(indexEntry);
			}
		}

		// find all glossary terms for this document
		GlossaryCache glossaryCache = GlossaryCache.getInstance();
		List<Term> glossaryTerms = glossaryCache.getTerms();
		for (Term term : glossaryTerms) {
			// Glossary terms with no entry for the book's locale are skipped.
			TermEntry termEntry = term.getTermEntry(book.getLocale());
			if (termEntry != null) {
				terms.add(termEntry.getName());
			}
		}

		JsonArray array = new JsonArray();
		List<String> sortedTerms = new ArrayList<>(terms);
		// Natural String order, so the output does not depend on the order in which the sources
		// were read.
		Collections.sort(sortedTerms);

		for (String term : sortedTerms) {
			array.addString(term);
		}

		return array;
	}


	/**
	 * Walks the entry tree depth-first, adding children before their parent; the order is
	 * irrelevant because the set is sorted at the end.
	 */
	private void addIndexTerms(IndexEntry indexEntry) {
		List<IndexEntry> sortedChildren = indexEntry.getSortedChildren();
		for (IndexEntry child : sortedChildren) {
			addIndexTerms(child);
		}

		terms.add(indexEntry.formatName());
	}
}
