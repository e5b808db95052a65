package com.zensario.app.controller;

import com.zensario.AppVersion;
import com.zensario.base.controller.BaseController;
import com.zensario.base.controller.ViewResult;
import com.zensario.base.domain.AppRegistry;
import com.zensario.base.license.License;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonArray;
import com.zensario.json.JsonObject;

import java.lang.management.ManagementFactory;

/**
 * "About" page controller for displaying application information.
 *
 * <p>This controller provides access to application metadata, build information,
 * library dependencies, license information and font dependencies for
 * display on the "About" page.</p>
 */
public class AboutController extends BaseController {

  /**
   * Loads "About" page data.
   *
   * <p>Returns application basic information, third-party library dependencies,
   * and font dependencies for display on the "About" page.</p>
   *
   * @return view result containing application information
   */
  public ViewResult load() {

    // Initialize result container
    JsonObject json = new JsonObject();

    // Add basic information
    json.putObject("basics", basics -> {

      // Product name and version information
      basics.putString("product", I18n.translate("label.manual_works"));
      // The field is named buildVersion but its value comes from AppVersion.getBookVersion().
      basics.putString("buildVersion", AppVersion.getBookVersion());
      basics.putString("buildNumber", AppVersion.getBuildNumber());
      basics.putLong("buildTime", AppVersion.getBuildTime());

      // JVM startup time
      basics.putLong("serverStartupTime", ManagementFactory.getRuntimeMXBean().getStartTime());

      // Server ID
      basics.putString("serverId", AppRegistry.getAppKey());
    });

    // Libraries info
    json.putValue("libraries", AppVersion.getLibraries());

    // Fonts info
    json.putValue("fonts", AppVersion.getFonts());

    // The "About" view reads the basics, libraries and fonts keys built above.
    return new ViewResult("About", json);
  }

  /**
   * Returns license information for third-party libraries.
   *
   * @return JSON array of license information
   */
  public JsonArray licenses() {
    // License data is served by its own endpoint and is not part of the load() payload.
    return License.toJsonArray();
  }
}
