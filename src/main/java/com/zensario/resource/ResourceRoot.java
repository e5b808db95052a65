package com.zensario.resource;

/**
 * Resource module entry point.
 * <p>
 * This resource module contains functionality which are used to manage <b>Directory</b>, <b>Upload</b>
 * and <b>Label</b> model.
 */
public final class ResourceRoot {
}
