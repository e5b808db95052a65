package com.zensario.book.domain;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public final class MarkdownViewRequestWrapper extends HttpServletRequestWrapper {
    public MarkdownViewRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     <p>
     Returns the servlet path with ".md" removed, prefixed with "/r/markdown/view".
     </p>
     */
    @Override
    public final String getServletPath() {
        var path = super.getServletPath();

        // Every ".md" occurrence is removed, e.g. "/docs/intro.md" becomes
        // "/r/markdown/view/docs/intro".
        return String.format("/r/markdown/view%s", path.replace(".md", ""));
    }
}
