package com.zensario.base.tool.code;

/**
 * JspScriptletToken class. Represent the java code inside a JSP scriptlet, expression, declaration or directive.
 */
final class JspScriptletToken extends Token {
    /**
     * Construct a token initialized with a specified value.
     * @param text The content to set
     */
    JspScriptletToken(final String text) {
        super(text);
    }

    /**
     * Renders the JspScriptletToken.
     */
    @Override
    String toHtml() {
        // The text is already HTML-escaped, which is why "&lt;%@" is tested rather than "<%@".
        // Directives use their own language.
        String highlighted = new Highlighter().highlight(getText(), this.getText().startsWith("&lt;%@") ? Language.JSP_DIRECTIVES : Language.JAVA);

        // "&lt;%" comes last because it is a prefix of the other three.
        for (String type : new String[] { "&lt;%@", "&lt;%=", "&lt;%!", "&lt;%" }) {
            if (highlighted.startsWith(type)) {
                // The trailing "%&gt;" is cut off and rendered separately when the highlighted text
                // ends with it.
                boolean closed = highlighted.length() >= type.length() + "%&gt;".length() && highlighted.endsWith("%&gt;");
                return new StringBuilder("<span class=\"r_h_dynamic_script_span\">").append(type).append("</span>").
                    append(highlighted.substring(type.length(), closed ? highlighted.length() - "%&gt;".length() : highlighted.length())).
                    append(closed ? "<span class=\"r_h_dynamic_script_span\">%&gt;</span>" : "").toString();
            }
        }

        return highlighted;
    }
}
