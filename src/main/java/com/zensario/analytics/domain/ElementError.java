/*
 * Describes one problem found in a chapter element, as a name with optional content and title. It
 * reports that problem with an error type to the ChapterIssues given at construction, passing
 * itself along.
 */
package com.zensario.analytics.domain;

import com.zensario.ErrorType;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

final class ElementError {

    private ChapterIssues reporter;
    final String name;
    final String title;
    final String content;

    ElementError(
            final ChapterIssues reporter,
            final String name
    ) {
        this(reporter, name, null, null);
    }

    ElementError(
            final ChapterIssues reporter,
            final String name,
            final String content
    ) {
        this(reporter, name, content, null);
    }

    ElementError(
            final ChapterIssues reporter,
            final String name,
            final String content,
            final String title
    ) {
        this.reporter = reporter;
        this.name = name;
        this.content = content;
        this.title = title;
    }

    final void report(
            final ErrorType type
    ) {
        report(type, null);
    }

    final void report(
            final ErrorType type,
            JsonObject additionalDetail
    ) {
        // Explicit detail wins; only when none is given is the content wrapped as a "content"
        // field, and with neither the issue carries null detail.
        if(additionalDetail == null && content != null) {
            additionalDetail = JsonConverter.buildObject(
                field -> field.putString("content", content)
            );
        }
        reporter.addJsonIssue(this, type, additionalDetail);
    }
}
