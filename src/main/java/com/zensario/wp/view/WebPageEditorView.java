/*
 * Builds the page for the web page editor. It has a localized title, the shared web and doc
 * styles, the editor module, and the Monaco loader for the configured version. An init script then
 * starts the editor controller with options that carry the default page and that version.
 */
package com.zensario.wp.view;

import com.zensario.AppVersion;
import com.zensario.ModuleType;
import com.zensario.base.domain.User;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.html.Web;
import com.zensario.html.layout.Page;
import com.zensario.json.JsonObject;

public final class WebPageEditorView {
    private final User user;
    private final String defaultPage;

    public WebPageEditorView(User user, String defaultPage) {
        this.user = user;
        this.defaultPage = defaultPage;
    }

    public final Page buildPage() {
        Page webPage = new Page(I18n.translate("label.web_page_editor"), user.getLocale());

        webPage.addWebStyles(Web.WEB, Web.DOC);

        webPage.applyModule(ModuleType.WPEDITOR);

        // 代码编辑器采用的Monaco Editor，需要增加相关外部js库
        String version = AppVersion.getMonacoEditorVersion();
        // The loader path and the monacoEditorVersion option below use the same version, so the
        // client loads matching editor files.
        webPage.addScript("/resource/monaco_editor/" + version + "/min/vs/loader.js");
        webPage.addWebScripts(Web.WEB, Web.DOC, Web.WPEDITOR);

        final JsonObject jsonObject = ModuleType.WPEDITOR.createOption();
        jsonObject.putString("defaultPage", defaultPage);
        jsonObject.putString("monacoEditorVersion", version);

        // %s is filled with the option JSON.
        webPage.addFormattedScript("Applications.init(() => new WebPageEditorController(), %s);", jsonObject);

        return webPage;
    }

}
