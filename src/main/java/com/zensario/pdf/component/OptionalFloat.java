package com.zensario.pdf.component;

/**
 * Holder for a float that may be unset; {@code Float.MIN_VALUE} marks the unset state.
 */
public final class OptionalFloat {
    /**
     * Float.MIN_VALUE is the smallest positive float, not the most negative, so a genuinely set
     * value equal to it reads as unset.
     */
    private float value = Float.MIN_VALUE;

    public OptionalFloat() {
    }

    public final boolean isSet() {
        return this.value != Float.MIN_VALUE;
    }

    public final float getValue() {
        return this.value;
    }

    public final void setValue(float value) {
        this.value = value;
    }
}
