/*
 * Serves an admin-only page that runs one JavaScript test file. The file path comes from the
 * request's servlet path, and the formatted script is inlined into the page. Its lines are then
 * scanned for "// @Test" markers, which name the unit declared on the next line, and "// @Script"
 * markers, which list extra script names. These entries are passed as page data to the client-side
 * init script.
 */
package com.zensario.jsunit.controller;

import com.zensario.ErrorType;
import com.zensario.ModuleType;
import com.zensario.base.controller.JavascriptController;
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

import lombok.val;

public class JavascriptUnitController extends BaseController {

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
        // Get the file
        val path = request.getServletPath().replaceFirst("/r/javascript_unit/load", "");
        val jsCode = JavascriptController.formatJavascript(Preference.JAVASCRIPT_TEST_DIR.getFile(path));
        page.addInlineScript(jsCode);
        // Page data
        val pageData = ModuleType.JAVASCRIPT_UNIT.createOption();
        // Tests
        val items = new JsonArray();
        val lines = jsCode.split("\n");
        for (int i = 0; i < lines.length; i ++) {
            final String s;
            // The bound check makes sure a following line exists; a "// @Test" on the last line
            // matches neither branch and is ignored.
            if ((s = lines[i]).startsWith("// @Test") && i < lines.length - 1) {
                final String code;
                final int o1, o2;
                // Pre-incrementing consumes the declaration line, so the outer loop does not scan
                // it again.
                code = lines[++i];
                // The name is the text between the first space and the next '=', trimmed; for
                // "const addsTwo = () => {", o1 is 5 and the result is "addsTwo". A line without
                // '=' makes substring throw.
                o1 = code.indexOf(" ");
                o2 = code.indexOf("=", o1);
                items.addObject(object -> {
                    object.putString("type", "unit");
                    object.putString("code", code.substring(o1 + 1, o2).trim());
                });
            } else if (s.startsWith("// @Script")) {
                final String[] scripts;
                // Example: "// @Script WEB TEST" gives ["WEB", "TEST"]; doubled spaces would leave
                // empty entries.
                scripts = lines[i].replace("// @Script", "").trim().split(" ");
                items.addObject(object -> {
                    object.putString("type", "script");
                    object.putArray("scripts", scriptArray -> {
                        for (val script: scripts) {
                            scriptArray.addString(script.trim());
                        }
                    });
                });
            }
        }
        // If first item contains scripts, load them...
        if (items.size() > 1) {
            val firstItem = items.getObject(0);
            if ("script".equals(firstItem.getString("type"))) {
                // Web.valueOf throws IllegalArgumentException for a name that matches no Web
                // constant. The scripts are added before the init script below, so they are in
                // place when it runs.
                firstItem.forEachString("scripts", script -> page.addWebScripts(Web.valueOf(script)));
            }
        }
        pageData.putValue("items", items);
        page.addFormattedScript("Applications.init(() => new JavascriptUnitController(), %s);", pageData);
        WebUtils.writePage(response, page);
    }
}
