package com.zensario.pdf.component;

/**
 * Adds fixed vertical space; its height is reported as space-before so flow spacing collapses
 * with it.
 */
public final class SpacerElement extends ContentComponent {
    private final float height;

    public SpacerElement(float height) {
        this.height = height;
    }

    @Override
    public final float getSpaceBefore() {
        return this.height;
    }
}
