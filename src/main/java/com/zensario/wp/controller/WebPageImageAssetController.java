/*
 * Manages image-asset pages: each upload becomes a WebPage of type IMAGE_ASSET that keeps the
 * upload id in its HTML field. Editors list these pages, create one per upload, delete one along
 * with its files, and fetch a thumbnail.
 */
package com.zensario.wp.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.tool.net.HttpMethod;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.page.WebPage;
import com.zensario.book.page.WebPageType;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonMode;
import com.zensario.model.ModelQueries;

import java.io.IOException;

public class WebPageImageAssetController extends BaseController {
   
    @AccessControl2(roles = Role.EDITOR)
    public JsonArray load() {
        final JsonArray array = ModelQueries.toJsonArray(WebPage.class, 
            condition -> condition.addEqual("R_TYPE", WebPageType.IMAGE_ASSET), 
            JsonMode.SIMPLE
        );
        return array;
    }
    
    @AccessControl2(roles = Role.EDITOR)
    @Transactional
    public void create(Upload upload) {
        final WebPage page = new WebPage();
        page.setName(upload.getName());
        page.setType(WebPageType.IMAGE_ASSET);
        page.setHtml(upload.getId());
        page.insert();
    }
    
    @AccessControl2(roles = Role.EDITOR, method = HttpMethod.POST)
    @Transactional
    public void remove(WebPage page) {
        // If the page has no upload, only the page row is deleted.
        final Upload asset = page.getImageAsset();
        if (asset != null) {
            asset.deleteFiles(true);
        }
        page.delete();
    }
    
    @AccessControl2(roles = Role.EDITOR)
    public void thumbnail(WebPage page) throws IOException {
        final Upload asset = page.getImageAsset();
        if (asset != null) {
            response.setContentType(asset.getContentType());
            // SVG files are sent whole and every other type as its thumbnail, with the original
            // upload's content type either way. With no asset, the response gets no content type
            // and no body.
            if ("svg".equals(asset.getExtension())) {
                asset.writeTo(response.getOutputStream());
            } else {
                asset.writeThumbnailTo(response.getOutputStream());
            }            
        }
    }     
}
