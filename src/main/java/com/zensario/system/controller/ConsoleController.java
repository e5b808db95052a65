/*
 * Runs an administrator-submitted console command: the request JSON's "command" string goes to
 * CommandRegistry, and its result is written back as JSON.
 */
package com.zensario.system.controller;

import com.zensario.base.controller.AccessControl2;
import com.zensario.base.controller.BaseController;
import com.zensario.base.domain.Role;
import com.zensario.system.command.CommandRegistry;

public class ConsoleController extends BaseController {
    @AccessControl2(roles = Role.ADMIN)
    public void run() {
        writeJson(CommandRegistry.runCommand(requestJson().getString("command")));
    }
}
