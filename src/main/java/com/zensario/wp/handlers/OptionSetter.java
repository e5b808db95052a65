/*
 * Sets a page option on the page context from a tag's name and value attributes, reporting a
 * missing or unknown name as an error.
 */
package com.zensario.wp.handlers;

import com.zensario.ErrorType;
import com.zensario.json.JsonObject;
import com.zensario.webpage.WebPageOption;
import com.zensario.webpage.WebPageRenderer;

import org.apache.commons.lang3.StringUtils;

public final class OptionSetter extends TagHandler {

    @Override
    public final void process(JsonObject node) {
        String name = node.getString("name");
        if (StringUtils.isBlank(name)) {
            WebPageRenderer.addError(node, ErrorType.REQUIRED_PARAMETER_MISSING.format("(name)"));
            return;
        }
        try {
            // The name is upper-cased to match the enum constant. An unknown name makes valueOf
            // throw, which is caught below.
            source.setOption(WebPageOption.valueOf(name.toUpperCase()), node.getString("value"));
        } catch (IllegalArgumentException e) {
            WebPageRenderer.addError(node, ErrorType.UNSUPPORTED_OPTION);
        }
    }
}
