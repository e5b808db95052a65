/*
 * Serves the visual editor page in simple mode, without any book, to a writer or reader inside a
 * transaction. The page gets the editor, math, chart and document styles and scripts, plus the
 * MathJax TeX-to-SVG script, and the module's options flagged simple and isOwner are passed to the
 * VisualEditorController script. The finished page is written straight to the response.
 */
package com.zensario.visual.controller;

import com.zensario.ModuleType;
import com.zensario.base.controller.ApiController;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.AccessControl2;
import com.zensario.base.domain.Role;
import com.zensario.base.domain.User;
import com.zensario.base.license.MethodDescription;
import com.zensario.base.tool.sql.Transactional;
import com.zensario.base.web.WebUtils;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;
import com.zensario.util.AppUtils;

@ApiController
public class VisualController extends BaseController {

    @Transactional
    @AccessControl2(roles = {Role.WRITER, Role.READER})
    @MethodDescription(description = "visual")
    public void load() {
        User user = currentUser();

        Page page = new Page(AppUtils.getAppTitle(), user.getLocale());
        page.addWebStyles(Web.WEB, Web.VISUALEDITOR, Web.MATH, Web.CHART, Web.DOC);
        page.applyModule(ModuleType.VISUAL);
        page.addWebScripts(Web.WEB, Web.VISUALEDITOR, Web.VISUAL, Web.MATH, Web.CHART, Web.DOC);
        // The MathJax script is added separately from the web scripts and loads from the server's
        // resource path.
        page.addScript("/resource/mathjax/tex-svg.js");
        JsonObject option = ModuleType.VISUAL.createOption();
        option.putBoolean("simple", true);
        option.putBoolean("isOwner", true);

        page.addFormattedScript("Applications.init(() => new VisualEditorController(), %s);", option);

        WebUtils.writePage(response, page);
    }

}
