/*
 * Previews an image block as a div that holds a fixed preview image, with a caption above or below
 * it depending on the style's caption side. The caption substyle gets general defaults first. Each
 * caption uses its own numbering context and shows a number span only when numbering yields
 * non-blank text. The markup is built with XmlWriter, where closing tags are emitted by passing
 * names such as "/p" to openTag, and it is written out as one line.
 */
package com.zensario.theme.html;

import com.zensario.base.tool.text.XmlWriter;
import com.zensario.theme.CssProperty;
import com.zensario.theme.PropertyType;
import com.zensario.theme.Style;
import com.zensario.theme.StyleType;
import com.zensario.theme.numbering.NumberingContext;

import org.apache.commons.lang3.StringUtils;

final class ImageWriter extends BlockWriter {

    @Override
    protected final void renderBody(final Style style) {
        applyGeneralDefaults(style.getSubstyle(StyleType.IMAGE_CAPTION));
        final XmlWriter xml = new XmlWriter();
        xml.openTag("div", "class", "image");
        CssProperty captionSide = style.getProperty(PropertyType.CAPTION_SIDE);
        // A caption side that is neither top nor bottom leaves the image without a caption.
        if (captionSide.isTop()) {
            renderCaption(style, xml);
        }
        xml.openTag("p", "class", "content", "style", style.toCss())
                .openTag("img", "src", "/resource/image/theme/preview.jpg", "loading", "lazy")
                .openTag("/p");
        if (captionSide.isBottom()) {
            renderCaption(style, xml);
        }
        xml.openTag("/div");
        writeLine(xml.toString());
    }

    private void renderCaption(final Style style, final XmlWriter xml) {
        final Style imageCaption = style.getSubstyle(StyleType.IMAGE_CAPTION);
        // A fresh default context for each caption keeps the caption number independent of any
        // other block.
        final NumberingContext context = NumberingContext.createDefaultContext();
        String numberingText;
        // Blank numbering text gives a caption made of the credits text alone; otherwise the
        // number goes first, in a span styled by getNumberingStyle.
        if (StringUtils.isBlank(numberingText = imageCaption.getNumbering().formatAndAdvance(context))) {
            xml.openTag("p", "class", "caption", "style", style.getCssOfSubstyle(StyleType.IMAGE_CAPTION))
                    .appendText(LocalizedPoemText.getCredits(getLocale()))
                    .openTag("/p");
        } else {
            xml.openTag("p", "class", "caption", "style", style.getCssOfSubstyle(StyleType.IMAGE_CAPTION))
                    .openTag("span", "class", "image_caption_n", "style", getNumberingStyle(imageCaption))
                    .appendText(numberingText)
                    .openTag("/span")
                    .appendText(LocalizedPoemText.getCredits(getLocale()))
                    .openTag("/p");
        }
    }
}
