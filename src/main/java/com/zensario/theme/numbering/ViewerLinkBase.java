/*
 * Supplies the viewer link base URL. It defaults lazily to the book viewer path under the app's
 * domain until setBaseUrl replaces it with the given path followed by #.
 */
package com.zensario.theme.numbering;

import com.zensario.util.AppUtils;

/**
 * Base URL helper for the viewer HTML link.
 */
public final class ViewerLinkBase {

    private String baseUrl;

    public final String getBaseUrl() {
        if (baseUrl == null) {
            baseUrl = AppUtils.getDomainUrlWithSlash() + "r/viewer/book/";
        }

        return baseUrl;
    }

    public final void setBaseUrl(String type) {
        baseUrl = AppUtils.getDomainUrlWithSlash() + type + "#";
    }

}
