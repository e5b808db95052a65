/*
 * Serves the image behind an image-asset web page to anonymous callers, returning 404 when either
 * the page or its upload is missing, and marks the response as cacheable for a long time.
 */
package com.zensario.wp.controller;

import com.zensario.ErrorType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.ApiController;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ParamName;
import com.zensario.base.domain.Upload;
import com.zensario.book.page.WebPage;

@ParamName(name = "/wp")
@ApiController
public class WebPage2Controller extends BaseController {
   
    @AccessControl2(allowAnonymous = true)
    public void load() {                
        final WebPage page = WebPage.findById(pathSegment(1));
        if (page == null) {
            throw ErrorType.ERROR_404.newException();
        }
        
        final Upload asset = page.getImageAsset();
        if (asset == null) {
            throw ErrorType.ERROR_404.newException();
        }
        
        // 31536000 seconds is 365 days; together with the upload id as ETag and its creation time
        // as Last-Modified, this lets caches keep the bytes that long.
        response.setHeader("Cache-Control", String.format("max-age=%d", 31536000));//max-age one year
        response.setHeader("ETag", asset.getId());
        response.setDateHeader("Last-Modified", asset.getCreateTimeInMillis());
        
        download(asset);
    }   
}
