/*
 * Captures XML text once, at construction: the callback writes into a fresh XmlWriter, and the
 * finished string is kept and returned by toString.
 */
package com.zensario.time;

import com.zensario.base.tool.text.XmlWriter;

import java.util.function.Consumer;

public final class TextFragment {

    private final String text;

    public TextFragment(Consumer<XmlWriter> creator) {
        XmlWriter writer = new XmlWriter();
        creator.accept(writer);
        text = writer.toString();
    }

    @Override
    public final String toString() {
        return text;
    }

}
