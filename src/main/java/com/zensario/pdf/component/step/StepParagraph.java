/*
 * A paragraph that, after the base initialization, replaces its style with the one looked up as
 * "step1".
 */
package com.zensario.pdf.component.step;

import com.zensario.pdf.element.Paragraph;

public final class StepParagraph extends Paragraph {
    public StepParagraph(String text) {
        super(text);
    }

    @Override
    protected final void init() {
        super.init();
        setStyle(lookupStyle("step1"));
    }
}
