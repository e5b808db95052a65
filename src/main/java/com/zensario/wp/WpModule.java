package com.zensario.wp;

/**
 * Marks the wp package for a module's supported classes, so that wp.controller is registered.
 */
public final class WpModule {

}
