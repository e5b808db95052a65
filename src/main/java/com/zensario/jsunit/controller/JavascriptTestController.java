/*
 * Serves an admin-only page that shows the configured JavaScript test directory as a JSON file
 * tree. load stops with a 400 error when the directory preference is not configured. It then adds
 * the web and test styles and scripts, and calls buildFileTree to fill a JSON array recursively
 * from the directory. That array goes into the page data given to the client-side init script, and
 * the page is written to the response.
 */
package com.zensario.jsunit.controller;

import com.zensario.ErrorType;
import com.zensario.ModuleType;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Preference;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.base.web.WebUtils;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

import java.io.File;

import lombok.val;

public class JavascriptTestController extends BaseController {

    @AccessControl2(roles = Role.ADMIN)
    public void load(final User user) {
        // Let's at least make sure this is defined...
        if (!Preference.JAVASCRIPT_TEST_DIR.configured()) {
            throw ErrorType.ERROR_400.newExceptionWithMessage("JAVASCRIPT_TEST_DIR unconfigured");
        }
        val page = new Page(I18n.translate("label.javascript_test"), user.getLocale());
        // Styles
        page.addWebStyles(Web.WEB, Web.TEST);
        // Scripts
        page.applyModule(ModuleType.JAVASCRIPT_UNIT);
        page.addWebScripts(Web.WEB, Web.TEST);
        // Page data
        val pageData = ModuleType.JAVASCRIPT_UNIT.createOption();
        // File tree
        val files = new JsonArray();
        // The Unix-form directory path is passed down unchanged through every level of recursion,
        // so each file's path is relative to the top directory; for example, top "/tests" and file
        // "/tests/a/b.js" give "/a/b.js".
        buildFileTree(AppUtils.textHelper.toUnixPath(Preference.JAVASCRIPT_TEST_DIR.getDirectory()), files, Preference.JAVASCRIPT_TEST_DIR.getDirectory());
        pageData.putValue("files", files);
        page.addFormattedScript("Applications.init(() => new JavascriptTestController(), %s);", pageData);
        WebUtils.writePage(response, page);
    }

    private void buildFileTree(final String dir, final JsonArray array, final File base) {
        final File[] files;
        // File.listFiles returns null when base is not a directory or cannot be read, and then
        // nothing is added; entry order follows the file system, not a sort.
        if ((files = base.listFiles()) != null) {
            for (final File file : files) {
                final JsonObject obj;
                (obj = new JsonObject()).putString("name", file.getName());
                // Entries that are neither directories nor ".js" files are still added, but with
                // only a name and no type.
                if (file.isDirectory()) {
                    obj.putString("type", "dir");
                    // Recursion fills the nested children array with the same dir, so deeper paths
                    // are stripped against the top directory too.
                    obj.putArray("children", children -> buildFileTree(dir, children, file));
                } else if (file.getName().endsWith(".js")) {
                    obj.putString("type", "unit");
                    obj.putString("path", AppUtils.textHelper.toUnixPath(file).replace(dir, ""));
                }
                array.addValue(obj);
            }
        }
    }
}
