/*
 * Lets writers import a book from an XML upload. The form shows the user's book and visual limits,
 * and marks uploading as allowed only when both quotas still permit creating one more. The import
 * itself runs as ImportXmlBookWork registered with the WorkManager.
 */
package com.zensario.book.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.Upload;
import com.zensario.base.domain.User;
import com.zensario.base.tool.sql.Cacheable;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.book.domain.BookQuota;
import com.zensario.book.tool.ImportXmlBookWork;
import com.zensario.json.JsonObject;
import com.zensario.work.WorkManager;

public class ImportBookController extends BaseController {

    @AccessControl2(roles = Role.WRITER)
    public ViewResult load() {
        JsonObject json = new JsonObject();
        BookQuota bookQuota = new BookQuota();
        json.putInt("numberOfBook", bookQuota.getBookLimit());
        json.putInt("numberOfVisual", bookQuota.getVisualLimit());
        
        // Uploading is allowed only if both the default quota and the "visual" quota can still
        // create. When it is not allowed the flag is left out, not set to false.
        if (bookQuota.canCreate() && new BookQuota("visual").canCreate()) {
            json.putBoolean("uploadable", true);
        }
        
        return new ViewResult("ImportXml", json);
    }

    @AccessControl2(roles = Role.WRITER)
    @Transactional
    @Cacheable(timeout = 1)
    public void importXml(User user, Upload upload) {
        // The work is keyed by the upload's id, so the client can follow progress with the id it
        // already holds.
        WorkManager.instance.registerWork(upload.getId(), new ImportXmlBookWork(user, upload));
    }
}
