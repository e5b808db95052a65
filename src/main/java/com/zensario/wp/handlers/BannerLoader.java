/*
 * Fills the node's banners entry with a JSON array of the banners BannerService lists for the page
 * context's current page.
 */
package com.zensario.wp.handlers;

import com.zensario.book.domain.BannerService;
import com.zensario.json.JsonConverter;
import com.zensario.json.JsonObject;

public final class BannerLoader extends TagHandler {

    @Override
    public final void process(JsonObject node) {
        node.putValue("banners", JsonConverter.toJsonArray(BannerService.getPageBanners(source.getPage())));
    }
}
