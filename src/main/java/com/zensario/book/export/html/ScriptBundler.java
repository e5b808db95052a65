/*
 * Produces <target>.js in the target directory, where target is the Web value's lowercased
 * toString. In production it copies the prebuilt script of that name from
 * <home>/web/resource/script and throws IllegalStateException when it is absent. Otherwise it
 * concatenates every script there whose name starts with "<target>_". Files ending in _a.js are
 * copied line by line, with blank lines dropped and include lines replaced by the named script;
 * other files are appended whole after a CRLF. Every write appends, so an existing output file is
 * extended; File.listFiles gives no fixed order.
 */
package com.zensario.book.export.html;

import com.zensario.base.controller.JavascriptController;
import com.zensario.html.Web;
import com.zensario.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

final class ScriptBundler {

    private final File scriptDir = new File(AppUtils.getHomeProperty(), "web/resource/script");

    final void bundle(File targetDir, Web target) throws IOException {

        Web web = target;
        File[] scripts;
        final String targetName = web.toString().toLowerCase();

        if (AppUtils.isProduction()) {

            File script;
            if (!(script = new File(scriptDir, String.format("%s.js", targetName))).exists()) {

                throw new IllegalStateException();
            }

            FileUtils.copyFileToDirectory(script, targetDir);

        } else if ((scripts = scriptDir.listFiles(f -> f.getName().startsWith(targetName + "_"))) != null) {

            File script = new File(targetDir, String.format("%s.js", targetName));
            for (File file : scripts) {

                String buffer = JavascriptController.formatJavascript(file);

                if (file.getName().endsWith("_a.js")) {

                    // Splits only on CRLF, so a buffer with LF-only line ends is treated as a
                    // single line.
                    String[] lines = buffer.split("\r\n");
                    for (String line : lines) {

                        if (StringUtils.isBlank(line)) {

                            continue;
                        }

                        // "/* include name.js" lines are replaced by the named script
                        if (line.startsWith("/* include ")) {

                            int index1 = line.indexOf(" ", 4);
                            int index2 = line.indexOf(".js");
                            File includeFile = new File(this.scriptDir, line.substring(index1 + 1, index2) + ".js");
                            String includeScript = JavascriptController.formatJavascript(includeFile);
                            FileUtils.writeStringToFile(script, includeScript + "\r\n", StandardCharsets.UTF_8, true);

                        } else {

                            FileUtils.writeStringToFile(script, line + "\r\n", StandardCharsets.UTF_8, true);
                        }
                    }
                } else {

                    FileUtils.writeStringToFile(script, "\r\n" + buffer, StandardCharsets.UTF_8, true);
                }
            }
        }
    }
}
