/*
 * Holds the table from command name to command object and runs one console input line against it.
 * Each command is registered at class load under every comma-separated name it reports. runCommand
 * parses the line, dispatches by name and returns the command line's JSON reply. Unknown names and
 * any Throwable thrown by a command become an error in that reply instead of propagating.
 */
package com.zensario.system.command;

import com.zensario.base.RequestContext;
import com.zensario.base.tool.i18n.I18n;
import com.zensario.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;

public class CommandRegistry {
    private static final Logger logger = Logger.getLogger(CommandRegistry.class.getName());
    /**
     * Filled only by the static block at class load and only read after that.
     */
    private static final Map<String, Command> commands = new HashMap<>();

    static {
        register(new LogLevelCommand());
        register(new PreviewImageCommand());
        register(new DeepLCommand());
        register(new AccessControlCommand());
        register(new DomainCommand());
        register(new DrmCommand());
        register(new ElementTypeCommand());
        register(new DbInfoCommand());
        register(new FindTitleCommand());
        register(new KeyGenerateCommand());
        register(new GoogleTranslateCommand());
        register(new I18nCommand());
        register(new IpFilterCommand());
        register(new JvmCommand());
        register(new MenuCommand());
        register(new MonitorCommand());
        register(new NetworkInterfaceCommand());
        register(new OptimizeDocCommand());
        register(new PapagoCommand());
        register(new ThemeBookCommand());
        register(new PreferenceCommand());
        register(new ProductCommand());
        register(new RabbitzCommand());
        register(new RemoveExportFilesCommand());
        register(new SearchIndexCommand());
        register(new ServerIdCommand());
        register(new SetUpdateFileCommand());
        register(new SqlDebugCommand());
        register(new UploadFileExtensionCommand());
        register(new VersionCommand());
        register(new WebCacheCommand());
        register(new WebFontCommand());
    }

    private static void register(Command command) {
        // For example, "deepL,deepL-clear" maps both names to the same object; blank parts are
        // skipped, and a name that appears twice keeps the command registered later.
        for(String commandName : command.getCommandNames().split(",")) {
            if (StringUtils.isNotBlank(commandName))
                commands.put(commandName, command);
        }
    }

    public static JsonObject runCommand(String command) {
        // non-breaking spaces count as plain spaces
        command = command.replaceAll(Character.toString('\u00A0'), " ");

        CommandLine commandLine = new CommandLine(command);
        // Logged before dispatch, so unknown and failing commands are logged as well.
        logger.info(String.format("run_command(%s)_by_(%s)", commandLine.getName(), RequestContext.getUser()));

        try {
            // A blank input leaves the name null, which is never a key, so it gets the
            // unsupported-command error.
            if (commands.containsKey(StringUtils.trim(commandLine.getName())))
                commands.get(commandLine.getName()).execute(commandLine);
            else
                commandLine.setError(I18n.translate("console.unsupported_command"));
        }
        catch(Throwable ex) {
            // Catching Throwable turns even errors from a command into an error message in the
            // reply, while the stack trace goes only to the log.
            logger.log(Level.SEVERE, "console_command_failed", ex);
            commandLine.setError(ex.toString());
        }

        // The reply always carries the name and options, whether or not the command set a result.
        return commandLine.toJson();
    }
}
