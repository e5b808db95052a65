package com.zensario.model.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names the {@link ModelAction} handler for the annotated model type. */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnSave {
    /**
     * The handler class must implement ModelAction; runtime retention keeps this readable through
     * reflection.
     */
    Class<? extends ModelAction> handler();
}
