/*
 * Splits a heading template into a rewritten template plus optional prefix and postfix text. An
 * inline ${heading}[prefix:...] marker becomes ${prefix}${heading}, and a ${heading}[postfix:...]
 * marker becomes ${heading}${postfix}.
 */
package com.zensario.pdf.component.header;

final class HeadingTemplate {

    private String template;
    private String prefix;
    private String postfix;

    HeadingTemplate(final String template) {

        // A null template leaves the template, prefix and postfix all null.
        if (template == null) {
            return;
        }

        this.template = template;

        int start = template.indexOf("${heading}[prefix:");
        if (start != -1) {
            final int end = template.indexOf("]", start);
            if (end != -1) {
                this.template = template.substring(0, start) + "${prefix}${heading}" + template.substring(end + 1);
                // 18 is the length of "${heading}[prefix:". For example, "A ${heading}[prefix:Ch.
                // ]" gives the prefix "Ch. " and the template "A ${prefix}${heading}".
                this.prefix = template.substring(start + 18, end);
            }
        }

        // The search runs on the rewritten template, so both markers can combine:
        // "${heading}[prefix:X][postfix:Y]" becomes "${prefix}${heading}${postfix}". Only the
        // first marker of each kind is handled, and one with no closing "]" is left as it is.
        start = this.template.indexOf("${heading}[postfix:");
        if (start != -1) {
            final int end = this.template.indexOf("]", start);
            if (end != -1) {
                this.postfix = this.template.substring(start + 19, end);
                this.template = this.template.substring(0, start) + "${heading}${postfix}" + this.template.substring(end + 1);
            }
        }
    }

    final String getTemplate() {
        return template;
    }

    final String getPrefix() {
        return prefix;
    }

    final String getPostfix() {
        return postfix;
    }
}
